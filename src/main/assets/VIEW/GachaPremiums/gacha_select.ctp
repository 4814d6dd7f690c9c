<div class="box">
<p>プレミアムガチャ</p>
<p><a class="btn" href="/gacha_premiums/gacha?gacha_no=1">1</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=2">2</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=3">3</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=4">4</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=5">5</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=6">6</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=7">7</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=8">8</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=9">9</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=10">10</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=11">11</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=12">12</a></p>
</div>
