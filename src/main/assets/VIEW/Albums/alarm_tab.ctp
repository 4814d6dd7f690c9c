<div class="box">
<p>目覚ましボイス</p>
<?php foreach ($userAlarmList as $alarmKey => $alarm): ?>
<p><?php echo $alarm['Alarm']['title']; ?> 「<?php echo $alarm['Alarm']['phrase']; ?>」
<?php if ($alarm['Alarm']['exchange'] == 0 || !empty($alarm['UserOption']['id'])): ?>
<span class="off">使えます</span>
<?php else : ?>
<a class="btn" href="/items/exchange_confirm?item_id=<?php echo $ITEM_ID_ALARM; ?>&girl_id=<?php echo $alarm['Alarm']['girl_id']; ?>&id=<?php echo $alarm['Alarm']['pattern']; ?>&layout=popup">ラブで交換</a>
<?php endif; ?>
</p>
<?php endforeach; ?>
</div>
<p><a class="btn" href="/albums/albums?girl_id=<?php echo $girl_id; ?>">アルバムへ</a></p>
