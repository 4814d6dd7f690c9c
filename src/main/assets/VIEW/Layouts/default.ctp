<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width">
<link rel="stylesheet" type="text/css" href="css/style.css">
</head>
<body class="<?php echo $background; ?>">
<div class="head">ラブ <?php echo $love_num; ?> ／ 体力 <?php echo $userState['UserState']['action_num']; ?> / <?php echo $userState['UserState']['action_max']; ?></div>
content_for_layout
</body>
</html>
