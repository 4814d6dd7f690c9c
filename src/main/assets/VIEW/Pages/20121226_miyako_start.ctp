<div class="box">
<p>みやことの物語がはじまりました。</p>
</div>
<p><a class="btn" href="/frames/close?layout=close">閉じる</a></p>
