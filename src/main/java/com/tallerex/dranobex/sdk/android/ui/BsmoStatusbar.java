/*
 * Status bar view that inflates its layout from an id resolved through AuthManager and adds it to
 * itself. It then finds the dashboard and platform-app image buttons in that layout and attaches
 * listeners that receive both this view and the context. Both constructors run the same setup.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.tallerex.dranobex.sdk.android.LayoutIds;
import com.tallerex.dranobex.sdk.android.ResourceIds;
import com.tallerex.dranobex.sdk.android.core.AuthManager;

public class BsmoStatusbar extends FrameLayout {
    public BsmoStatusbar(Context context, AttributeSet attr) {
        super(context, attr);
        setupViews(context);
    }

    public BsmoStatusbar(Context context) {
        super(context);
        setupViews(context);
    }

    private void setupViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AuthManager.getInstance();
        // The layout is inflated without a parent and then added here, so the button lookups below
        // only work after this step.
        addView(inflater.inflate(AuthManager.resolveId(LayoutIds.statusbar), null));

        AuthManager.getInstance();
        // If the resolved layout lacks either button, findViewById returns null and setting the
        // listener throws NullPointerException.
        ImageButton dashboardButton = (ImageButton) findViewById(AuthManager.resolveId(ResourceIds.dashboardButton));
        dashboardButton.setOnClickListener(new StatusbarDashboardListener(this, context));

        AuthManager.getInstance();
        ImageButton platformAppButton = (ImageButton) findViewById(AuthManager.resolveId(ResourceIds.platformAppButton));
        platformAppButton.setOnClickListener(new StatusbarPlatformAppListener(this, context));

    }
}
