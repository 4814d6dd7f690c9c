<div class="box">
<p><?php echo $girl_name; ?>とのお話の結果</p>
<p>好感度 +<?php echo $get_impression; ?></p>
<?php if ($get_ability > 0): ?>
<p><?php echo $get_ability_name; ?> +<?php echo $get_ability; ?></p>
<?php endif; ?>
<?php foreach ($pluses as $plusName => $plusText): ?>
<p><?php echo $plusName; ?> <?php echo $plusText; ?></p>
<?php endforeach; ?>
<p>好感度 <?php echo $userGirlInfo['UserGirl']['impression']; ?> ／ ステップ <?php echo $userGirlInfo['UserGirl']['step']; ?></p>
<?php if ($step_state == 'clear'): ?>
<p><?php echo $girl_name; ?>の物語をすべて見ました！</p>
<?php endif; ?>
</div>
<p><a class="btn" href="/frames/close?layout=close">閉じる</a></p>
