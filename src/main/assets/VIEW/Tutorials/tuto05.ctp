<div class="box">
<p>チュートリアルはこれでおしまいです。</p>
<p><a class="btn" href="/tutorials/end">はじめる</a></p>
</div>
