<div class="box">
<p>名前 <?php echo $name; ?> ／ 呼び名 <?php echo $game_name; ?></p>
<p>この名前でよろしいですか？</p>
<p><a class="btn" href="/tutorials/tuto01?name=<?php echo $name; ?>&game_name=<?php echo $game_name; ?>&write=1">はい</a>
<a class="btn" href="/tutorials/tuto01?name=<?php echo $name; ?>&game_name=<?php echo $game_name; ?>">なおす</a></p>
</div>
