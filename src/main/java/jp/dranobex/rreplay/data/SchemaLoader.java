package jp.dranobex.rreplay.data;

import java.util.Set;

public final class SchemaLoader extends BaseController {
	/**
	 * forceReload rebuilds every table at construction; userOnly rebuilds only tables whose name
	 * contains 'user'.
	 */
	private boolean forceReload = false;
	private boolean userOnly = false;
	private JsonObject tableNames;
	private JsonObject tableSchemas;

	public SchemaLoader(DbHelper context) {
		super(context);
		tableNames = new JsonObject();
		tableNames.setValue("Alarm", "alarms");
		tableNames.setValue("Event", "events");
		tableNames.setValue("GirlCostume", "girl_costumes");
		tableNames.setValue("GirlTap", "girl_taps");
		tableNames.setValue("Girl", "girls");
		tableNames.setValue("Item", "items");
		tableNames.setValue("Routin", "routins");
		tableNames.setValue("UserAlbum", "user_albums");
		tableNames.setValue("UserGacha", "user_gachas");
		tableNames.setValue("UserGirl", "user_girls");
		tableNames.setValue("UserItem", "user_items");
		tableNames.setValue("UserOption", "user_options");
		tableNames.setValue("UserScript", "user_scripts");
		tableNames.setValue("UserState", "user_states");
		tableNames.setValue("User", "users");

		tableSchemas = new JsonObject();

		for (String modelName : (Set<String>) tableNames.keySet()) {
			String tableName = tableNames.getString(modelName);
			JsonObject columns = loadColumns(tableName);

			boolean reload = false;
			if (userOnly) {
				reload = tableName.indexOf("user") >= 0;
			}
			if (forceReload) {
				reload = true;
			}
			// An empty column list means the table is missing, since table_info returns no rows
			// for an unknown table.
			if (columns.size() == 0 || reload) {
				createTable(tableName);
				columns = loadColumns(tableName);
			}

			JsonObject columnInfoItem = new JsonObject();
			int count = columns.size();
			columnInfoItem.setValue("model_name", modelName);
			columnInfoItem.setValue("count", count);
			JsonObject info = new JsonObject();
			for (String columnName : (Set<String>) columns.keySet()) {
				JsonObject item = columns.getObject(columnName);
				// Re-keys the column rows by their 'name' field so callers of columnInfo can test
				// column names with containsKey.
				info.setValue(item.getString("name"), item);
			}
			columnInfoItem.setValue("info", info);
			tableSchemas.setValue(tableName, columnInfoItem);
		}
	}

	private JsonObject loadColumns(String tableName) {
		Object cursor = query("PRAGMA table_info('" + tableName + "');");
		JsonObject columns = new JsonObject();
		if (DbHelper.moveToFirst(cursor)) {
			do {
				JsonObject item = DbHelper.cursorToJsonObject(cursor, false);
				if (item == null) {
					break;
				}
				columns.append(item);
			}
			while (DbHelper.moveToNext(cursor));
		}
		return columns;
	}

	/**
	 * Assumes each row's columns come in model-list order and add up to the listed counts.
	 * Example: a 4-column UserItem joined to a 3-column Item sends columns 0–3 into the UserItem
	 * record and 4–6 into the Item record. Each row becomes one map from model name to record,
	 * appended in cursor order.
	 */
	public final JsonObject queryModels(String sql, JsonObject modelList) {
		Object cursor = query(sql);
		JsonObject result = new JsonObject();
		if (cursor != null && DbHelper.moveToFirst(cursor)) {
			do {
				JsonObject item = DbHelper.cursorToJsonObject(cursor, true);
				JsonObject cs = item.getObject("columns");
				JsonObject ds = item.getObject("values");
				int count = cs.size();
				int index = 0;
				String modelname = "";
				JsonObject record = null;
				int rest = 0;
				JsonObject columnItem = new JsonObject();
				// split the joined row into one record per model
				for (int i = 0; i < count; ++i) {
					if (rest == 0) {
						JsonObject columnInfo = modelList.getObject(Integer.toString(index));
						modelname = columnInfo.getString("model_name");
						// 'colums' is the key that summarize writes; the two must spell it the
						// same way.
						rest = columnInfo.getInt("colums");
						record = new JsonObject();
						++index;
					}
					record.setValue(cs.getStringByIndex(i), ds.getStringByIndex(i));
					--rest;
					if (rest == 0) {
						columnItem.setValue(modelname, record);
					}
				}
				result.append(columnItem);
			}
			while (DbHelper.moveToNext(cursor));
		}
		return result;
	}

	public final JsonObject summarize(JsonObject modelList) {
		JsonObject result = new JsonObject();
		for (String key : (Set<String>) modelList.keySet()) {
			String tableName = modelList.getString(key);
			JsonObject schema = tableSchemas.getObject(tableName);
			int count = schema.getInt("count");
			String modelName = schema.getString("model_name");
			JsonObject item = new JsonObject();
			item.setValue("model_name", modelName);
			item.setValue("colums", Integer.toString(count));
			result.append(item);
		}
		return result;
	}

	/**
	 * Drops the table, then runs each non-blank ';'-separated statement from the asset
	 * /<table>.sql inside one transaction; the drop itself runs before the transaction. A ';'
	 * inside a string literal in the script would split that statement.
	 */
	public final void createTable(String tableName) {
		String path = "/" + tableName + ".sql";
		String sql = DbHelper.readAsset(path, "sql");
		context.executeQuietly("DROP TABLE IF EXISTS " + tableName);
		context.beginTransaction();
		for (String qq : sql.split(";")) {
			qq = qq.trim();
			if (qq.length() > 0) {
				context.executeQuietly(qq);
			}
		}
		context.commitTransaction();
	}

	public final Object query(String sql) {
		return context.executeSql(sql);
	}

	public final int countRows(String sql) {
		Object cursor = context.executeSql(sql);
		int count = 0;
		if (DbHelper.moveToFirst(cursor)) {
			// Reads the 'count(*)' column of the first row; if there is no row, the count stays 0.
			count = DbHelper.cursorToJsonObject(cursor, false).getInt("count(*)");
		}
		return count;
	}

	public final String tableName(String modelName) {
		// Unknown names pass through unchanged, so callers may give either a model name or a table
		// name.
		return tableNames.containsKey(modelName) ? tableNames.getString(modelName) : modelName;
	}

	public final JsonObject columnInfo(String tableName) {
		// Only tables cached at construction are present here.
		JsonObject info = tableSchemas.getObject(tableName);
		return info.getObject("info");
	}
}
