/*
 * Maps the SDK's view names onto the app's R.id values, so the rest of the SDK reads view ids from
 * this one class, not from the app's R class.
 */
package com.tallerex.dranobex.sdk.android;

import jp.dranobex.rreplay.R;

public final class ResourceIds {

    /**
     * webView and web_content are two names for the same id, so either one finds the same view.
     */
    public static final int webView = R.id.web_content;

    public static final int web_content = R.id.web_content;

    public static final int progressBar = R.id.progressBar;

    public static final int menuOverlay = R.id.menuOverlay;

    public static final int headerButtons = R.id.headerButtons;

    public static final int closeButton = R.id.closeButton;

    public static final int toolBar = R.id.toolBar;

    public static final int primaryButton = R.id.primaryButton;

    public static final int secondaryButton = R.id.secondaryButton;

    public static final int tertiaryButton = R.id.tertiaryButton;

    public static final int dashboardButton = R.id.dashboardButton;

    public static final int platformAppButton = R.id.platformAppButton;

    /**
     * Renaming one of these ids in the layout XML removes its R field, so this class stops
     * compiling until the matching line here is changed too.
     */
    public static final int btn_myPage = R.id.btn_myPage;

    public static final int btn_timeline = R.id.btn_timeline;

    public static final int btn_gacha = R.id.btn_gacha;

    public static final int btn_store = R.id.btn_store;

    public static final int btn_friends = R.id.btn_friends;

    public static final int btn_peep = R.id.btn_peep;

    public static final int btn_follow = R.id.btn_follow;

    public static final int btn_chat = R.id.btn_chat;

    public static final int btn_myAccount = R.id.btn_myAccount;

    public static final int btn_avatar = R.id.btn_avatar;

    public static final int btn_coinShop = R.id.btn_coinShop;

    public static final int btn_close = R.id.btn_close;

}
