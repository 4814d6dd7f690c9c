<p><?php echo $userItemInfo['Item']['name']; ?></p>
<?php if ($use_num > 0): ?>
<p><?php echo $message; ?></p>
<?php else : ?>
<p>体力は満タンです。</p>
<?php endif; ?>
<p><a class="btn" href="/frames/close?layout=close">戻る</a></p>
