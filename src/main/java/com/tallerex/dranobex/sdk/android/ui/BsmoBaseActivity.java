/*
 * Base class for the SDK's standard activities. Each creation or restart registers the activity
 * with SdkUtils and AuthManager, and creation turns a callback code from the launching intent into
 * an EventBus event. After that, navigateAfterAuth consumes pending navigation flags kept on the
 * AuthManager singleton and opens the dashboard at most once per flag. The class also unregisters
 * the broadcast receiver and the GCM registrar on destroy, and calls AuthManager init and reset
 * around saving and restoring instance state.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.core.EventBus;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;

public abstract class BsmoBaseActivity extends Activity {
    /**
     * Set by code that registers the receiver; onDestroy unregisters only when this is true, so
     * registering without setting it leaves the receiver in place.
     */
    protected boolean registered = false;

    /**
     * The receiver keeps a reference to this activity.
     */
    protected final BroadcastReceiver receiver = new BsmoBaseActivityReceiver(this);

    public BsmoBaseActivity() {
        super();
    }

    public static void onAuthStart() {
    }

    public static void onAuthResume() {
    }

    public static void onAuthEnd() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set Activity and pass it to sdk utility
        SdkUtils.setActivity(this);

        // store new activity instance
        AuthManager.getInstance().attachActivity(this);

        // コールバックイベントを処理
        int event = getIntent().getIntExtra("BSMO_CALLBACK_EVENT_NOTIFY_KEY", 0);
        // Code 1 posts "completeAuth", code 2 posts "versionError"; a missing extra gives 0, which
        // posts nothing.
        switch (event) {
            case 1:
                EventBus.getInstance().post("completeAuth");
                break;
            case 2:
                EventBus.getInstance().post("versionError");
                break;
            default:
                break;
        }

        // The activity is registered and events are posted before super.onCreate, so listeners
        // already find this activity in SdkUtils.
        super.onCreate(savedInstanceState);

        navigateAfterAuth();
    }

    /**
     * Each flag is cleared before the dashboard opens, so the navigation happens once; when both
     * flags are set, only navigating is handled in this call and the other waits for the next
     * creation or restart.
     */
    private void navigateAfterAuth() {
        if (AuthManager.getInstance().navigating) {
            AuthManager.getInstance().navigating = false;
            DashboardLauncher.openDashboard(this, "apptop");
        } else if (AuthManager.getInstance().useNativeActivity) {
            AuthManager.getInstance().useNativeActivity = false;
            DashboardLauncher.openDashboard(this, "login");
        }
    }

    @Override
    protected void onDestroy() {
        // The registered flag is cleared together with the unregister step, so a second pass skips
        // it.
        if (registered) {
            unregisterReceiver(receiver);
            registered = false;
            com.google.android.gcm.GCMRegistrar.onDestroy(getApplicationContext());
        }
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        AuthManager auth = AuthManager.getInstance();

        // storing new activity instance
        auth.attachActivity(this);

        super.onRestart();

        navigateAfterAuth();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Reinitializes the AuthManager singleton before the state is saved.
        AuthManager auth = AuthManager.getInstance();
        auth.init();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The local variable is not used; the static reset clears the singleton before the state
        // is restored.
        AuthManager auth = AuthManager.getInstance();
        AuthManager.reset();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9999 is the request code used when BsmoAdWebViewClient starts BsmoLoginActivity, so
        // returning from that login closes this activity whatever the result code.
        if (requestCode == 9999) {
            finish();
        }
    }

    /**
     * The left header button closes the activity; the other three click handlers have empty bodies
     * for subclasses to override.
     */
    public void onClickBsmoHeaderLeft(View view) {
        this.finish();
    }

    public void onClickBsmoHeaderRight(View view) {
    }

    public void onClickBsmoFooterLeft(View view) {
    }

    public void onClickBsmoFooterRight(View view) {
    }
}
