<p><?php echo $itemInfo['Item']['name']; ?>は今は使えません。</p>
<p><a class="btn" href="/items/exchange_result?cancel=1&layout=popup">閉じる</a></p>
