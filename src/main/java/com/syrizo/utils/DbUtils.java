package com.syrizo.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DbUtils extends SQLiteOpenHelper {
	private final static String dbName = "hcwms.db";
	private static final Integer dbVersion = 1;
	private static final String confTable = "config";
	/**
	 * Static config cache shared by all instances; empty means not yet loaded.
	 */
	private static final HashMap<String, String> confBuff = new HashMap<>();
	private static final boolean debug = true;
	/**
	 * Static connection for every DbUtils instance, opened lazily by isClosed.
	 */
	private static SQLiteDatabase db = null;
	/**
	 * Pending clauses for the next operation, keyed table, field, where, order and limit.
	 */
	private final HashMap<String, String> options = new HashMap<>();
	private final HashMap<String, HashMap<String, Integer>> fields = new HashMap<>();
	/**
	 * Last table passed to create, used whenever table() was not chained.
	 */
	private String tempTable = "";

	public DbUtils(Context context) {
		super(context, dbName, null, dbVersion);
	}

	// ============================== 新建表 ==============================
	public void create(String tableName, HashMap<String, String> fields) {
		StringBuilder fieldStr = new StringBuilder();
		this.tempTable = tableName;
		// An all-digit type becomes nvarchar of that length. Example: {sku:"19", qty:"10",
		// note:"text"} gives sku nvarchar(19) primary key, qty nvarchar(10) default '', note text,
		// in HashMap iteration order.
		for (String name : fields.keySet()) {
			String tp = fields.get(name);
			if (TextUtils.isDigitsOnly(tp)) {
				// a column of length 19 is the primary key
				String constraint;
				if (tp.equals("19")) {
					constraint = "primary key";
				} else {
					constraint = "default ''";
				}
				tp = String.format("nvarchar(%s) %s", tp, constraint);
			}
			fieldStr.append(String.format("%s%s %s", fieldStr.length() > 0 ? "," : "", name, tp));
		}

		// A temporary table lives only as long as this connection, and "if not exists" makes
		// repeated create calls harmless.
		String sql = String.format("create temporary table if not exists '%s' (%s);", tableName, fieldStr.toString());
		execute(sql);
	}

	// ============================== 执行SQL ==============================
	public boolean execute(String sql) {
		return execute(sql, new Object[0]);
	}

	public boolean execute(String sql, Object[] bindata) {
		// Clearing options first means even a skipped or failed statement uses up the pending
		// chain.
		options.clear();
		// isClosed also opens the database when needed.
		if (isClosed())
			return false;

		try {
			db.execSQL(sql, bindata);
			return true;
		} catch (SQLException e) {
			// debug always returns false, so a SQL error becomes a false result.
			return debug("EXECUTE:", e.getMessage(), sql);
		}
	}

	// ======================= 执行QUERY =======================
	public ArrayList<HashMap<String, String>> query() {
		// Defaults: rowid plus all columns, from the default table, with where 1 (all rows) and no
		// order or limit.
		String fields = options.containsKey("field") ? options.get("field") : "rowid,*";
		String table = options.containsKey("table") ? options.get("table") : tempTable;
		String where = options.containsKey("where") ? options.get("where") : "1";
		String order = options.containsKey("order") ? String.format(" order by %s", options.get("order"))
				: "";
		String limit = options.containsKey("limit") ? String.format(" limit %s", options.get("limit")) : "";
		// Field, where, order and limit are inserted as raw SQL text; only the table name is
		// quoted.
		String sql = String.format("select %s from '%s' where %s%s%s", fields, table, where, order, limit);
		// 清空设置
		options.clear();
		ArrayList<HashMap<String, String>> list = new ArrayList<>();
		if (isClosed())
			return list;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Each row becomes a map from column name to its string value.
					map.put(cursor.getColumnName(i), cursor.getString(i));
				}
				list.add(map);
			}
		} catch (SQLException e) {
			// On an error, the rows read so far are still returned.
			debug(String.format("QUERY: %s", e.getMessage()), sql);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	public boolean clear() {
		String table = options.containsKey("table") ? options.get("table") : tempTable;
		// Removes every row of the table.
		String sql = String.format("delete from '%s';", table);
		return execute(sql);
	}

	public boolean add(HashMap<String, String> hashMap) {
		String table = options.containsKey("table") ? options.get("table") : tempTable;
		// getFields reads the table option, so it must run before execute clears the options.
		HashMap<String, Integer> tableFields = getFields();
		StringBuffer fields = new StringBuffer();
		StringBuffer values = new StringBuffer();
		for (String key : hashMap.keySet()) {
			// Keys that are not columns of the table are skipped; values are quoted and escaped by
			// addslashes.
			if (tableFields.containsKey(key)) {
				fields.append(String.format("%s[%s]", fields.length() > 0 ? "," : "", key));
				values.append(String.format("%s'%s'", values.length() > 0 ? "," : "",
						addslashes(hashMap.get(key))));
			}
		}
		String sql = String.format("insert into '%s' (%s) values (%s);", table, fields, values);
		return execute(sql);
	}

	public boolean save(HashMap<String, String> hashMap) {
		String table = options.containsKey("table") ? options.get("table") : tempTable;
		String where = options.containsKey("where") ? options.get("where") : "";
		HashMap<String, Integer> tableFields = getFields();
		StringBuilder setString = new StringBuilder();
		// Example: with columns sku (pk 1) and qty, no where, and data {sku:"A1", qty:"5"}, this
		// builds update 't' set qty = '5' where sku='A1'. When a where is chained, the key column
		// is updated like any other column.
		for (String key : hashMap.keySet()) {
			if (!tableFields.containsKey(key)) {
				continue;
			} else if (tableFields.get(key) == 1 && TextUtils.isEmpty(where)) {
				// without an explicit where, the primary key selects the row
				where = String.format("%s='%s'", key, addslashes(hashMap.get(key)));
			} else {
				setString.append(String.format("%s%s = '%s'", setString.length() > 0 ? "," : "", key,
						addslashes(hashMap.get(key))));
			}
		}

		String sql = String.format("update '%s' set %s where %s;", table, setString.toString(), where);

		// With no chained where and no primary key in the data, the update is refused and false is
		// returned.
		if (TextUtils.isEmpty(where)) {
			return debug("SAVE: No where", sql);
		}
		return execute(sql);
	}

	public ArrayList<HashMap<String, String>> select() {
		return query();
	}

	public HashMap<String, String> find() {
		return find("");
	}

	public HashMap<String, String> find(String sku) {
		// 如果参数不为空
		if (!TextUtils.isEmpty(sku)) {
			HashMap<String, Integer> fields = getFields();
			for (String key : fields.keySet()) {
				if (fields.get(key) == 1) {
					options.put("where", String.format("%s='%s'", key, addslashes(sku)));
				}
			}
		}
		// A limit the caller chained is kept; otherwise only one row is fetched.
		if (!options.containsKey("limit")) {
			options.put("limit", "1");
		}
		ArrayList<HashMap<String, String>> list = query();
		// Returns an empty map when no row matches.
		return list.size() > 0 ? list.get(0) : new HashMap<>();
	}

	public Integer count() {
		// Counting goes through find, so any chained table or where still applies.
		options.put("field", "count(1) as cnt");
		HashMap<String, String> map = find();
		if (map != null && map.containsKey("cnt")) {
			return LocalSys.IntVal(map.get("cnt"));
		}
		return 0;
	}

	public boolean delete() {
		String table = options.containsKey("table") ? options.get("table") : tempTable;
		String where = options.containsKey("where") ? options.get("where") : "";
		// Table and where come from the chain, with no default condition.
		String sql = String.format("delete from '%s' where %s", table, where);
		return execute(sql);
	}

	// +---------------------------------------------------------------------+
	// +--- Helpers ----------------------------------------------------------+
	// +---------------------------------------------------------------------+

	public DbUtils table(String table) {
		options.put("table", table);
		return this;
	}

	public DbUtils field(String fields) {
		options.put("field", fields);
		return this;
	}

	public DbUtils where(String where) {
		options.put("where", where);
		return this;
	}

	public DbUtils where(HashMap<String, String> data) {
		return where(data, "and");
	}

	public DbUtils where(HashMap<String, String> data, String method) {
		StringBuilder where = new StringBuilder();
		// Any method other than "or" (any case) joins with and. Example: {a:"1", b:"x'y"} gives
		// a='1' and b='x''y'.
		String glue = method.equalsIgnoreCase("or") ? " or " : " and ";
		for (String key : data.keySet()) {
			where.append(String.format("%s%s='%s'", where.length() > 0 ? glue : "", key,
					addslashes(data.get(key))));
		}
		return where(where.toString());
	}

	public DbUtils order(String order) {
		options.put("order", order);
		return this;
	}

	// 设置查询到多少条
	public DbUtils limit(String limit) {
		options.put("limit", limit);
		return this;
	}

	public HashMap<String, Integer> getFields() {
		String table = options.containsKey("table") ? options.get("table") : tempTable;
		// Results are cached per table, so schema changes made after the first read are not seen.
		if (fields.containsKey(table))
			return fields.get(table);

		HashMap<String, Integer> fields = new HashMap<>();
		if (isClosed())
			return fields;

		// Unlike the other statements, the table name is not quoted here.
		String sql = String.format("PRAGMA table_info(%s)", table);
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			fields.put(cursor.getString(cursor.getColumnIndexOrThrow("name")),
					cursor.getInt(cursor.getColumnIndexOrThrow("pk")));
		}
		cursor.close();
		this.fields.put(table, fields);
		return fields;
	}

	public String addslashes(String field) {
		// Null and empty input both give an empty string.
		if (TextUtils.isEmpty(field))
			return "";
		// Doubling single quotes is SQLite's escape inside string literals.
		return field.replace("'", "''");
	}

	public boolean isClosed() {
		// Reopens the shared connection whenever it is missing or closed.
		if (db == null || !db.isOpen())
			db = getWritableDatabase();
		if (db.isOpen())
			return false;
		debug("Failed to open sqlite");
		return true;
	}

	/**
	 * Tables are created on demand by create and createConfDb, so there is nothing to create or
	 * upgrade here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// nothing
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nothing
	}

	/**
	 * Closing drops every temporary table; the next isClosed call reopens the database.
	 */
	public void closeDb() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	// ************************************** 调试输出
	// ****************************************
	private boolean debug(String... messages) {
		// Joins the messages with commas for the log, then returns false so callers can return its
		// result directly.
		if (debug) {
			StringBuilder strs = new StringBuilder();
			for (String message : messages) {
				strs.append(String.format("%s%s", strs.length() > 0 ? ", " : "", message));
			}
			Log.e("@@@@@@DBUTILS@@@@@@", strs.toString());
		}
		return false;
	}

	// ****************************************************************
	// 读设置
	// ****************************************************************
	public void setCf(String Name, String value) {
		// The cache is updated only when it is already loaded, so it never holds a partial view of
		// the table.
		if (confBuff.size() == 0)
			createConfDb();
		// replace into overwrites any existing row with the same name, since name is the primary
		// key.
		String sql = String.format("replace into %s (name,value) values (?,?);", confTable);
		execute(sql, new Object[] { Name, value });
		if (confBuff.size() > 0)
			confBuff.put(Name, value);
	}

	public String getCf(String Name, String def) {
		// The table is loaded into the cache once, on first read.
		if (confBuff.size() == 0)
			readConf();

		if (confBuff.containsKey(Name))
			return confBuff.get(Name);
		return def;
	}

	private void readConf() {
		confBuff.clear();
		// The marker keeps the cache non-empty even when the config table has no rows, so it is
		// not reloaded on every call.
		confBuff.put("_CONF_", "_CONF_");
		createConfDb();

		String sql_con = String.format("select name,value from %s;", confTable);
		// Uses db directly, relying on createConfDb's execute to have opened it.
		Cursor cursor = db.rawQuery(sql_con, new String[] {});
		int iName = cursor.getColumnIndex("name");
		int iValue = cursor.getColumnIndex("value");
		while (cursor.moveToNext()) {
			confBuff.put(cursor.getString(iName), cursor.getString(iValue));
		}
		cursor.close();
	}

	private void createConfDb() {
		String sql = String.format(
				"create table if not exists %s (name nvarchar(50) primary key,value nvarchar(500));",
				confTable);
		execute(sql);
	}

}
