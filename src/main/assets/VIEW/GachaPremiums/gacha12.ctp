<?php echo $this->element('gacha_list', array('gacha_title' => $gacha_no)); ?>
