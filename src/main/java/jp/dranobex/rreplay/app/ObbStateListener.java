/*
 * Receives the mount result for the OBB that ExpansionFileLoader.mountObb asked StorageManager to
 * mount.
 */
package jp.dranobex.rreplay.app;

import android.content.Context;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

@SuppressWarnings("deprecation")
final class ObbStateListener extends OnObbStateChangeListener
{
  final ExpansionFileLoader owner;

  ObbStateListener(ExpansionFileLoader owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onObbStateChange(String path, int state)
  {
    // 1 = MOUNTED, 24 = ERROR_ALREADY_MOUNTED
    if ((state == MOUNTED) || (state == ERROR_ALREADY_MOUNTED))
    {
      // A file that is already mounted counts as success, so its path is still recorded. Any other
      // state leaves obbPath unchanged and sends no notification.
      StorageManager storageManager = (StorageManager)this.owner.activity.getSystemService(Context.STORAGE_SERVICE);
      this.owner.obbPath = storageManager.getMountedObbPath(path);
      this.owner.activity.notifyObbState();
    }
  }
}
