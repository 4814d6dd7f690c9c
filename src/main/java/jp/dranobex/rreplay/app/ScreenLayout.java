/*
 * Builds and rearranges the main activity's view tree on one RelativeLayout root. The constructor
 * stacks a full-screen game view, a hidden overlay and a centred progress bar. createLayers adds a
 * top status bar, a bottom menu bar and a main web view between them, with each bar one fifth of
 * the screen width tall. clearLayers removes those layers and gives the game view the full screen
 * again. A popup web view, an intro video and the menu button states are managed on the same root.
 * After each rearrangement the overlay and progress bar are brought back to the front so they stay
 * topmost.
 */
package jp.dranobex.rreplay.app;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;
import jp.dranobex.rreplay.ui.ClickableImageView;
import jp.dranobex.rreplay.ui.GameView;
import jp.dranobex.rreplay.ui.OpeningLogoView;
import jp.dranobex.rreplay.ui.ReplayWebClient;
import jp.dranobex.rreplay.ui.WebContentView;

/**
 * 画面構成管理
 */
public final class ScreenLayout implements LayoutRects {
    private MainActivity activity;

    // ルートレイアウト
    public RelativeLayout rootLayout;
    // メインWebView
    public WebContentView mainWebView;
    // ポップアップ用WebView
    public WebContentView popupWebView;
    // ゲームView
    public GameView gameView;
    // インジケータ
    private OpeningLogoView overlayView;
    // プログレスバー
    private ProgressBar progressBar;
    // 動画プレーヤ
    public VideoView videoView;
    // アスペクト比
    public float aspectRatio;
    // ディスプレイ
    public DisplayMetrics displayMetrics;
    // ステータスレイアウト
    public RelativeLayout statusLayout;
    // ボトムレイアウト
    public RelativeLayout bottomMenuLayout;

    /**
     * コンストラクタ
     */
    public ScreenLayout(MainActivity activity) {
        this.activity = activity;

        // スクリーン情報を取得
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        this.displayMetrics = new DisplayMetrics();
        display.getMetrics(this.displayMetrics);
        // Width divided by height in pixels, so a 720x1280 display gives 0.5625.
        this.aspectRatio = (float) this.displayMetrics.widthPixels / 
            (float) this.displayMetrics.heightPixels;

        // ルートレイアウト作成
        this.rootLayout = new RelativeLayout(this.activity);
        this.rootLayout.setId(0);
        this.activity.setContentView(this.rootLayout);

        // ゲームView追加
        this.gameView = new GameView(this.activity);
        this.gameView.setId(14);
        this.gameView.setFocusable(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // A RelativeLayout draws children in the order they were added. The game view, added
        // first, is therefore the bottom layer, and the overlay added next covers it when visible.
        this.rootLayout.addView(this.gameView, params);

        // オーバーレイView追加
        this.overlayView = new OpeningLogoView(this.activity);
        // Kept hidden until setOverlayVisible(true) shows it.
        this.overlayView.setVisibility(View.INVISIBLE);
        params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        this.rootLayout.addView(this.overlayView, params);

        int width = this.displayMetrics.widthPixels;
        int height = this.displayMetrics.heightPixels;

        // プログレスバー
        this.progressBar = new ProgressBar(this.activity);
        this.progressBar.setVisibility(View.INVISIBLE);

        // プログレスバーを画面中央に配置（サイズは画面幅の1/10）
        RelativeLayout.LayoutParams param = new RelativeLayout
            .LayoutParams(width / 10, width / 10);
        // On a 720x1280 display the bar is 72 pixels square with a left margin of 324 and a top
        // margin of 604, which centres it.
        param.setMargins(((width - width / 10) / 2),
            ((height - width / 10) / 2), 0, 0);
        this.rootLayout.addView(this.progressBar, param);
    }

    /**
     * プロフィール画面表示
     */
    public final String showVisitorProfile(String url) {
        // WebViewを非表示にする
        this.setMainVisible(false);

        // By this point the main web view has been hidden, and setMainVisible(false) has also
        // cleared its page.
        this.activity.soundPlayer.stopAnimation();

        // ポップアップが表示されている場合
        if (this.popupWebView != null) {
            // ポップアップを削除する
            this.removePopupWebView();
        }

        // プロフィールポップアップを作成
        RelativeLayout.LayoutParams params = new RelativeLayout
            .LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin scales 128 units of a 640-wide design to the real width. On a
        // 720-pixel screen that is 144 pixels, the same as the bottom menu's height of one fifth
        // of the width, so the popup sits just above that menu.
        params.setMargins(0, 0, 0, 
            (int) (this.displayMetrics.widthPixels / 640f * 128));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // ポップアップ用WebViewを作成
        this.popupWebView = new WebContentView(this.activity);
        this.popupWebView.setId(24);
        // Popup pages use the same client class as the main web view. Their background is then
        // made fully transparent so the views beneath show through empty parts of the page.
        this.popupWebView.setWebViewClient(
            new ReplayWebClient(this.activity));

        // WebViewを背景色を透明に設定
        this.popupWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // WebViewを配置
        final View view = this.popupWebView;

        // Added after all other children, so it draws on top until setOverlayVisible brings the
        // overlay and progress bar above it.
        this.rootLayout.addView(view, params);
        // Visibleにする
        view.setVisibility(View.VISIBLE);

        // ポップアップ用URLを生成
        String visitId = this.activity.accountManager.
            getQueryParam(url, "visit_id");
        // Only visit_id is carried over from the original query. "host/path?visit_id=5&x=1"
        // becomes "host/path/visitor_prof?visit_id=5".
        String profUrl = url.split("\\?")[0] + "/visitor_prof" + "?visit_id=" 
            + visitId;

        // 指定URLをロード
        this.popupWebView.loadUrl(profUrl);

        // The overlay and progress bar cover the popup from here on. This method never hides them
        // again.
        this.setOverlayVisible(true);

        // The return value comes from accountManager.getDefaultId, not from the visitor URL.
        return activity.accountManager.getDefaultId();
    }

    /**
     * MainWebViewの表示状態を設定する
     * 
     * @param visible	表示状態
     */
    public final void setMainVisible(boolean visible) {		
        // WebViewが生成されている場合
        if (this.mainWebView != null) {
            // WebViewを画面上に表示する
            if (visible) {
                this.mainWebView.setVisibility(View.VISIBLE);
            // WebViewを画面上から非表示にする
            } else {
                this.mainWebView.setVisibility(View.INVISIBLE);
                // Hiding also calls clearPage, while showing reloads nothing. Both branches do
                // nothing before createLayers has made the view.
                this.mainWebView.clearPage();
            }
        }
    }

    /**
     * WebViewが表示されているかを判定する
     * 
     * @return 表示されている場合はtrue、表示されていない場合はfalse
     */
    public final boolean isMainVisible() {
        // False before createLayers and after destroyMainWebView, when the field is null.
        return this.mainWebView != null 
            && this.mainWebView.getVisibility() == View.VISIBLE;
    }

    /**
     * MainWebViewを取得する
     * 
     * @return MainWebView
     */
    public final WebContentView getMainWebView() {
        return this.mainWebView;
    }

    /**
     * メニュー状態を設定する
     * 
     * @param url	URL
     */
    public final void updateMenuState(String url) {
        // Any URL containing "/submenus" leaves every button state unchanged.
        if (url.indexOf("/submenus") < 0 && url.indexOf("/submenus") < 0) {
            // WebViewが生成されている場合
            if (this.mainWebView != null) {
                // ステージ表示の状態を取得する
                boolean stageVisible = false;
                // stageVisible is true when the main web view is shown over the stage area.
                if (this.mainWebView.getVisibility() == View.VISIBLE) {
                    stageVisible = true;
                }

                // キャラクターボタンを取得
                final ClickableImageView btnGirls = 
                    (ClickableImageView) this.activity.findViewById(31);
                if (btnGirls != null) {
                    // Girls is pressed only while the web view is hidden, whereas Items, Albums
                    // and News need it visible. For ".../items/items?se=001" with the web view
                    // shown, only Items is pressed.
                    btnGirls.setPressedImage(
                        url.indexOf("/girls/girls") >= 0 && !stageVisible);
                }

                // アイテムボタンを取得
                final ClickableImageView btnItems = 
                    (ClickableImageView) this.activity.findViewById(32);
                if (btnItems != null) {
                    btnItems.setPressedImage(
                        url.indexOf("/items") >= 0 && stageVisible);
                }

                // ギャラリーボタンを取得
                final ClickableImageView btnAlbums = 
                    (ClickableImageView) this.activity.findViewById(33);
                if (btnAlbums != null) {
                    btnAlbums.setPressedImage(
                        url.indexOf("/albums") >= 0 && stageVisible);
                }

                final ClickableImageView btnNews =
                    (ClickableImageView)this.activity.findViewById(34);
                if (btnNews != null) {
                    boolean flag =
                        url.indexOf("/news") >= 0 && stageVisible ? true : false;
                    this.activity.accountManager.hasInfo();

                    // News sets its image resource directly rather than calling setPressedImage.
                    // It uses the same two drawables createLayers gives it, and invalidate forces
                    // a redraw.
                    btnNews.setImageResource(flag ?
                        R.drawable.bot_menu4b1 : R.drawable.bot_menu4a1);
                    btnNews.invalidate();
                }
            }
        }
    }

    /**
     * オーバーレイViewとプログレスバーの表示状態を設定する
     * 
     * @param visible 表示フラグ
     */
    public final void setOverlayVisible(boolean visible) {
        // オーバーレイViewが生成されている場合
        if (this.overlayView != null) {
            // オーバーレイViewを前面に表示する
            if (visible) {
                // Bringing the progress bar to the front after the overlay keeps the bar above it.
                // The constructor creates both views, so the overlay check also covers the bar.
                this.overlayView.bringToFront();
                this.overlayView.setVisibility(View.VISIBLE);

                this.progressBar.bringToFront();
                this.progressBar.setVisibility(View.VISIBLE);
            } else {
                this.overlayView.setVisibility(View.INVISIBLE);
                this.progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }	

    /**
     * メインWebViewがアクティブな場合、リロードを行う
     */
    public final void reloadMainWebView() {
        // A hidden main view is not reloaded. This is also called after the web dialog closes.
        if (this.mainWebView != null 
            && this.mainWebView.getVisibility() == View.VISIBLE) {
            this.mainWebView.reload();
        }
    }

    /**
     * メインWebViewの解放を行う
     */
    public final void destroyMainWebView() {
        if (this.mainWebView != null) {
            // Loading is stopped, both clients are detached and the context-menu registration is
            // removed before destroy. The view is not removed from rootLayout here, so clearLayers
            // removes it first.
            this.mainWebView.stopLoading();
            this.mainWebView.setWebChromeClient(null);
            this.mainWebView.setWebViewClient(null);
            this.activity.unregisterForContextMenu(this.mainWebView);
            this.mainWebView.destroy();
            this.mainWebView = null;
        }
    }

    /**
     * オーバーレイViewが表示されているかを取得する
     * 
     * @return 表示されている場合はtrue、非表示の場合はfalse
     */
    public final boolean isOverlayVisible() {
        // False while the overlay is hidden.
        return this.overlayView != null
            && this.overlayView.getVisibility() == View.VISIBLE;
    }

    /**
     * 動画イントロを再生する
     * 
     * @return 作成したVideoView
     */
    public final VideoView playIntroVideo() {
        // Builds an android.resource URI from the package name and the numeric resource id of
        // R.raw.opening.
        String path = "android.resource://" + this.activity.getPackageName()
            + "/" + R.raw.opening;

        this.videoView = new VideoView(this.activity);
        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        this.rootLayout.addView(this.activity.screenController
            .videoView, params);
        // Playback starts at once. stopVideo stops it, removes the view from the root and clears
        // the field.
        this.videoView.requestFocus();
        this.videoView.setVideoPath(path);
        this.videoView.start();

        return this.videoView;
    }

    /**
     * 動画再生を停止する
     */
    public final void stopVideo() {
        if (this.videoView != null) {
            // Clearing the field afterwards makes later stopVideo and resumeVideo calls do
            // nothing.
            this.videoView.stopPlayback();
            this.rootLayout.removeView(this.videoView);
            this.videoView = null;
        }
    }

    /**
     * 再開されるときのビデオ表示処理
     */
    public final void resumeVideo() {
        if (this.videoView != null) {
            // Does nothing when no video has been started or the video was already stopped.
            this.videoView.resume();
        }
    }

    /**
     * ポップアップ画面を表示しているかを調べる
     * 
     * @return ポップアップ表示中はtrue、それ以外の場合はfalse
     */
    public final boolean isPopupShowing() {
        return this.popupWebView != null;
    }

    /**
     * ポップ用WebViewを削除する
     */
    public final void removePopupWebView() {
        if (this.popupWebView != null) {
            // The popup is taken off the root before its client is detached and it is destroyed.
            // The null field makes isPopupShowing false and lets showVisitorProfile build a fresh
            // popup.
            this.rootLayout.removeView(this.popupWebView);
            this.popupWebView.setWebViewClient(null);
            this.popupWebView.destroy();
            this.popupWebView = null;
        }
    }

    /**
     * ステータス・メニュー・メインWebViewのレイヤーを作成する
     */
    public final void createLayers() {
        // The status bar, the menu bar and the main web view are each built only while their field
        // is null. A repeat call therefore rebuilds only what is missing. The main view is shown
        // again and the game view reframed on every call.
        if (this.statusLayout == null) {
            // STATUSレイアウト作成
            final int cellSize = this.displayMetrics.widthPixels / 5;

            this.statusLayout = new RelativeLayout(this.activity);
            this.statusLayout.setId(1);

            ClickableImageView imgStatus = new ClickableImageView(this.activity);
            imgStatus.addToLayout(this.statusLayout, 
                R.drawable.top_st, R.drawable.top_st, 0, cellSize, cellSize);
            imgStatus.url = "/submenus/status?layout=popup&se=001";

            ClickableImageView imgGift = new ClickableImageView(this.activity);
            imgGift.addToLayout(this.statusLayout, 
                R.drawable.top_menu, 0, cellSize, this.displayMetrics.widthPixels 
                - cellSize * 2, cellSize);
            imgGift.setId(42);

            // ステータス情報テキストビューの作成
            TextView statusText = new TextView(this.activity);
            // The padding is a fraction of the cell. For a 144-pixel cell that is 18 left and
            // right, 41 at the top and 36 at the bottom.
            statusText.setPadding(cellSize / 8, (int) (cellSize / 3.5f), 
                cellSize / 8, cellSize / 4);
            statusText.setTextSize(10f);
            statusText.setTextColor(0xFF604040);
            statusText.setGravity(Gravity.CENTER_HORIZONTAL);
            statusText.setId(41);

            // ステータス情報を表示するレイアウトパラメータ
            RelativeLayout.LayoutParams statusTextParam = 
                new RelativeLayout.LayoutParams(this.displayMetrics.widthPixels - cellSize * 2, cellSize);
            statusTextParam.addRule(RelativeLayout.ALIGN_RIGHT);
            statusTextParam.setMargins(cellSize, 0, 0, 0);

            this.statusLayout.addView(statusText, statusTextParam);

            // ステータス情報のテキストとリンクを設定する
            if (this.statusLayout != null) {
                // The top_text and top_link values come from the account data. Each "<br>" becomes
                // a line break, and the image with id 42 gets topLink as its url.
                String topText = this.activity.accountManager.getUserValue("top_text");
                String topLink = this.activity.accountManager.getUserValue("top_link");

                topText = topText.replaceAll("<br>", "\n");

                ClickableImageView gift = 
                    (ClickableImageView) this.statusLayout.findViewById(42);
                if (gift != null) {
                    gift.url = topLink;
                }

                TextView textView = (TextView)this.statusLayout.findViewById(41);
                if (textView != null) {
                    textView.setText(topText);
                }
            }

            ClickableImageView imgAllMenu = new ClickableImageView(this.activity);
            imgAllMenu.addToLayout(this.statusLayout, 
                R.drawable.top_sub, R.drawable.top_sub, 
                this.displayMetrics.widthPixels - cellSize, cellSize, cellSize);
            imgAllMenu.url = "/submenus/submenus?layout=popup&se=001";

            RelativeLayout.LayoutParams param = 
                new RelativeLayout.LayoutParams(this.displayMetrics.widthPixels, cellSize);
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The status bar is pinned to the top of the root and spans its full width.
            this.rootLayout.addView(this.statusLayout, param);
        }

        // メニューレイアウト作成
        if (this.bottomMenuLayout == null) {
            final int cellSize = this.displayMetrics.widthPixels / 5;

            this.bottomMenuLayout = new RelativeLayout(this.activity);
            this.bottomMenuLayout.setId(1);

            ClickableImageView btnGirls = new ClickableImageView(this.activity);
            // The positions passed lay the bottom bar out in cells. Girls starts at 0 and spans
            // two cells, then Items, Albums and News sit at cells 2, 3 and 4. Their ids 31 to 34
            // are what updateMenuState looks up.
            btnGirls.addToLayout(this.bottomMenuLayout, 
                R.drawable.bot_menu1a, R.drawable.bot_menu1b, 0, cellSize * 2, cellSize);
            btnGirls.url = "/girls/girls?layout=live2D&se=001";
            btnGirls.setId(31);

            ClickableImageView btnItems = new ClickableImageView(this.activity);
            btnItems.addToLayout(this.bottomMenuLayout, 
                R.drawable.bot_menu2a, R.drawable.bot_menu2b, cellSize * 2, cellSize, cellSize);
            btnItems.url = "/items/items?se=001&layout=main";
            btnItems.setId(32);

            ClickableImageView btnAlbums = new ClickableImageView(this.activity);
            btnAlbums.addToLayout(this.bottomMenuLayout, 
                R.drawable.bot_menu3a, R.drawable.bot_menu3b, cellSize * 3, cellSize, cellSize);
            btnAlbums.url = "/albums/albums?se=001&layout=main";
            btnAlbums.setId(33);

            ClickableImageView btnNews = new ClickableImageView(this.activity);
            btnNews.addToLayout(this.bottomMenuLayout, 
                R.drawable.bot_menu4a1, R.drawable.bot_menu4b1, cellSize * 4, cellSize, cellSize);
            btnNews.url = "/news/news?se=001&layout=main";
            btnNews.setId(34);

            RelativeLayout.LayoutParams param = 
                new RelativeLayout.LayoutParams(this.displayMetrics.widthPixels, cellSize);
            // The menu bar is pinned to the bottom of the root, one cell tall.
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.rootLayout.addView(this.bottomMenuLayout, param);
        }

        // MainWebViewが作成されていない場合
        if (this.mainWebView == null) {
            // WebViewを生成
            this.mainWebView = new MainWebView(this, this.activity);
            this.mainWebView.setId(13);
            // WebViewClientを生成
            this.mainWebView.setWebViewClient(
                new ReplayWebClient(this.activity));
            // WebViewにJavascriptブリッジを設定
            this.mainWebView.addJavascriptInterface(this, "activity");
            // メインWebViewをアクティブ化
            this.mainWebView.requestFocus();
        }

        // メインWebViewの表示
        this.setMainVisible(true);

        // The game view and the main web view get the same frame between the bars. For a 720x1280
        // display that is a top margin of 144 and a height of 992.
        final int cellSize = this.displayMetrics.widthPixels / 5;
        final int height = this.displayMetrics.heightPixels;

        // ステージ用Viewをメニューの間に配置
        RelativeLayout.LayoutParams params = new RelativeLayout
            .LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height - cellSize * 2);
        params.setMargins(0, cellSize, 0, 0);
        this.gameView.setLayoutParams(params);

        // MainWebViewをメニューの間に配置
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
            height - cellSize * 2);
        params.setMargins(0, cellSize, 0, 0);
        // Adding the view only when it has no parent stops repeated calls from adding it twice,
        // which ViewGroup.addView would reject with an IllegalStateException.
        if (this.mainWebView.getParent() == null) {
            this.rootLayout.addView(this.mainWebView, params);
        }

        // The bars and main view were added after the overlay, so the overlay and progress bar are
        // raised again to stay topmost.
        this.overlayView.bringToFront();
        this.progressBar.bringToFront();
    }

    /**
     * レイヤーを破壊する
     */
    public final void clearLayers() {
        if (this.mainWebView != null) {
            // The main view is removed from the root first because destroyMainWebView does not
            // detach it.
            this.rootLayout.removeView(this.mainWebView);
            this.destroyMainWebView();
        }

        if (this.statusLayout != null) {
            this.rootLayout.removeView(this.statusLayout);
            // Emptying the bar drops its buttons, so the next createLayers builds new ones with
            // the current account text.
            this.statusLayout.removeAllViews();
            this.statusLayout = null;
        }

        if (this.bottomMenuLayout != null) {
            this.rootLayout.removeView(this.bottomMenuLayout);
            this.bottomMenuLayout.removeAllViews();
            this.bottomMenuLayout = null;
        }

        // ステージ用Viewを全画面に戻す
        RelativeLayout.LayoutParams params = new RelativeLayout
            .LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // Fresh full-screen params drop the margin and reduced height that createLayers set.
        this.gameView.setLayoutParams(params);

        // オーバーレイViewを前面に配置
        this.overlayView.bringToFront();
        this.progressBar.bringToFront();
    }
}
