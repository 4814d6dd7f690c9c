/*
 * Starts HTTP requests through HttpRequestTask. The overload chosen decides whether the task
 * reports back through its jsonCallback or through its mapCallback together with a response key.
 */
package com.tallerex.dranobex.sdk.android.core;

import com.tallerex.dranobex.sdk.android.common.helper.HttpRequestTask;

import java.util.ArrayList;
import java.util.HashMap;

public final class ApiRequest {
	public ArrayList results = new ArrayList();
	ArrayList pending = new ArrayList();

	private static void execute(HttpRequestTask task, String path, HashMap params) {
		task.cancelled = false;
		// relative paths are resolved against the API host
		task.execute(path.indexOf("http://") != 0 && path.indexOf("https://") != 0?"https://api.platform.example/" + path:path, path, params);
	}

	public static void request(String path, HashMap params, ApiCallback callback) {
		HttpRequestTask task = new HttpRequestTask();
		task.jsonCallback = callback;
		execute(task, path, params);
	}

	/**
	 * responseKey may be null; the app_use request passes null to get map-style delivery without a
	 * key.
	 */
	public static void request(String path, HashMap params, String responseKey, ApiCallback callback) {
		HttpRequestTask task = new HttpRequestTask();
		task.mapCallback = callback;
		task.responseKey = responseKey;
		execute(task, path, params);
	}
}
