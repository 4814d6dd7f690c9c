/*
 * Runs when the settings dialog closes. It releases that dialog's open count and clears
 * settingView so showSettingDialog can build it again.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

/**
 * 設定ダイアログのDismissListener
 */
final class SettingDismissListener
    implements DialogInterface.OnDismissListener {
    private final DialogManager owner;
    
    SettingDismissListener(DialogManager owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.owner.releaseDialog();
        this.owner.settingView = null;
    }
}
