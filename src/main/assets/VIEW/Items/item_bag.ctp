<div class="box">
<p>持ち物</p>
<?php foreach ($userItemList as $bagKey => $bagItem): ?>
<p><?php echo $bagItem['Item']['name']; ?> × <?php echo $bagItem['UserItem']['num']; ?>
<?php if ($bagItem['UserItem']['item_id'] == 1 || $bagItem['UserItem']['item_id'] >= 10 && $bagItem['UserItem']['item_id'] <= 12): ?>
<a class="btn" href="/items/use_confirm?item_id=<?php echo $bagItem['UserItem']['item_id']; ?>&layout=popup">使う</a>
<?php endif; ?>
</p>
<?php endforeach; ?>
</div>
<p><a class="btn" href="/items/items">ショップ</a></p>
