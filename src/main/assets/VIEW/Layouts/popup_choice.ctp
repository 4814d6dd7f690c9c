<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width">
<link rel="stylesheet" type="text/css" href="css/style.css">
</head>
<body>
<div class="popup">
content_for_layout
<p><a class="btn" href="<?php echo $link_yes; ?>">はい</a> <a class="btn" href="<?php echo $link_no; ?>">いいえ</a></p>
</div>
</body>
</html>
