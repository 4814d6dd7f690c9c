<div class="box">
<p>あなたの名前と、彼女から呼ばれる名前を入力してください（5文字以内）。</p>
<?php if (!empty($error['no_name'])): ?>
<p class="err">名前を入力してください</p>
<?php endif; ?>
<?php if (!empty($error['over'])): ?>
<p class="err">名前は5文字以内で入力してください</p>
<?php endif; ?>
<form action="/tutorials/tuto01" method="get">
<p>名前 <input type="text" name="name" value="<?php echo $name; ?>"></p>
<p>呼び名 <input type="text" name="game_name" value="<?php echo $game_name; ?>"></p>
<input type="hidden" name="hidden_name" value="<?php echo $name; ?>">
<input type="hidden" name="hidden_game_name" value="<?php echo $game_name; ?>">
<input type="hidden" name="inputed" value="1">
<p><input class="btn" type="submit" value="決定"></p>
</form>
</div>
