<div class="box">
<p>あたらしい物語のおしらせです。</p>
</div>
<p><a class="btn" href="/frames/close?layout=close">閉じる</a></p>
