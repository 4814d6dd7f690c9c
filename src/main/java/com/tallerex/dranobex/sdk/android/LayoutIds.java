/*
 * Maps the SDK's layout names onto the app's R.layout values; dashboard and sandboxDashboard share
 * one layout, as do menu and bsmo_layout_sidemenu.
 */
package com.tallerex.dranobex.sdk.android;

import jp.dranobex.rreplay.R;

public final class LayoutIds {

    public static final int dashboard = R.layout.bsmo_dashboard;

    public static final int sandboxDashboard = R.layout.bsmo_dashboard;

    public static final int menu = R.layout.bsmo_layout_sidemenu;

    public static final int bsmo_layout_sidemenu = R.layout.bsmo_layout_sidemenu;

    public static final int oauthCallback = R.layout.bsmo_oauth_callback;

    public static final int statusbar = R.layout.bsmo_statusbar;

}
