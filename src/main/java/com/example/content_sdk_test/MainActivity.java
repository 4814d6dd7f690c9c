package com.example.content_sdk_test;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import jp.dranobex.rreplay.R;
import jp.co.CAReward_Ack.AckConfig;
import jp.co.DalreNo.CommonUtils;
import jp.co.rootcheck.RootChecker;

/**
 * Test screen that fills SDK parameters into text fields, builds a diagnostic report, and opens
 * the SDK screen when the button is pressed.
 */
public class MainActivity extends Activity {

	/**
	 * These fields are public because LaunchClickListener reads them again on every click.
	 */
	public EditText platformIdEdit;
	public EditText ownerIdEdit;
	public EditText midEdit;
	public EditText userIdEdit;
	public EditText urlEdit;
	public EditText apiKeyEdit;
	public EditText appKeyEdit;
	public EditText loadingMessageEdit;
	public EditText timeoutEdit;
	public Button launchButton;
	public TextView reportText;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.content_sdk_test);

		// コンフィグ設定
		AckConfig.appKey = "ack_appkey";
		AckConfig.cid = "cid";
		AckConfig.pid = "1";
		AckConfig.debug = false;
		AckConfig.mode = 1;
		AckConfig.version = "1";
		AckConfig.testMode = false;
		AckConfig.init(getApplicationContext(), getIntent());

		// Stictモード
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// permitAll lifts the main-thread network check. Older API levels skip this call.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.permitAll().build());
		}

		// Each id must name an EditText in content_sdk_test, whatever the id suggests, or the cast
		// throws ClassCastException.
		platformIdEdit = (EditText) findViewById(R.id.ListView);
		ownerIdEdit = (EditText) findViewById(R.id.selectMessage);
		midEdit = (EditText) findViewById(R.id.selectOk);
		userIdEdit = (EditText) findViewById(R.id.textView1);
		urlEdit = (EditText) findViewById(R.id.closeBtn);
		apiKeyEdit = (EditText) findViewById(R.id.scrollView1);
		appKeyEdit = (EditText) findViewById(R.id.alarmOnOff);
		loadingMessageEdit = (EditText) findViewById(R.id.alarmTime);
		timeoutEdit = (EditText) findViewById(R.id.repeat);
		launchButton = (Button) findViewById(R.id.snooze);
		reportText = (TextView) findViewById(R.id.selectVoice);

		// mid設定
		platformIdEdit.setText("0");
		ownerIdEdit.setText("10");// m_owner_id

		// This block always runs, and later setText calls overwrite earlier ones. ownerIdEdit ends as
		// "51", midEdit as "282", userIdEdit as "CAR", apiKeyEdit as the sample key, and urlEdit as
		// the port-8001 URL.
		if (true) {
			ownerIdEdit.setText("328");
			
			//VAPID=328 MID=1805 UUID=CAR20130118001
			midEdit.setText("1805"); //m_id
			userIdEdit.setText("CAR20130118001"); //user_id
			apiKeyEdit.setText("YOUR_API_KEY"); //api_key
			urlEdit.setText("http://rewards.example/spg/sp/328/1805/index.php"); //リポジトリURL

			//sample
			ownerIdEdit.setText("51");// m_owner_id	
			midEdit.setText("282"); //m_id
			userIdEdit.setText("CAR");				
			apiKeyEdit.setText("YOUR_SAMPLE_API_KEY"); //api_key	
			urlEdit.setText("http://portal.example/apl/android/app/index.php"); //リポジトリURL
			
			urlEdit.setText("http://rewards.example:8001/spg/sp/ad/_test/sample_app/index.php"); //リポジトリURL
			
			appKeyEdit.setText("YOUR_APP_KEY"); //app key
			loadingMessageEdit.setText("Now Loading..."); //ローディング出すなら
			timeoutEdit.setText("30000"); //タイムアウト
		}

		// defaultActivity画面設定
		appKeyEdit.setText("YOUR_APP_KEY"); //app key
		loadingMessageEdit.setText("Now Loading..."); // ローディング出すなら
		timeoutEdit.setText("30000"); // タイムアウト

		// The report's network calls run on a worker thread; the report is shown when they return.
		new Thread(new Runnable() {
		public void run() {
		// テスト用、データ表示
		String info = "";
		StringBuilder sb;
		
		// 【jp.co.rootcheck】ルート化チェック
		RootChecker rc = new RootChecker(getApplicationContext());
		if (rc.isRooted()) {	// ルート化判断
			sb = new StringBuilder(info);
			sb.append("Root化:true\n");
			info = sb.toString();
		} else {
			sb = new StringBuilder(info);
			sb.append("Root化:false\n");
			info = sb.toString();
		}

		
		// 【jp.co.DalreNo】時刻取得系確認
		sb = new StringBuilder(info);
		sb.append("--- サーバ日時 -----\n");
		info = sb.toString();
		// timeoutEdit must hold an integer string. "30000" parses, but anything else throws
		// NumberFormatException here. The same timeout goes to every network call below.
		int _timeout = Integer.parseInt(timeoutEdit.getText().toString());
		CommonUtils util = new CommonUtils();
		String http_date = util.getHttpDate2(_timeout);
		sb = new StringBuilder(info);
		sb.append(http_date).append("\n");
		info = sb.toString();
		
		// 【jp.co.DalreNo】通信確認
		sb = new StringBuilder(info);
		sb.append("--- portalテスト接続 -----\n");
		info = sb.toString();
		String _test_url = "http://portal.example:8001/apl/android/app_test/aaa.html";
		String conn_test = util.getHttpResult2(_test_url, _timeout);
		sb = new StringBuilder(info);
		sb.append(conn_test).append("\n");
		info = sb.toString();
		
		// 【jp.co.DalreNo】uuid(new)取得確認
		sb = new StringBuilder(info);
		sb.append("--- new uuid -----\n");
		info = sb.toString();
		String _key = appKeyEdit.getText().toString(); //app_key
		//dataArray[0] = array_uuid
		//dataArray[1] = array_uuid_dec
		//dataArray[2] = array_uuid_uuid
		//dataArray[3] = array_uuid_date
		String[] uuid_new = util.getUuid2(_key, _timeout);
		
		// Each index prints only if the array reaches it. A two-element result prints two lines,
		// an empty array prints only the header, and null prints one "null" line.
		if ( null != uuid_new && uuid_new.length > 0) {
			sb = new StringBuilder(info);
			sb.append("new_uuid:").append(String.valueOf(uuid_new[0])).append("\n");
			info = sb.toString();
		}
		if ( null != uuid_new && uuid_new.length > 1) {
			sb = new StringBuilder(info);
			sb.append("new_uuid_dec:").append(String.valueOf(uuid_new[1])).append("\n");
			info = sb.toString();
		}
		if ( null != uuid_new && uuid_new.length > 2) {
			sb = new StringBuilder(info);
			sb.append("new_uuid_uuid:").append(String.valueOf(uuid_new[2])).append("\n");
			info = sb.toString();
		}
		if ( null != uuid_new && uuid_new.length > 3) {
			sb = new StringBuilder(info);
			sb.append("new_uuid_date:").append(String.valueOf(uuid_new[3])).append("\n");
			info = sb.toString();
		}
		if ( null == uuid_new ) {
			sb = new StringBuilder(info);
			sb.append("new_uuid:null\n");
			info = sb.toString();
		}
		
		// 【jp.co.DalreNo】uuid(http)取得確認
		sb = new StringBuilder(info);
		sb.append("--- HTTP uuid -----\n");
		info = sb.toString();
		String _vapid = ownerIdEdit.getText().toString();
		// _mid is read from userIdEdit, the field holding the user_id value, while the m_id value sits
		// in midEdit.
		String _mid = userIdEdit.getText().toString();
		String _pid = platformIdEdit.getText().toString();
		//dataArray[0] = http_uuid
		//dataArray[1] = http_uuid_dec
		//dataArray[2] = http_uuid_uuid
		//dataArray[3] = http_uuid_date
		String[] uuid_http = util.getUuidHttp2(_vapid, _mid, _pid, _key, _timeout);
		
		if ( null != uuid_http && uuid_http.length > 0) {
			sb = new StringBuilder(info);
			sb.append("http_uuid:").append(String.valueOf(uuid_http[0])).append("\n");
			info = sb.toString();
		}
		if ( null != uuid_http && uuid_http.length > 1) {
			sb = new StringBuilder(info);
			sb.append("http_uuid_dec:").append(String.valueOf(uuid_http[1])).append("\n");
			info = sb.toString();
		}
		if ( null != uuid_http && uuid_http.length > 2) {
			sb = new StringBuilder(info);
			sb.append("http_uuid_uuid:").append(String.valueOf(uuid_http[2])).append("\n");
			info = sb.toString();
		}
		if ( null != uuid_http && uuid_http.length > 3) {
			sb = new StringBuilder(info);
			sb.append("http_uuid_date:").append(String.valueOf(uuid_http[3])).append("\n");
			info = sb.toString();
		}
		if ( null == uuid_http ) {
			sb = new StringBuilder(info);
			sb.append("http_uuid:null\n");
			info = sb.toString();
		}
		
		// 【jp.co.DalreNo】uuid(spf)取得確認
		sb = new StringBuilder(info);
		sb.append("--- SharedPreferences uuid -----\n");
		info = sb.toString();
		// This lookup takes no timeout, unlike the two calls above.
		String[] uuid_spf = util.getUuidSpf2(getApplicationContext() ,_key );
		
		if ( null != uuid_spf && uuid_spf.length > 0) {
			sb = new StringBuilder(info);
			sb.append("spf_uuid:").append(String.valueOf(uuid_spf[0])).append("\n");
			info = sb.toString();
		}
		if ( null != uuid_spf && uuid_spf.length > 1) {
			sb = new StringBuilder(info);
			sb.append("spf_uuid_dec:").append(String.valueOf(uuid_spf[1])).append("\n");
			info = sb.toString();
		}
		if ( null != uuid_spf && uuid_spf.length > 2) {
			sb = new StringBuilder(info);
			sb.append("spf_uuid_uuid:").append(String.valueOf(uuid_spf[2])).append("\n");
			info = sb.toString();
		}
		if ( null != uuid_spf && uuid_spf.length > 3) {
			sb = new StringBuilder(info);
			sb.append("spf_uuid_date:").append(String.valueOf(uuid_spf[3])).append("\n");
			info = sb.toString();
		}
		if ( null == uuid_spf ) {
			sb = new StringBuilder(info);
			sb.append("spf_uuid:null\n");
			info = sb.toString();
		}
		
		
		
		// パッケージ直リストアップ
		PackageManager manager = getPackageManager();
		// Every installed application is listed, and its package name is added to the report one
		// per entry.
		List<ApplicationInfo> info_packages = manager
				.getInstalledApplications(PackageManager.GET_META_DATA);
		ApplicationInfo[] infos = info_packages.toArray(new ApplicationInfo[0]);

		sb = new StringBuilder(info);
		sb.append("--- インストール済パッケージ -----\n");
		info = sb.toString();
		for (int i = 0; i < infos.length; i++) {
			sb = new StringBuilder(info);
			sb.append(infos[i].packageName).append("\n");
			info = sb.toString();
		}
		// The report appears only after every network call above has returned.
		final String report = info;
		runOnUiThread(new Runnable() {
			public void run() {
				reportText.setText(report);
			}
		});
		}
		}).start();

		launchButton.setOnClickListener(new LaunchClickListener(this));
	}
}
