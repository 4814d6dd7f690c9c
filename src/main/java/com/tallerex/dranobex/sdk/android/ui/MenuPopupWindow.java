package com.tallerex.dranobex.sdk.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.tallerex.dranobex.sdk.android.LayoutIds;
import com.tallerex.dranobex.sdk.android.ResourceIds;
import com.tallerex.dranobex.sdk.android.core.AuthManager;

/**
 * Side menu popup whose twelve buttons each forward to one BsmoWebActivity action.
 */
public final class MenuPopupWindow
        extends PopupWindow
        implements View.OnClickListener
{
  private BsmoWebActivity activity;

  public MenuPopupWindow(View contentView, BsmoWebActivity activity)
  {
    super(contentView);
    this.activity = activity;

    LayoutInflater localLayoutInflater = (LayoutInflater)this.activity.getSystemService("layout_inflater");

    View localView = localLayoutInflater.inflate(AuthManager.getInstance().resolveId(LayoutIds.bsmo_layout_sidemenu), null);

    localView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Buttons are looked up in contentView, the view handed to PopupWindow. Each lookup must find
    // an ImageButton, or the cast or the setOnClickListener call below throws.
    ImageButton localImageButton1 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_myPage));
    ImageButton localImageButton2 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_timeline));
    ImageButton localImageButton3 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_gacha));
    ImageButton localImageButton4 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_store));
    ImageButton localImageButton5 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_friends));
    ImageButton localImageButton6 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_peep));
    ImageButton localImageButton7 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_follow));
    ImageButton localImageButton8 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_chat));
    ImageButton localImageButton9 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_myAccount));
    ImageButton localImageButton10 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_avatar));
    ImageButton localImageButton11 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_coinShop));
    ImageButton localImageButton12 = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_close));

    // One listener serves every button, and onClick tells them apart by view id.
    localImageButton1.setOnClickListener(this);
    localImageButton2.setOnClickListener(this);
    localImageButton3.setOnClickListener(this);
    localImageButton4.setOnClickListener(this);
    localImageButton5.setOnClickListener(this);
    localImageButton6.setOnClickListener(this);
    localImageButton7.setOnClickListener(this);
    localImageButton8.setOnClickListener(this);
    localImageButton9.setOnClickListener(this);
    localImageButton10.setOnClickListener(this);
    localImageButton11.setOnClickListener(this);
    localImageButton12.setOnClickListener(this);
  }

  /**
   * Ids are resolved again through AuthManager on every click and compared in order. A view id
   * that matches none of them is ignored. The my-page button calls openApps rather than a
   * dedicated opener.
   */
  @Override
  public final void onClick(View paramView)
  {
    int i = paramView.getId();

    if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_myPage)) {
      this.activity.openApps();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_timeline)) {
      this.activity.openTimeline();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_gacha)) {
      this.activity.openGacha();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_store)) {
      this.activity.openStore();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_friends)) {
      this.activity.openFriends();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_peep)) {
      this.activity.openPeep();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_follow)) {
      this.activity.openFollow();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_chat)) {
      this.activity.openChat();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_myAccount)) {
      this.activity.openMyProfile();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_avatar)) {
      this.activity.openAvatar();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_coinShop)) {
      this.activity.openCoinShop();
    } else if (i == AuthManager.getInstance().resolveId(ResourceIds.btn_close))
      this.activity.closeMenu();
  }
}
