/*
 * Wraps the SDK's AuthManager singleton. It reads the current user's id, caches a positive login
 * check, and opens the SDK dashboard at its "login" screen.
 */
package jp.dranobex.rreplay.app;

import android.content.Context;
import android.view.View;

import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.core.AuthUser;
import com.tallerex.dranobex.sdk.android.ui.DashboardLauncher;

import jp.dranobex.rreplay.LayoutRects;

/**
 * ログイン処理のヘルパ
 */
public final class LoginHelper implements LayoutRects {
    private Context context;
    /**
     * Once this is true it stays true for this instance, and AuthManager is no longer asked.
     */
    private boolean loggedIn = false;

    /**
     * コンストラクタ
     * 
     * @param context アプリケーションコンテキスト
     */
    public LoginHelper(Context context) {
        this.context = context;
    }


    /**
     * ログイン中のユーザーIDを取得
     * 
     * @return ユーザーID (with nobody signed in, an empty string)
     */
    public static String getLoginUserId() {
        AuthUser user = AuthManager.getInstance().getUser();
        return user != null ? user.getId() : "";
    }

    /**
     * 既にログイン済みかを調べる
     */
    public final boolean isLoggedIn() {
        // The SDK is queried only while the cached value is false, so every call asks again until
        // the first true answer.
        if (!this.loggedIn) {
            this.loggedIn = AuthManager.getInstance().isLoggedIn();
        }
        return this.loggedIn;
    }

    /**
     * ログイン画面へ遷移する
     */
    public final void onClickLogin(View view) {
        // The clicked view is ignored. The dashboard opens on the context stored at construction.
        DashboardLauncher.openDashboard(this.context, "login");
    }
}
