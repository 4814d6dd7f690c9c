/*
 * Runs when the talk settings dialog closes. It releases that dialog's open count, re-enables taps
 * on the activity's game view, and clears talkSettingView so the dialog can open again.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

/**
 * トーク設定ダイアログのDismissListener
 */
final class TalkSettingDismissListener 
    implements DialogInterface.OnDismissListener {
    private final DialogManager owner;
    
    TalkSettingDismissListener(DialogManager owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.owner.releaseDialog();
        this.owner.activity.gameView.enableTap(); 
        this.owner.talkSettingView = null;
    }
}
