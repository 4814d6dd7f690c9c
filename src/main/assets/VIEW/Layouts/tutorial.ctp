<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width">
<link rel="stylesheet" type="text/css" href="css/style.css">
</head>
<body style="background-image:url(<?php echo $bg; ?>)">
content_for_layout
</body>
</html>
