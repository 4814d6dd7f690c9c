<div class="box">
<p>プレミアムガチャ <?php echo $gacha_no; ?></p>
<p><a class="btn" href="/gacha_premiums/gacha_confirm?gacha_no=<?php echo $gacha_no; ?>&love=1">ラブで引く</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=<?php echo $gacha_no; ?>">もどる</a></p>
</div>
