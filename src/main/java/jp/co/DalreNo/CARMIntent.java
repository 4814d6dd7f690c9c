/*
 * Builds a vertical layout, optionally with a close button configured from intent extras, then
 * shows a progress dialog and starts a RecommendTask. The task receives the intent, this activity,
 * the layout, a new CARMWebView and the dialog.
 */
package jp.co.DalreNo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 商材一覧(オファーウォール)を表示するActivityです。
 * 商材一覧の取得中はプログレスを表示し、取得後にWebViewで一覧を表示します。
 */
public class CARMIntent extends Activity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      final Intent intent = getIntent();
      final LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);

      // 常駐終了ボタン
      if (intent.getBooleanExtra("show_button", false)) {
          final Button button = new Button(this);
          // A missing button_string leaves the button without text, and bk_color defaults to gray.
          button.setText(intent.getStringExtra("button_string"));
          button.setBackgroundColor(intent.getIntExtra("bk_color", Color.GRAY));
          final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.WRAP_CONTENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);
          // button_gravity sets where the button sits within the vertical layout; by default that
          // is on the right.
          params.gravity = intent.getIntExtra("button_gravity", Gravity.RIGHT);
          button.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View view) {
                  // The button only finishes this activity.
                  finish();
              }
          });
          layout.addView(button, params);
      }
      setContentView(layout);

      // 商材一覧の取得中のプログレス
      final ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(intent.getStringExtra("loading_msg"));
      // The dialog is handed to RecommendTask, and nothing in this class dismisses it.
      progressDialog.show();

      new RecommendTask(intent, this, layout, new CARMWebView(this),
              progressDialog).execute();
  }
}
