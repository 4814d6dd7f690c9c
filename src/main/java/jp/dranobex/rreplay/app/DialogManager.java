/*
 * Opens and tracks the modal dialogs shown over the main screen. showDialog builds a titleless
 * Dialog, sizes its content through setDialogContent and adds one to openCount. The game view is
 * paused when the count leaves zero, and releaseDialog resumes it when the count returns to zero.
 * Each show method keeps a field set while its dialog is open, so calling it again does nothing.
 * The matching dismiss listener calls releaseDialog and clears that field. The web dialog keeps
 * one WebContentView and loads later URLs into it until the dialog is dismissed.
 */
package jp.dranobex.rreplay.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;
import jp.dranobex.rreplay.settings.AlarmSettingsDialog;
import jp.dranobex.rreplay.settings.ConfigDialog;
import jp.dranobex.rreplay.settings.SettingsPanel;
import jp.dranobex.rreplay.settings.StatusDialog;
import jp.dranobex.rreplay.ui.TitleWebClient;
import jp.dranobex.rreplay.ui.WebContentView;
import jp.co.DalreNo.CARMIntent;

/**
 * メイン画面内のダイアログを管理する
 */
public final class DialogManager implements LayoutRects {
    MainActivity activity;
    /**
     * Set only by showWebDialog. The settings, alarm, talk and shop dialogs are tracked through
     * their own fields instead.
     */
    Dialog dialog;
    // WEBViewが表示されているかを取得する
    public boolean webDialogOpen = false;
    // ダイアログの開閉数
    private int openCount;
    // WEBビュー
    public WebContentView dialogWebView;
    // 各種ダイアログ
    public View settingView;
    public View alarmView;
    private View pendingView;
    public StatusDialog shopScreen;
    /**
     * Non-null while the talk settings dialog is open. It is package-visible so
     * TalkSettingDismissListener can clear it.
     */
    View talkSettingView;

    /**
     * コンストラクタ
     */
    public DialogManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * ダイアログを表示する。
     */
    public final Dialog showDialog(View content, int height) {
        Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
        this.setDialogContent(dialog, content, height);
        dialog.show();
        // Only the first open dialog pauses the game view. Dialogs opened on top of it just raise
        // the count, so the game resumes only after the last one is released.
        if (this.openCount == 0) {
            this.activity.screenController.gameView.onPause();
        }
        this.openCount++;

        return dialog;
    }

    /**
     * ダイアログ表示する内容を設定する。
     * 
     * @param height ダイアログの高さ （画面比率の%で指定、-1の場合はWRAP、-2または0の場合は90%）
     */
    public final void setDialogContent(Dialog dialog, View content, int height) {
        // ダイアログ表示コンテンツを作成する
        LinearLayout layout = new LinearLayout(this.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // ダイアログ表示のパラメータを設定する
        Display display = ((WindowManager) this.activity.getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        LinearLayout.LayoutParams params = null;

        int w = display.getWidth();
        int h = display.getHeight();

        // Height is a percentage of the display height. On a 1280-pixel display, 50 gives 640 and
        // 0 or -2 give 1152, while -1 leaves the height to wrap the content. Width is always 90%
        // of the display width.
        if (height == -1) {
            h = LinearLayout.LayoutParams.WRAP_CONTENT;
        } else if (height == -2 || height == 0) {
            h = (int) (h * 0.9);
        } else {
           // Any other value is used as a percentage as it stands, so on a 1280-pixel display 120
           // gives 1536.
           h = (int) (h * height * 0.01);
        }

        params = new LinearLayout.LayoutParams(
            (int) (w * 0.9), h);
        // ダイアログ表示コンテンツを追加する
        layout.addView(content, params);
        // ダイアログ表示コンテンツを設定する
        dialog.setContentView(layout);
    }

    /**
     * WebDialogviewでURLを表示する。
     * 
     * @param url 表示するURL
     */
    public final void showWebDialog(String url) {
        // While the web dialog is open, a new URL is loaded into the existing view rather than
        // stacking a second dialog.
        if (this.dialog != null) {
            this.dialogWebView.handleUrl(url);
        } else {
            // WRAP_CONTENT is -2 in Android, which setDialogContent treats like 0. Unless the URL
            // sets a height, the dialog is therefore 90% of the display height.
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
            this.webDialogOpen = true;

            this.dialogWebView = new WebContentView(this.activity);
            this.dialogWebView.setId(21);
            this.dialogWebView.setWebViewClient(
                new TitleWebClient(this.activity));
            this.dialogWebView.getSettings().setBuiltInZoomControls(false);
            this.dialogWebView.getSettings().setSupportZoom(false);
            this.dialogWebView.getSettings().setLoadWithOverviewMode(true);
            this.dialogWebView.getSettings().setUseWideViewPort(true);

            // A height query parameter sets the percentage, so "...&height=60" gives 60% of the
            // display height. An empty value keeps the default. Non-numeric text makes
            // Integer.valueOf throw NumberFormatException.
            if (url.indexOf("height=") != -1) {
                String heightText = 
                    this.activity.accountManager.getQueryParam(url, "height");
                if (!heightText.equals("")) {
                    height = Integer.valueOf(heightText);
                }
            }
            // The dismiss listener is attached only after the dialog is shown. It releases the
            // count and destroys this web view.
            this.dialog = this.showDialog(this.dialogWebView, height);

            this.dialog.setOnDismissListener(
                new WebDialogDismissListener(this));

            this.dialogWebView.handleUrl(url);
            this.dialogWebView.requestFocus();
        }
    }

    /**
     * ダイアログが表示されているかを取得する
     * 
     * @return 表示されている場合は true、それ以外の場合は falseを返す
     */
    public final boolean isDialogShowing() {
        // True while any tracked dialog field is set. isDialogOpen, by contrast, checks only the
        // web dialog.
        return this.dialog != null
            || this.settingView != null
            || this.talkSettingView != null
            || this.alarmView != null
            || this.pendingView != null
            || this.shopScreen != null;
    }

    /**
     * ダイアログの解放を行う
     */
    public final void releaseDialog() {
        // The guard keeps the count from going below zero. An extra release at zero still calls
        // onResume on the game view.
        if (this.openCount > 0) {
            this.openCount--;
        }

        if (this.openCount == 0) {
            this.activity.screenController.gameView.onResume();
        }
    }

    /**
     * 開かれているダイアログの数を取得する
     * 
     * @return ダイアログの数
     */
    public final int getOpenCount() {
        return this.openCount;
    }

    /**
     * 設定ダイアログを表示する
     */
    public final void showSettingDialog() {
        // The settingView check ignores repeated calls while the dialog is open.
        // SettingDismissListener clears the field afterwards.
        if (this.settingView == null) {
            this.settingView = this.activity.getLayoutInflater()
                .inflate(R.layout.setting_view, null);
            SettingsPanel settingPanel = new SettingsPanel(this.settingView,
                this.activity);
            settingPanel.dialog = this.showDialog(settingPanel.view, -1);
            settingPanel.dialog.setOnDismissListener(
                new SettingDismissListener(this));
        }
    }

    /**
     * ショップダイアログを表示する
     */
    public final void showShopDialog() {
        // ユーザー情報を更新
        this.activity.accountManager.loadUser(null);

        // The user data is reloaded on every call, even when the shop dialog is already open and
        // no new one is created.
        if (this.shopScreen == null) {
            this.shopScreen = new StatusDialog(activity);
            this.shopScreen.dialog.setOnDismissListener(
                new ShopDismissListener(this));
        }
    }

    /**
     * アラーム設定ダイアログを表示する
     */
    public final void showAlarmDialog() {
        if (this.alarmView == null) {
            this.alarmView = this.activity.getLayoutInflater()
                .inflate(R.layout.alarm_view, null);

            AlarmSettingsDialog alarmSettingsDialog = new AlarmSettingsDialog(
                this.alarmView, this.activity);

            alarmSettingsDialog.dialog = this.showDialog(
                alarmSettingsDialog.view, -1);

            alarmSettingsDialog.dialog.setOnDismissListener(
                new AlarmDismissListener(this));
        }
    }

    /**
     * トーク設定ダイアログを表示する
     */
    public final void showTalkSettingDialog() {
        if (this.talkSettingView == null) {
            this.talkSettingView = LayoutInflater.from(this.activity)
                .inflate(R.layout.talk_setting_view, null);
            ConfigDialog configDialog = new ConfigDialog(
                this.talkSettingView, this.activity);
            configDialog.dialog = this.showDialog(configDialog.view, -1);
            configDialog.dialog.setOnDismissListener(
                new TalkSettingDismissListener(this));
        }
    }

    /**
     * CAリワード画面を表示する
     */
    public final void openCarChat() {
        // Opens a separate activity instead of a dialog, so openCount and the game view are left
        // untouched. The player id comes from accountManager.getUid, and the remaining extras are
        // fixed strings.
        Intent intent = new Intent(this.activity, CARMIntent.class);

        intent.putExtra("m_id", "YOUR_MEDIA_ID");
        intent.putExtra("m_owner_id", "YOUR_OWNER_ID");

        String playerId = this.activity.accountManager.getUid();
        intent.putExtra("user_id", playerId);	// プレイヤーID

        intent.putExtra("url", 
            "http://car.mobadme.jp/spg/spnew/YOUR_OWNER_ID/YOUR_MEDIA_ID/index.php");
        intent.putExtra("api_key", "YOUR_API_KEY");
        intent.putExtra("app_key", "YOUR_APP_KEY");
        intent.putExtra("loading_msg", "Now Loading...");

        this.activity.startActivity(intent);
    }

    /**
     * ダイアログが開いているかを調べる
     * 
     * @return 開いている場合は true、それ以外の場合は false
     */
    public final boolean isDialogOpen() {
        return this.dialog != null;
    }

    /**
     * ダイアログを閉じる
     */
    public final void dismissDialog() {
        // The sound player's startAnimation runs only when a web dialog exists. Clearing the field
        // makes isDialogOpen false at once, without waiting for WebDialogDismissListener.
        if (this.dialog != null) {
            this.activity.soundPlayer.startAnimation();
            this.dialog.dismiss();
        }
        this.dialog = null;
    }

    /**
     * WEBダイアログのWebViewを取得する
     * 
     * @return WebView
     */
    public final WebContentView getWebDialogView() {
        return this.dialogWebView;
    }
}
