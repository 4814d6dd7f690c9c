/*
 * Connects the side-menu buttons to BsmoWebActivity actions. The constructor looks up twelve image
 * buttons in the given content view, resolving each id through AuthManager.resolveId. It registers
 * this popup as the click listener for all of them. onClick then maps the clicked view's id back
 * to one activity method, and the close button calls closeMenu. The activity reference is the only
 * state and is kept for the popup's whole life.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.tallerex.dranobex.sdk.android.LayoutIds;
import com.tallerex.dranobex.sdk.android.ResourceIds;
import com.tallerex.dranobex.sdk.android.core.AuthManager;

public final class MenuPopupWindow
        extends PopupWindow
        implements View.OnClickListener
{
  /**
   * This is the target of every menu action and is set once, in the constructor.
   */
  private BsmoWebActivity activity;

  public MenuPopupWindow(View contentView, BsmoWebActivity activity)
  {
    // The caller's view becomes the popup content, and the buttons below are looked up inside it,
    // so it must contain all twelve button ids.
    super(contentView);
    this.activity = activity;

    // The literal is the standard name of the layout inflater system service.
    LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService("layout_inflater");

    // The side-menu layout is inflated without a parent, so it has no layout params until they are
    // set on the next line.
    View menuView = inflater.inflate(AuthManager.getInstance().resolveId(LayoutIds.bsmo_layout_sidemenu), null);

    menuView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // findViewById returns null for an id that is not in contentView, and the setOnClickListener
    // call below would then throw NullPointerException. The layout must therefore define every one
    // of these ids.
    ImageButton myPageButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_myPage));
    ImageButton timelineButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_timeline));
    ImageButton gachaButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_gacha));
    ImageButton storeButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_store));
    ImageButton friendsButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_friends));
    ImageButton peepButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_peep));
    ImageButton followButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_follow));
    ImageButton chatButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_chat));
    ImageButton myAccountButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_myAccount));
    ImageButton avatarButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_avatar));
    ImageButton coinShopButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_coinShop));
    ImageButton closeButton = (ImageButton)contentView.findViewById(AuthManager.getInstance().resolveId(ResourceIds.btn_close));

    // All twelve buttons share this one listener, and onClick tells them apart only by view id.
    myPageButton.setOnClickListener(this);
    timelineButton.setOnClickListener(this);
    gachaButton.setOnClickListener(this);
    storeButton.setOnClickListener(this);
    friendsButton.setOnClickListener(this);
    peepButton.setOnClickListener(this);
    followButton.setOnClickListener(this);
    chatButton.setOnClickListener(this);
    myAccountButton.setOnClickListener(this);
    avatarButton.setOnClickListener(this);
    coinShopButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);
  }

  /**
   * Ids are resolved again through AuthManager on every click and compared in order. A view id
   * that matches none of them is ignored. The my-page button calls openApps rather than a
   * dedicated opener.
   */
  @Override
  public final void onClick(View view)
  {
    // Example: a tap on the chat button fails the first seven comparisons and calls openChat on
    // the eighth.
    int i = view.getId();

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
