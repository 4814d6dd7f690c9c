<?php if ($cancel == 1): ?>
<p>この思い出はもう開いています。</p>
<?php else : ?>
<p><?php echo $item_name; ?>を交換しました。</p>
<?php endif; ?>
<?php if (!empty($message)): ?>
<p><?php echo $message; ?></p>
<?php endif; ?>
<?php if (empty($url)): ?>
<p><a class="btn" href="/frames/close?layout=close">閉じる</a></p>
<?php else : ?>
<p><a class="btn" href="<?php echo $url; ?>"><?php echo $next; ?></a></p>
<?php endif; ?>
