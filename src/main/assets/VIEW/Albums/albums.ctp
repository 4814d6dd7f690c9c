<p><a class="btn" href="/albums/albums?girl_id=RR01">優奈</a><a class="btn" href="/albums/albums?girl_id=RR02">みずほ</a><a class="btn" href="/albums/albums?girl_id=RR03">志乃</a><a class="btn" href="/albums/albums?girl_id=RR04">みやこ</a><a class="btn" href="/albums/albums?girl_id=RR05">むつみ</a><a class="btn" href="/albums/albums?girl_id=RR06">葵</a></p>
<p><?php echo $pager['countFrom']; ?> - <?php echo $pager['countTo']; ?> ／ <?php echo $pager['count']; ?> 件 （<?php echo $pager['page']; ?> / <?php echo $pager['pageCount']; ?> ページ）</p>
<?php foreach ($userAlbumList as $albumKey => $album): ?>
<div class="box">
<p><?php echo $album['Event']['title']; ?> （ステップ <?php echo $album['UserAlbum']['step']; ?>）</p>
<?php if ($album['UserAlbum']['buy_flag'] == 1): ?>
<a class="btn" href="/girls/<?php echo $script_action; ?>?girl_id=<?php echo $album['UserAlbum']['girl_id']; ?>.replay.<?php echo $album['UserAlbum']['step']; ?>">もう一度見る</a>
<?php if (!empty($album['Event']['image'])): ?>
<a class="btn" href="/albums/album_image?girl_id=<?php echo $album['UserAlbum']['girl_id']; ?>&step=<?php echo $album['UserAlbum']['step']; ?>&layout=popup">画像を見る</a>
<?php endif; ?>
<?php else : ?>
<a class="btn" href="/items/exchange_confirm?item_id=<?php echo $ITEM_ID_REPLAY_MEMO; ?>&girl_id=<?php echo $album['UserAlbum']['girl_id']; ?>&step=<?php echo $album['UserAlbum']['step']; ?>&layout=popup">ラブで思い出を開く</a>
<?php endif; ?>
</div>
<?php endforeach; ?>
<p>
<?php if (!empty($pager['prevLink'])): ?>
<a class="btn" href="/albums/albums<?php echo $pager['prevLink']; ?>">前へ</a>
<?php endif; ?>
<?php if (!empty($pager['nextLink'])): ?>
<a class="btn" href="/albums/albums<?php echo $pager['nextLink']; ?>">次へ</a>
<?php endif; ?>
</p>
<p><a class="btn" href="/albums/costume?girl_id=<?php echo $girl_id; ?>">コスチューム</a> <a class="btn" href="/albums/alarm_tab?girl_id=<?php echo $girl_id; ?>">目覚まし</a></p>
