package jp.dranobex.rreplay.app;

import android.content.Context;
import android.view.View;

import jp.dranobex.rreplay.LayoutRects;

/**
 * ログイン処理のヘルパ
 */
public final class LoginHelper implements LayoutRects {
    private Context context;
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
     * ログイントークンを取得
     * 
     * @return ログイントークン
     */
    public static String getLoginToken() {
        return com.tallerex.dranobex.sdk.android.a.l.a().h().a(); 
    }

    /**
     * 既にログイン済みかを調べる
     */
    public final boolean isLoggedIn() {
        if (!this.loggedIn) {
            this.loggedIn = com.tallerex.dranobex.sdk.android.a.l.a().b();
        }
        return this.loggedIn;
    }

    /**
     * ログイン画面へ遷移する
     */
    public final void onClickLogin(View view) {
        com.tallerex.dranobex.sdk.android.ui.d.a(this.context, "login");
    }
}
