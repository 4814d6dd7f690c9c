<div class="box">
<p>もうひとつの物語を選んでください。</p>
</div>
<p><a class="btn" href="/frames/close?layout=close">閉じる</a></p>
