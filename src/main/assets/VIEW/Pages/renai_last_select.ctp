<div class="box">
<p>物語を選んでください。</p>
</div>
<p><a class="btn" href="/frames/close?layout=close">閉じる</a></p>
