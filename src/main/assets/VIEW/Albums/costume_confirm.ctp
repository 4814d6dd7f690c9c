<p><?php echo $message; ?></p>
