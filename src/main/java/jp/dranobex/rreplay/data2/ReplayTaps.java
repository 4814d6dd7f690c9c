/*
 * Parses replay tap JSON. "Area" becomes a rectangle-to-place map and "Result" is skipped. Every
 * other key is a tap whose GirlTap object is flattened into a string map and grouped by place.
 * pickTap then chooses one tap of a place at random, weighted by rate, and voices collects the
 * taps' voice files.
 */
package jp.dranobex.rreplay.data2;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.dranobex.rreplay.LayoutRects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReplayTaps implements LayoutRects {
	/**
	 * Each rectangle is built from sx, sy, dx and dy as left, top, right and bottom, and maps to
	 * its place name. The map stays null when the JSON has no "Area" key.
	 */
	private HashMap areas;
	/**
	 * Only places that received at least one tap become keys; pickTap returns null for the others.
	 */
	private HashMap tapsByPlace = new HashMap();
	public VoiceList voices = new VoiceList("");

	public ReplayTaps(JSONObject json) {

		// リプレイタップをパースする
		JSONArray jsonarray = json.names();
		List headTaps = new ArrayList();
		List handTaps = new ArrayList();
		List bodyTaps = new ArrayList();
		List etcTaps = new ArrayList();
		for (int j = 0; j < jsonarray.length(); j++) {
			try {
				String key = jsonarray.getString(j);

				// Result は飛ばす
				if (key.equals("Result") == false) {

					if (key.equals("Area") == true) {
						areas = parseAreas(json.getJSONArray("Area"));

					} else {

						JSONObject jsontap = json.getJSONObject(key);
						JSONObject girlTap = jsontap.getJSONObject("GirlTap");

						// 女の子の音声を取得する
						JSONObject file_voice = girlTap.getJSONObject("file_voice");

						// キーを取得
						JSONArray array = girlTap.names();
						String place = girlTap.getString("place");

						// The voice is added before the rate check, so taps with rate "0" still
						// contribute their voice file.
						if (file_voice.getString("date").length() > 0) {
							// タイプ、ファイル名、ファイル日付
							this.voices.add(file_voice.getString("type"), file_voice.getString("file"), file_voice.getString("date"), "");
						}

						// textを多次元配列→ハッシュマップにする
						HashMap map = new HashMap();

						// rateが0のものは飛ばす
						if (!(girlTap.getString("rate").equals("0"))) {
							for (int i = 0; i < array.length(); i++) {
								String value = array.getString(i);
								// The nested file_voice object is replaced by a plain "file" entry
								// holding only its file name; every other key is copied as a
								// string.
								if (value.equals("file_voice") == true) {
									// voiceのところはファイル名だけ入れる
									String file = girlTap.getJSONObject("file_voice").getString("file");
									map.put("file", new String(file));
								} else {
									map.put(value, new String(girlTap.getString(value)));
								}
							}

							// HEADの場合
							if (place.equals("HEAD") == true) {
								// Places other than HEAD, HAND, BODY and ETC are dropped.
								headTaps.add(map);
							} else if (place.equals("HAND") == true) {
								handTaps.add(map);
							} else if (place.equals("BODY") == true) {
								bodyTaps.add(map);
							} else if (place.equals("ETC") == true) {
								etcTaps.add(map);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (headTaps.size() > 0) {
			tapsByPlace.put("HEAD", headTaps);
		}
		if (handTaps.size() > 0) {
			tapsByPlace.put("HAND", handTaps);
		}
		if (bodyTaps.size() > 0) {
			tapsByPlace.put("BODY", bodyTaps);
		}
		if (etcTaps.size() > 0) {
			tapsByPlace.put("ETC", etcTaps);
		}
	}

	private static HashMap parseAreas(JSONArray array) {
		HashMap areas = new HashMap();
		for (int i = 0; i < array.length(); i++) {
			try {
				int sx = array.getJSONObject(i).getInt("sx");
				int sy = array.getJSONObject(i).getInt("sy");
				int dx = array.getJSONObject(i).getInt("dx");
				int dy = array.getJSONObject(i).getInt("dy");
				String place = array.getJSONObject(i).getString("place");

				// 書き込み
				areas.put(new RectF(sx, sy, dx, dy), place);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return areas;
	}

	public final HashMap getAreas() {
		return this.areas;
	}

	/**
	 * Returns null when the place has no taps. Each rate must be an integer string, or
	 * Integer.parseInt throws.
	 */
	public final HashMap pickTap(String place) {
		// placeのタップからrateの重みでランダムに選ぶ

		int leak = (int) (Math.random() * 100);
		// leak is 0..99, and the rates add up until their sum passes it. With rates 30 and 70,
		// leak 0..29 picks the first tap and 30..99 the second.
		int rate = 0;

		List list = (List) (tapsByPlace.get(place));
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				rate += Integer.parseInt((String) (((HashMap) (list.get(i))).get("rate")));
				if (rate > leak) {
					return (HashMap) (list.get(i));
				}
			}
			// Reached when the rates sum to no more than leak, for example 20 and 30 against leak
			// 80. The last tap is returned.
			return (HashMap) (list.get(list.size() - 1));
		}
		return null;
	}
}
