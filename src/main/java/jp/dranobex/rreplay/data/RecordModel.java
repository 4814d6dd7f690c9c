/*
 * Builds and runs SQL for one table through the SchemaLoader taken from the context. Reads take a
 * semicolon-separated spec string, which buildQuery turns into a SELECT plus the ordered list of
 * models it covers. queryModels uses that list to split each row into per-model records, and
 * findOne adds a one-row limit and returns that first row. Writes take a JsonObject, optionally
 * wrapped under the table name, keep only keys that are real columns and quote the values. The key
 * column is never inserted or set, but updates use it to pick the row; saveByKey combines a lookup
 * with an insert or an update.
 */
package jp.dranobex.rreplay.data;

import java.util.Set;

public final class RecordModel extends BaseController {
	/**
	 * The name as passed to the constructor: used as the wrapper key in params and results, and
	 * mapped to sqlTable through the schema's model-to-table map.
	 */
	protected String tableName;
	protected String sqlTable;
	protected String keyColumn;

	private SchemaLoader schema;

	public RecordModel(DbHelper context, String tableName) {
		super(context);
		this.tableName = tableName;
		schema = this.context.getDataAccess();
		sqlTable = schema.tableName(tableName);
		// Chosen from the argument as given: user_id for 'users' and 'user_states', id for
		// anything else.
		String basekey = tableName.equals("users") ? "user_id" : "id";
		this.keyColumn = tableName.equals("user_states") ? "user_id" : basekey;
	}

	/**
	 * In the spec tokens, 'joins' takes the next two tokens (a name, then the ON clause) and
	 * 'order', 'limit' and 'conditions' take one each. Blank tokens are skipped, any other token
	 * is a condition, and conditions are joined with AND. A keyword must be followed by its
	 * operands, or indexing runs past the array. Example: findOne("") gives ["", "limit", "0,1"],
	 * which becomes SELECT * FROM the table with LIMIT 0,1 and no WHERE.
	 */
	private JsonObject buildQuery(String table, String[] specs) {
		JsonObject result = new JsonObject();
		JsonObject model = new JsonObject();
		String joins = "";
		String order = "";
		String limit = "";
		String conditions = "";
		model.append(table);
		for (int i = 0; i < specs.length; ) {
			String s = specs[i++].trim();
			if (s.length() == 0) {
				continue;
			}
			if (s.equals("joins")) {
				String t = schema.tableName(specs[i++]);
				joins += " LEFT JOIN " + t + " ON ";
				joins += specs[i++] + " ";
				// Joined tables are recorded in join order after the base table, matching the
				// column order SELECT * returns, which queryModels relies on to split rows.
				model.append(t);
			}
			else if (s.equals("order")) {
				order = " ORDER BY " + specs[i++];
			}
			else if (s.equals("limit")) {
				limit = " LIMIT " + specs[i++];
			}
			else if (s.equals("conditions")) {
				if (conditions.length() > 0) {
					conditions += " AND ";
				}
				conditions += specs[i++];
			}
			else {
				if (conditions.length() > 0) {
					conditions += " AND ";
				}
				conditions += s;
			}
		}

		String conds = "";
		if (conditions.length() > 0) {
			conds = " WHERE " + conditions;
		}

		String sql = "SELECT * FROM " + table + " " + joins + " " + conds + " " + order + " " + limit;
		JsonObject modelList = schema.summarize(model);
		result.setValue("sql", sql);
		result.setValue("model_list", modelList);

		return result;
	}

	public final void updateById(int key, JsonObject params) {
		String sql;
		JsonObject info = schema.columnInfo(sqlTable);
		String values = "";
		for (String skey : (Set<String>) params.keySet()) {
			if (!info.containsKey(skey)) {
				continue;
			}
			String value = params.getString(skey);
			// Columns missing from the schema and the key column itself are left out of SET.
			if (skey.equals(keyColumn)) {
				//除外
			}
			else {
				if (values.length() > 0) {
					values += ",";
				}
				// a leading '+' or '-' followed by a number updates the column relative to its current value
				if (isRelativeValue(value)) {
					// For example, action_num with value "-1" gives "action_num=action_num-1 ",
					// while "5" would be quoted as '5'.
					values += skey + "=" + skey + value + " ";
				}
				else {
					values += skey + "=" + quote(value);
				}
			}
		}
		sql = "UPDATE " + sqlTable + " SET " + values;
		String str = "";
		// With key 0 no WHERE clause is added and every row is updated.
		if (key != 0) {
			if (str.length() > 0) {
				str += " AND ";
			}
			str += keyColumn + " = " + Integer.toString(key) + " ";
		}
		if (str.length() > 0) {
			sql += " WHERE " + str;
		}
		schema.query(sql);
	}

	public final void updateWhere(JsonObject params, String conditions, String columns) {
		String sql;
		JsonObject info = schema.columnInfo(sqlTable);
		// Accepts either a flat column map or one nested under the table name, as findOne returns
		// rows.
		if (params.containsKey(tableName)) {
			params = params.getObject(tableName);
		}
		if (isBlank(columns)) {
			columns = "";
		}
		// When select is non-empty, keys outside it are skipped.
		JsonObject select = new JsonObject(columns, "");
		String str = "";
		String values = "";
		for (String skey : (Set<String>) params.keySet()) {
			if (!info.containsKey(skey)) {
				continue;
			}
			String value = params.getString(skey);
			if (skey.equals(keyColumn)) {
				// A key column value is not updated; it becomes a quoted WHERE term joined with
				// conditions by AND. With no key and empty conditions, the whole table is updated.
				str = value;
			}
			else {
				if (select.size() > 0) {
					if (!select.containsKey(skey)) {
						continue;
					}
				}
				if (values.length() > 0) {
					values += ",";
				}
				if (isRelativeValue(value)) {
					values += skey + "=" + skey + value + " ";
				}
				else {
					values += skey + "=" + quote(value);
				}
			}
		}
		sql = "UPDATE " + sqlTable + " SET " + values;
		if (!isBlank(str)) {
			if (conditions.length() > 0) {
				conditions += " AND ";
			}
			conditions += keyColumn + " = " + quote(str);
		}
		if (conditions.length() > 0) {
			sql += " WHERE " + conditions;
		}
		schema.query(sql);
	}

	/**
	 * Upsert: if no row matches conditions, params are inserted. Otherwise the found row's key is
	 * copied into params, either at the top level or inside the table-name wrapper to match their
	 * shape, so updateWhere targets that row as well as conditions.
	 */
	public final void saveByKey(String conditions, JsonObject params) {
		JsonObject one = findOne(conditions);
		if (isBlank(one)) {
			insertRow(params);
		}
		else {
			String str = one.getNestedString(tableName, keyColumn);
			if (!isBlank(str)) {
				if (isBlank(params.getObject(tableName))) {
					params.setValue(keyColumn, str);
				}
				else {
					params.putNested(tableName, keyColumn, str);
				}
			}
			updateWhere(params, conditions, "");
		}
	}

	public final JsonObject findById(String column, int id) {
		return findOne(column + " = " + Integer.toString(id));
	}

	public final void insertRow(JsonObject params) {
		String sql;
		JsonObject info = schema.columnInfo(sqlTable);
		if (params.containsKey(tableName)) {
			params = params.getObject(tableName);
		}
		String fields = "";
		String values = "";
		for (String skey : (Set<String>) params.keySet()) {
			if (!info.containsKey(skey)) {
				continue;
			}
			String value = params.getString(skey);
			if (skey.equals(keyColumn)) {
				//不要
			}
			else {
				if (fields.length() > 0) {
					fields += ",";
					values += ",";
				}
				fields += skey;
				values += quote(value);
			}
		}
		sql = "INSERT INTO " + sqlTable + "(" + fields + ") VALUES(" + values + ")";
		schema.query(sql);
	}

	public final JsonObject findByColumn(String column, String value) {
		// findOne splits its argument on ';', so a semicolon inside the value is moved out of the
		// quoted string: quote("a;b") becomes 'a'||char(59)||'b'.
		return findOne(column + " = " + quote(value).replace(";", "'||char(59)||'"));
	}

	public final void update(JsonObject params) {
		updateWhere(params, "", "");
	}

	public final void insertPair(String key, String value) {
		insertRow(new JsonObject(key, value));
	}

	public final int count(String table) {
		String[] conds = table.split(";");
		String sql = buildQuery(sqlTable, conds).getString("sql");
		// Turns SELECT * into SELECT count(*) so countRows can read the 'count(*)' column.
		sql = sql.replace("*", "count(*)");
		int count = schema.countRows(sql);
		return count;
	}

	public final JsonObject findOne(String table) {
		if (table == null) {
			table = "";
		}
		// Forces LIMIT 0,1 so at most one row comes back; a null argument behaves like an empty
		// one.
		table += ";limit;0,1";
		String[] conds = table.split(";");
		JsonObject q = buildQuery(sqlTable, conds);
		JsonObject model = q.getObject("model_list");
		String sql = q.getString("sql");
		JsonObject result = schema.queryModels(sql, model);
		// No match yields an empty JsonObject. Otherwise the first row is returned, keyed by model
		// name.
		if (!result.containsKey("0")) {
			result = new JsonObject();
		}
		else {
			result = result.getObject("0");
		}
		respond(result);
		return result;
	}

	public final JsonObject findAll(String table) {
		if (table == null) {
			table = "";
		}
		String[] conds = table.split(";");
		JsonObject q = buildQuery(sqlTable, conds);
		JsonObject model = q.getObject("model_list");
		String sql = q.getString("sql");
		JsonObject result = schema.queryModels(sql, model);
		respond(result);
		return result;
	}

	protected static String quote(String value) {
		// Doubles embedded single quotes and treats null as empty, so O'Neil becomes 'O''Neil'.
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}

	private static boolean isRelativeValue(String value) {
		// Matches a sign, digits and an optional decimal part: "+3" and "-1.5" match, but "3" and
		// "+" do not.
		return value != null && value.matches("[+-][0-9]+(\\.[0-9]+)?");
	}
}
