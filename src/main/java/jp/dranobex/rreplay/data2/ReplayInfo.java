/*
 * Reads the "Script" object of a replay JSON into name-value pairs and the "Title" object into a
 * map. Each section is parsed in its own try, so a failure in one leaves the other intact.
 */
package jp.dranobex.rreplay.data2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReplayInfo {
	private List scriptParams = new ArrayList();
	/**
	 * Stays null when the "Title" object is missing or the read fails before the map is created;
	 * getTitles then returns null.
	 */
	private HashMap titles;

	public ReplayInfo(JSONObject json) {
		try {
			// Scriptのところにjump_urlとかがある
			JSONObject param = json.getJSONObject("Script");

			// jump_url script_name など
			JSONArray names = param.names();

			// 初期化
			this.scriptParams = new ArrayList(names.length());

			for (int i = 0; i < names.length(); i++) {
				this.scriptParams.add(new BasicNameValuePair(names.getString(i), param.getString(names.getString(i))));
			}
		} catch (JSONException e) {
			// A missing or malformed section leaves the pairs empty, and the getters return "".
			// Pairs read before a failure are kept.
			e.printStackTrace();
		}

		try {
			JSONObject titles = json.getJSONObject("Title");

			JSONArray names = titles.names();

			this.titles = new HashMap(names.length());

			for (int i = 0; i < names.length(); i++) {
				this.titles.put(names.getString(i), titles.getString(names.getString(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Linear search for the first pair named "script_name"; getJumpUrl does the same for
	 * "jump_url".
	 */
	public final String getScriptName() {
		for (int i = 0; i < this.scriptParams.size(); i++) {
			if (((NameValuePair) this.scriptParams.get(i)).getName().equals("script_name") == true) {
				return ((NameValuePair) this.scriptParams.get(i)).getValue();
			}
		}

		return "";
	}

	public final String getJumpUrl() {
		for (int i = 0; i < this.scriptParams.size(); i++) {
			if (((NameValuePair) this.scriptParams.get(i)).getName().equals("jump_url") == true) {
				return ((NameValuePair) this.scriptParams.get(i)).getValue();
			}
		}

		return "";
	}

	/**
	 * Returns the map itself, so changes the caller makes are seen by this object.
	 */
	public final HashMap getTitles() {
		return this.titles;
	}
}
