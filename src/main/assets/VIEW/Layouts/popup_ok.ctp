<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width">
<link rel="stylesheet" type="text/css" href="css/style.css">
</head>
<body>
<div class="popup">
content_for_layout
<p><a class="btn" href="<?php echo $link_ok; ?>">OK</a></p>
</div>
</body>
</html>
