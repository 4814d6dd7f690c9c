/*
 * Web view used as the screen layout's main page view. Its touch handler reads the event's action
 * and passes every event unchanged to WebContentView's own handling.
 */
package jp.dranobex.rreplay.app;

import android.view.MotionEvent;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.ui.WebContentView;

/**
 * MainWebViewの拡張クラス
 */
final class MainWebView extends WebContentView {
    private final ScreenLayout owner;
    
    MainWebView(ScreenLayout owner, MainActivity activity) {
        super(activity);
        this.owner = owner;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        event.getAction();

        return super.onTouchEvent(event);
    }
}
