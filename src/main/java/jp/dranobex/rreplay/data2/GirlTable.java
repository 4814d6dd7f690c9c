/*
 * Turns a JSON object of entries into a map from serial to table name to field name to string
 * value, skipping the "Result" and "UserState" keys. indexOf and keyAt number the serials in
 * sorted string order, and the getters read the nested maps by serial.
 */
package jp.dranobex.rreplay.data2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GirlTable {
	/**
	 * An entry whose Girl table has no id containing "RR" is stored under "", so several such
	 * entries overwrite one another.
	 */
	private HashMap girls;
	private JSONObject json;

	public GirlTable(JSONObject json) {
		// resetあり
		if (this.girls != null) {
			this.girls = null;
		}

		this.json = json;

		// JSONをパースする
		this.girls = new HashMap(json.length());
		JSONArray array = json.names();
		for (int i = 0; i < array.length(); i++) {
			try {
				String id = array.getString(i);
				JSONObject girl = json.getJSONObject(id);
				
				// リザルトとユーザ状態のところは飛ばす
				if (id.equals("Result") != true && id.equals("UserState") != true && girl != null) {
					this.parseGirl(girl);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A table that throws JSONException is left out, but the rest of the entry is still stored
	 * under its serial. Every field value is read with getString.
	 */
	private void parseGirl(JSONObject girl) {
		// テーブル名ごとのテーブルを保持する
		HashMap girlValue = new HashMap(girl.length());

		// 女の子が所持するテーブル名
		JSONArray tables = girl.names();

		// 女の子のID(何回書いても良いように変数を初期化しておく)
		String serial = "";

		for (int i = 0; i < girl.length(); i++) {
			try {
				// 女の子が所持するテーブルを取得するためテーブル名を渡す
				JSONObject table = girl.getJSONObject(tables.getString(i));

				// スキーマ(フィールド名)
				JSONArray array = table.names();

				// テーブル
				HashMap tableValue = new HashMap();

				for (int j = 0; j < table.length(); j++) {

					// 女の子のIDを取得するため(GirlのIdところのRR0000)
					if (tables.getString(i).equals("Girl") && array.getString(j).equals("id") && table.getString(array.getString(j)).indexOf("RR") >= 0) {
						serial = table.getString(array.getString(j));
					}

					tableValue.put(array.getString(j), table.getString(array.getString(j)));
				}

				// テーブルごとに保存する
				girlValue.put(tables.getString(i), tableValue);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// 書き込み
		this.girls.put(serial, girlValue);
	}

	public final int size() {
		return this.girls.size();
	}

	/**
	 * Position of key among the sorted serials. An absent key also returns 0, the same as the
	 * first serial.
	 */
	public final int indexOf(String key) {
		int ret = 0;

		TreeSet set = new TreeSet(this.girls.keySet());
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			String id = (String) iterator.next();
			if (id.equals(key)) {
				return ret;
			}
			ret++;
		}

		return 0;
	}

	/**
	 * Reverse of indexOf; a position outside 0..size()-1 returns "". Each call sorts every key
	 * again.
	 */
	public final String keyAt(int position) {
		int ret = 0;

		TreeSet set = new TreeSet(this.girls.keySet());
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			String id = (String) iterator.next();
			if (ret == position) {
				return id;
			}
			ret++;
		}

		return "";
	}

	/**
	 * Returns "" when the serial, the table or the field is absent, so callers can't tell a
	 * missing field from an empty one.
	 */
	public final String getValue(String id, String table, String value) {
		// 女の子がいない場合
		HashMap girl = (HashMap) this.girls.get(id);
		if (girl == null) {
			return "";
		}

		// テーブルがない場合(キーがない場合)
		Map tbl = (Map) girl.get(table);
		if (tbl == null) {
			return "";
		}

		// 値がない場合
		String val = (String) tbl.get(value);
		if (val == null) {
			return "";
		}

		return val;
	}

	/**
	 * The serial must exist and have a UserGirl table, since neither lookup is checked for null.
	 */
	public final String getImage(String id) {
		// id=RR0000の女の子からUserGirlテーブル内のimageを返す
		return (String) ((HashMap) ((HashMap) this.girls.get(id)).get("UserGirl")).get("image");
	}

	public final JSONObject getJson() {
		return this.json;
	}

	public final String getCostumeId(String id) {
		String costume = "S1";

		// An empty id gives "S1" without a lookup; any other id must exist and have a UserGirl
		// table.
		if (id.length() > 0) {
			costume = (String) ((HashMap) ((HashMap) this.girls.get(id)).get("UserGirl")).get("costume_id");

		}

		return costume;
	}
}
