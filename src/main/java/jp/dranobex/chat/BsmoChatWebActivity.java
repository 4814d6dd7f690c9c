/*
 * Presets the superclass's currentUrl to the dashboard address before its onCreate runs, and
 * restores that address on resume if it has become null.
 */
package jp.dranobex.chat;

import android.os.Bundle;

import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;

/***
 * 
 * 初期表示URLとしてマイページを設定する WebActivity
 */
public class BsmoChatWebActivity extends BsmoLoginActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		this.currentUrl = "https://www.portal.example/m/dashboard/?to=mypage";
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();

		if (this.currentUrl == null) {
			this.currentUrl = "https://www.portal.example/m/dashboard/?to=mypage";
		}
	}
}
