<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width">
<link rel="stylesheet" type="text/css" href="css/style.css">
</head>
<body class="<?php echo $background; ?>">
<div class="popup">
content_for_layout
</div>
</body>
</html>
