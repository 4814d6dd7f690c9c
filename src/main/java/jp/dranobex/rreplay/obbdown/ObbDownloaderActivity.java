package jp.dranobex.rreplay.obbdown;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.ExpansionDownloader;

import jp.dranobex.rreplay.R;

/**
 * Started by MainActivity when no expansion file is found. It asks the downloader for the file;
 * when the download can't be had, it says so and finishes, and the game goes on with the files
 * bundled in its assets.
 */
public class ObbDownloaderActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ExpansionDownloader.startDownload(this)) {
			Toast.makeText(this, R.string.obb_download_unavailable, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
