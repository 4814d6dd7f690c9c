<div class="box">
<p>ショップ</p>
<?php foreach ($itemList as $itemKey => $shopItem): ?>
<form action="/items/exchange_confirm" method="get">
<p><?php echo $shopItem['Item']['name']; ?> （<?php echo $shopItem['Item']['price']; ?>ラブ）<br><?php echo $shopItem['Item']['description']; ?></p>
<input type="hidden" name="item_id" value="<?php echo $shopItem['Item']['id']; ?>">
<input type="hidden" name="layout" value="popup">
<?php echo $shopItem['item_num_tag']; ?>
<input class="btn" type="submit" value="交換する">
</form>
<?php endforeach; ?>
</div>
<p><a class="btn" href="/items/item_bag">持ち物</a> <a class="btn" href="/items/items?layout=store">オファーウォール</a></p>
