<div class="box">
<p class="err">ラブが足りません（1回 15ラブ、いま <?php echo $love_num; ?>ラブ）</p>
<p><a class="btn" href="/gacha_premiums/gacha?gacha_no=<?php echo $gacha_no; ?>">もどる</a></p>
</div>
