<div class="box">
<p>むつみとお話するには招待状が必要です。</p>
<p><a class="btn" href="/items/exchange_confirm?item_id=28&layout=popup">招待状を交換する</a> <a class="btn" href="/frames/close?layout=close">閉じる</a></p>
</div>
