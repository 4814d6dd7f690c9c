<div class="box">
<p>プレミアムガチャ <?php echo $gacha_no; ?>（1回 15ラブ）</p>
<?php foreach ($gachas as $lotKey => $lot): ?>
<p><?php echo $lot['script_name']; ?> （<?php echo $lot['girl_id']['0']; ?>）</p>
<?php endforeach; ?>
<p>開いた思い出</p>
<?php foreach ($userAlbumList as $openKey => $open): ?>
<p><?php echo $open['UserAlbum']['girl_id']; ?> ステップ <?php echo $open['UserAlbum']['step']; ?></p>
<?php endforeach; ?>
</div>
<p><a class="btn" href="/gacha_premiums/gacha_confirm?gacha_no=<?php echo $gacha_no; ?>&love=1">ラブで引く</a> <a class="btn" href="/gacha_premiums/gacha_select">もどる</a></p>
