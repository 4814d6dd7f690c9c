<p><?php echo $userAlbumInfo['Event']['title']; ?></p>
<p><img src="/img/event/<?php echo $userAlbumInfo['Event']['image']; ?>" width="280"></p>
<p><a class="btn" href="/frames/close?layout=close">閉じる</a></p>
