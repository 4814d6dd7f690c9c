/*
 * Holds voice entries, each a list of four name-value pairs in the order type, file, date and url.
 * The getters read the pairs by position, so that order must not change. The constructor fills the
 * list from a JSON array string, and ReplayTaps adds entries directly.
 */
package jp.dranobex.rreplay.data2;

import java.util.ArrayList;
import java.util.List;

import jp.dranobex.rreplay.LayoutRects;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceList implements LayoutRects {
	private List entries;

	/**
	 * An empty string gives an empty list. Items whose file is exactly ".mp3" are skipped, and an
	 * item that fails to parse is skipped without stopping the rest. Entries built here always get
	 * url "".
	 */
	public VoiceList(String str) {

		// 空の場合は空のリスト
		if (str.length() == 0) {
			entries = new ArrayList();
		} else {
			// 配列に変換する
			try {
				JSONArray json = new JSONArray(str);

				// JSONArray根っこ
				entries = new ArrayList(json.length());
				for (int i = 0; i < json.length(); i++) {
					try {
						JSONObject item = json.getJSONObject(i);

						if (!(item.getString("file").equals(".mp3"))) {
							add(item.getString("type"), item.getString("file"), item.getString("date"), "");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (JSONException e) {
				// If the outer array does not parse, the list stays empty.
				entries = new ArrayList();
				e.printStackTrace();
			}
		}
	}

	public final int size() {
		if (entries == null) {
			return 0;
		}
		return entries.size();
	}

	/**
	 * Indices 0, 1 and 3 hold type, file and url; a position outside 0..size()-1 throws.
	 */
	public final String getType(int position) {
		return ((NameValuePair) ((List) entries.get(position)).get(0)).getValue();
	}

	public final void add(String type, String file, String date, String url) {
		List value = new ArrayList(3);

		value.add(new BasicNameValuePair("type", type));
		value.add(new BasicNameValuePair("file", file));
		value.add(new BasicNameValuePair("date", date));
		value.add(new BasicNameValuePair("url", url));

		entries.add(value);
	}

	public final String getFile(int position) {
		return ((NameValuePair) ((List) entries.get(position)).get(1)).getValue();
	}

	public final String[] getFiles() {
		String[] file = new String[entries.size()];

		for (int i = 0; i < entries.size(); i++) {
			file[i] = ((NameValuePair) ((List) entries.get(i)).get(1)).getValue();
		}

		return file;
	}

	public final String getUrl(int position) {
		return ((NameValuePair) ((List) entries.get(position)).get(3)).getValue();
	}
}
