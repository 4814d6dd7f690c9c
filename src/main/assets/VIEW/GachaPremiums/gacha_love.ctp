<div class="box">
<p>15ラブで1回引きます。（いま <?php echo $love_num; ?>ラブ）</p>
<p><a class="btn" href="/gacha_premiums/gacha_result?gacha_no=<?php echo $gacha_no; ?>&love=1">引く</a> <a class="btn" href="/gacha_premiums/gacha?gacha_no=<?php echo $gacha_no; ?>">やめる</a></p>
</div>
