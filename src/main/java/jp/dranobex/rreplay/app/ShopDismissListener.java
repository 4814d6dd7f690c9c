/*
 * Runs when the shop dialog closes. It releases one open count and clears shopScreen, letting
 * showShopDialog create a new StatusDialog.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

/**
 * ショップダイアログのDismissListener
 */
final class ShopDismissListener implements DialogInterface.OnDismissListener {
    private final DialogManager owner;
    
    ShopDismissListener(DialogManager owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        owner.releaseDialog();
        owner.shopScreen = null;
    }
}
