/*
 * Runs when the alarm settings dialog closes. It releases that dialog's open count, starts the
 * activity's notice service, and clears alarmView so showAlarmDialog can build the dialog again.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

/**
 * アラームダイアログのDismissListener
 */
final class AlarmDismissListener
    implements DialogInterface.OnDismissListener {
    private final DialogManager owner;
    
    AlarmDismissListener(DialogManager owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.owner.releaseDialog();
        this.owner.activity.startNoticeService();
        this.owner.alarmView = null;
    }
}
