/*
 * Builds an Intent for CARMIntent from the text in MainActivity's EditText fields and starts it on
 * each click. Fields are read at click time, so user edits replace onCreate's defaults; timeout
 * travels as a string.
 */
package com.example.content_sdk_test;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import jp.co.DalreNo.CARMIntent;

final class LaunchClickListener implements View.OnClickListener {

	/**
	 * Supplies both the Intent's Context and the EditText fields; onCreate assigns those fields
	 * before registering this listener, so they are set by any click.
	 */
	final MainActivity activity;

	LaunchClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// Intentのインスタンス生成
		// ★ 必ず変更要 ★
		Intent intent = new Intent(activity, CARMIntent.class);

		// intentで渡すmid/m_owner_idを設定
		// ★ 必ず変更要 ★
		intent.putExtra("m_id", activity.midEdit.getText().toString());
		
		
		intent.putExtra("m_owner_id", activity.ownerIdEdit.getText().toString());
		intent.putExtra("user_id", activity.userIdEdit.getText().toString());

		// ★ 必ず変更要 ★
		intent.putExtra("platform_id", activity.platformIdEdit.getText().toString());
		intent.putExtra("url", activity.urlEdit.getText().toString()); // デフォのURL
		intent.putExtra("api_key", activity.apiKeyEdit.getText().toString()); // デフォのAPI_KEY
		intent.putExtra("app_key", activity.appKeyEdit.getText().toString()); // デフォのAPP_KEY
		intent.putExtra("loading_msg", activity.loadingMessageEdit.getText().toString());
		// ローディング画面
		intent.putExtra("timeout", activity.timeoutEdit.getText().toString());
		// This and the button extras below are fixed values, not read from any field.
		intent.putExtra("show_button", true); // 常駐終了ボタン

		// ボタン文字列
		intent.putExtra("button_string", "もどるボタン");
		// ボタン背景色
		intent.putExtra("bk_color", Color.BLUE);
		// ボタン位置
		intent.putExtra("button_gravity", Gravity.RIGHT);

		// 画面遷移
		activity.startActivity(intent);
	}
}
