<p><?php echo $itemInfo['Item']['name']; ?> × <?php echo $item_num; ?></p>
<p>必要なラブ <?php echo $exchange_love * $item_num; ?> ／ 交換後のラブ <?php echo $love_num - $exchange_love * $item_num; ?></p>
<?php if ($love_num < $exchange_love * $item_num): ?>
<p class="err">ラブが足りません</p>
<p><a class="btn" href="/items/exchange_result?cancel=1&layout=popup">戻る</a></p>
<?php else : ?>
<p><a class="btn" href="/items/exchange_result?item_id=<?php echo $itemInfo['Item']['id']; ?>&item_num=<?php echo $item_num; ?>&girl_id=<?php echo $girl_id; ?>&id=<?php echo $id; ?>&step=<?php echo $step; ?>&before_love=<?php echo $love_num; ?>&layout=popup">交換する</a>
<a class="btn" href="/items/exchange_result?cancel=1&layout=popup">やめる</a></p>
<?php endif; ?>
