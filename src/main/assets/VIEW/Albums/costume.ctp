<div class="box">
<p>コスチューム</p>
<?php foreach ($userCostumeList as $costumeKey => $costume): ?>
<p><img src="<?php echo $costume['img']; ?>" width="80"> <?php echo $costume['GirlCostume']['name']; ?>
<?php if ($costume['GirlCostume']['costume_id'] == $userGirlInfo['UserGirl']['costume_id']): ?>
<span class="off">着用中</span>
<?php else : ?>
<a class="btn" href="/albums/costume_confirm?costume_id=<?php echo $costume['GirlCostume']['costume_id']; ?>&girl_id=<?php echo $costume['GirlCostume']['girl_id']; ?>&layout=popup">着替える</a>
<?php endif; ?>
</p>
<?php endforeach; ?>
</div>
<p><a class="btn" href="/albums/albums?girl_id=<?php echo $girl_id; ?>">アルバムへ</a></p>
