<div class="box">
<p>お知らせ</p>
<p>あたらしい毎日がはじまります。女の子たちとたくさんお話してね。</p>
</div>
<p><a class="btn" href="/items/items">ショップ</a> <a class="btn" href="/albums/albums">アルバム</a> <a class="btn" href="/gacha_premiums/gacha_select">プレミアムガチャ</a> <a class="btn" href="/helps/helps">ヘルプ</a></p>
