<p><?php echo $userItemInfo['Item']['name']; ?> × <?php echo $userItemInfo['UserItem']['num']; ?></p>
<?php if ($userItemInfo['UserItem']['num'] > 0): ?>
<p><?php echo $userItemInfo['Item']['description']; ?></p>
<p><a class="btn" href="/items/use_result?item_id=<?php echo $userItemInfo['UserItem']['item_id']; ?>&item_num=<?php echo $userItemInfo['UserItem']['num']; ?>&use_num=1&layout=popup">1つ使う</a>
<?php if ($userItemInfo['UserItem']['item_id'] == 1): ?>
<a class="btn" href="/items/use_result?item_id=1&item_num=<?php echo $userItemInfo['UserItem']['num']; ?>&use_all=1&layout=popup">体力を満タンにする</a>
<?php endif; ?>
<a class="btn" href="/items/use_result?cancel=1&layout=popup">やめる</a></p>
<?php else : ?>
<p class="err">持っていません。</p>
<p><a class="btn" href="/items/items">ショップへ</a> <a class="btn" href="/items/use_result?cancel=1&layout=popup">やめる</a></p>
<?php endif; ?>
