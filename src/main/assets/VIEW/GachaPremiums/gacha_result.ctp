<div class="box">
<p>当たり：<?php echo $script_name; ?> （<?php echo $girl_id; ?>）</p>
<p>のこり <?php echo $loveInfo['UserItem']['num']; ?>ラブ</p>
</div>
<p><a class="btn" href="/gacha_premiums/gacha_confirm?gacha_no=<?php echo $gacha_no; ?>&love=1">もう一度引く</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=<?php echo $gacha_no; ?>">もどる</a></p>
