/*
 * Routes in-app URLs to page controllers that build HTML, and wraps the app's SQLite database with
 * raw SQL, transaction and Cursor helpers. render asks SchemaLoader to parse the routing string,
 * picks a controller from its "/controller" value, and turns a "Location" exception into a
 * redirect string or a fallback page. The constructor sets the static activity, so readAsset works
 * only after a DbHelper has been built. Cursors travel as plain Objects and are cast back by the
 * static helpers.
 */
package jp.dranobex.rreplay.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import jp.dranobex.rreplay.MainActivity;

public final class DbHelper extends SQLiteOpenHelper {
	public int transactionCount = 0;

	public String webRootUrl = "file:///android_asset/OBB/WEBROOT";

	public String bgUrl = "file:///android_asset/OBB/BG";

	private SchemaLoader dataAccess;

	/**
	 * Static and shared by every instance; each new DbHelper replaces it.
	 */
	private static MainActivity activity;

	private static String viewPrefix = "VIEW";

	private static String sqlPrefix = "SQL";

	// コンストラクタ

	public DbHelper(MainActivity _activity) {
		super(_activity, "renai.db", null, 1);
		DbHelper.activity = activity = _activity;
		// Built after super() so the loader gets a fully set-up helper.
		dataAccess = new SchemaLoader(this);

	}

	// activityからassets内のファイルを読み込む

	public static String readAsset(String name, String type) {
		// Type picks the asset name: name "index" with type "sql" opens "SQLindex", with "ctp"
		// opens "VIEWindex", and any other type opens "index" unchanged.
		if (type.equals("ctp")) {
			name = viewPrefix + name;
		}
		if (type.equals("sql")) {
			name = sqlPrefix + name;
		}
		StringBuilder sb = new StringBuilder();
		try (InputStream istream = activity.getAssets().open(name);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						istream))) {
			String data;
			while ((data = reader.readLine()) != null) {
				// Blank lines are dropped and every kept line ends in "\n"; an IOException logs
				// and returns whatever was read, which is empty if open failed.
				if (!data.equals("")) {

					sb.append(data).append("\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * No schema is built or migrated in these hooks.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onOpen(SQLiteDatabase db) {

	}

	// 汎用

	public final String render(String routing) {
		String result = "";
		// The loop runs at most once: every path below ends in break. A "Location" exception is
		// the redirect signal, and status 302 or 303 returns the location itself as the page.
		loop: while (routing.length() > 0) {
			String controllerName = dataAccess.parseUrl(routing).getString(
					"/controller");
			AppController controller = null;
			// An unmatched name leaves controller null, which falls through to the empty result
			// and the NO RESULT page.
			if (controllerName.equals("albums"))
				controller = new GalleryController(this, routing);
			if (controllerName.equals("gacha_premiums"))
				controller = new GachaPage(this, routing);
			if (controllerName.equals("girls"))
				controller = new GirlPage(this, routing);
			if (controllerName.equals("helps"))
				controller = new HelpPage(this, routing);
			if (controllerName.equals("items"))
				controller = new ShopPage(this, routing);
			if (controllerName.equals("news"))
				controller = new NewsPage(this, routing);
			if (controllerName.equals("pages"))
				controller = new BlankPage(this, routing);
			if (controllerName.equals("tutorials"))
				controller = new TutorialPage(this, routing);
			if (controllerName.equals("users"))
				controller = new ActionHandler(this, routing);

			if (controller != null) {
				// These platform flags are set before handleRequest on every request.
				controller.putParam("IS_ANDROID","1");
				controller.putParam("IS_IOS","0");
				controller.putParam("IS_APPLY", "");
				try {
					result = controller.handleRequest();
					break loop;
				} catch (Exception e) {
					String mes = e.getMessage();
					if (mes != null && mes.equals("Location")) {
						if (controller.statusCode == 303 || controller.statusCode == 302) {
							result = controller.location;
							// redirect() leaves the location without the "Location:" prefix.
							if (!result.startsWith("Location:"))
								result = "Location:" + result;
							break loop;
						}
						// Any other status replaces routing and then falls through to the empty
						// result below, so the fallback page shows the new location.
						routing = controller.location;
					} else {
						e.printStackTrace();
						result = "";
						break loop;
					}
				}

			}
			// Reached when no controller matched, or after a Location exception whose status was
			// neither 302 nor 303.
			result = "";
			break loop;
		}
		// The fallback page echoes routing, which may already hold controller.location.
		if (result.length() == 0)
			result = "<html><span style='font-size:2.0em;'>NO RESULT:"
					+ routing + "</span></html>";
		return result;
	}

	// 雑多

	public final SchemaLoader getDataAccess() {
		return this.dataAccess;
	}

	public final void clearRoutines() {

		// createTable on "routins" runs only when the routine table has a non-blank row for
		// girl_id 'RR06'.
		JsonObject jo = dataAccess.getRoutineTable().findOne(
				"girl_id='RR06'");
		if (!SchemaLoader.isBlank(jo)) {
			dataAccess.createTable("routins");
		}

	}

	public final void importSaveData(String json) {

		ItemRepository saveDataManager = new ItemRepository(this);
		saveDataManager.importSaveData(json);

	}

	public final Object executeSql(String sql) {
		log(sql);
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = null;
		// The keyword test is a case-sensitive substring match anywhere in the SQL, so a lowercase
		// "update" goes to rawQuery.
		boolean mod = false;
		if (sql.indexOf("UPDATE") >= 0)
			mod = true;
		if (sql.indexOf("INSERT") >= 0)
			mod = true;
		if (sql.indexOf("DELETE") >= 0)
			mod = true;
		if (sql.indexOf("DROP") >= 0)
			mod = true;
		if (sql.indexOf("CREATE") >= 0)
			mod = true;

		try {
			if (mod) {
				db.execSQL(sql);
			} else {
				c = db.rawQuery(sql, null);
			}

		} catch (Exception e) {

			log("SQL Error " + sql);

		}

		// Null after execSQL or an error; otherwise the caller gets an open cursor and must close
		// it.
		return c;
	}

	/**
	 * Always runs execSQL and returns nothing, so errors appear only in the log.
	 */
	public final void executeQuietly(String sql) {
		log(sql);

			try {

				SQLiteDatabase db = this.getWritableDatabase();
				db.execSQL(sql);

			} catch (Exception e) {

				log("SQL Error " + sql);

			}

	}

	public final void log(Object text) {
		String str = "";
		// Values that are neither String nor JsonObject are logged as an empty string.
		if (text instanceof String) {
			str = (String) text;
		} else if (text instanceof JsonObject) {
			str = ((JsonObject) text).toString();
		}
		final String TAG = this.getClass().getName();
		Log.v(TAG, str);

	}

	public static String urlEncode(final String url) {
		// The one-argument form uses the platform default charset, while urlDecode uses UTF-8.
		return URLEncoder.encode(url);
	}

	public static String urlDecode(final String url) {
		String result = url;
		try {
			// If decoding throws, the input comes back unchanged.
			result = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	// DB絡み

	public final void beginTransaction() {

		// Pair each call with commitTransaction; no rollback path is offered here.
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

	}

	/**
	 * Must follow beginTransaction.
	 */
	public final void commitTransaction() {

		SQLiteDatabase db = this.getWritableDatabase();
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public final void incrementTransactionCount(int num) {

		transactionCount += num;

	}

	/**
	 * Reads only the row the cursor is on, so call moveToFirst or moveToNext first. A null
	 * cursor gives an empty object, or empty columns and values lists.
	 */
	public static JsonObject cursorToJsonObject(Object co, boolean isHash) {
		// isHashがtrueの時はcolumns,valuesを返す
		JsonObject jo = new JsonObject();
		// A non-Cursor argument throws ClassCastException here.
		Cursor c = (Cursor) co;
		JsonObject jcols = null;
		JsonObject jvalues = null;
		if (isHash) {
			jcols = new JsonObject();
			jvalues = new JsonObject();
			jo.setValue("columns", jcols);
			jo.setValue("values", jvalues);
		}
		if (c != null) {
			int cnum = c.getColumnCount();
			for (int i = 0; i < cnum; i++) {
				String key = c.getColumnName(i);
				String t = c.getString(i);
				// For a row id=1, name=a: isHash false gives {id:"1", name:"a"}; true gives
				// columns [id, name] and values ["1", "a"], keeping column order.
				if (isHash) {
					jcols.append(key);
					jvalues.append(t);
				} else
					jo.setValue(key, t);
			}
		}
		return jo;
	}

	public static boolean moveToFirst(Object co) {

		Cursor c = (Cursor) co;
		boolean result = false;
		// A null cursor gives false, so a moveToFirst/moveToNext loop over it ends at once.
		if (c == null)
			return result;
		result = c.moveToFirst();
		return result;
	}

	public static boolean moveToNext(Object co) {

		Cursor c = (Cursor) co;
		boolean result = false;
		if (c == null)
			return result;
		result = c.moveToNext();
		return result;
	}

}
