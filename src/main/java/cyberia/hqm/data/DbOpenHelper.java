/*
 * Creates and opens the app's SQLite database with the poi, shop, youhui and banner tables, and
 * gives the Dao classes helpers that open a handle, run one statement and close it. Every handle
 * handed out carries an extra reference, so a caller's close releases only its own share.
 * Upgrading drops all four tables and recreates them empty.
 */
package cyberia.hqm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

final class DbOpenHelper extends SQLiteOpenHelper {

	public DbOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table's _id INTEGER PRIMARY KEY is filled in by SQLite on insert and left out of
		// Dao's column lists, while server ids live in separate columns such as id or poi_hmap_id.
		db.execSQL("CREATE TABLE poi (_id INTEGER PRIMARY KEY" + ", "
				+ "poi_hmap_id LONG" + ", " + "x INTEGER" + ", " + "y INTEGER"
				+ ", " + "lng DOUBLE" + ", " + "lat DOUBLE" + ", "
				+ "priority FLOAT" + ", " + "name_priority FLOAT" + ", "
				+ "name TEXT" + ", " + "note TEXT" + ", " + "name_pic TEXT"
				+ ", " + "type INTEGER" + ", " + "type_chs TEXT" + ", "
				+ "create_time LONG" + ", " + "update_time LONG" + ", "
				+ "poi_id LONG" + ", " + "poi_id_detail TEXT" + ", "
				+ "catagory INTEGER" + ", " + "sort INTEGER" + ", "
				+ "want BOOL" + ")");
		db.execSQL("CREATE TABLE shop (_id INTEGER PRIMARY KEY" + ", "
				+ "title TEXT" + ", " + "phone TEXT" + ", " + "addr TEXT"
				+ ", " + "path TEXT" + ", " + "work_time TEXT" + ", "
				+ "poi_id LONG" + ")");
		db.execSQL("CREATE TABLE youhui (_id INTEGER PRIMARY KEY" + ", "
				+ "id LONG" + ", " + "map_id LONG" + ", " + "title TEXT" + ", "
				+ "subhead TEXT" + ", " + "sort INTEGER" + ", "
				+ "type INTEGER" + ", " + "type_content TEXT" + ", "
				+ "cover_img TEXT" + ", " + "cover_img1 TEXT" + ", "
				+ "cover_img2 TEXT" + ", " + "json_data TEXT " + ", "
				+ "add_time LONG" + ", " + "readed BOOL" + ")");
		db.execSQL("CREATE TABLE banner (_id INTEGER PRIMARY KEY" + ", "
				+ "id LONG" + ", " + "type INTEGER" + ", " + "title TEXT"
				+ ", " + "banner_img TEXT" + ", " + "link INTEGER" + ", "
				+ "expire_time TEXT" + ")");
	}

	/**
	 * Each caller closes the database after use, while MainActivity's update thread may still be
	 * using the same one: every caller takes a reference of its own, which its close gives back,
	 * and the helper keeps the first one, so the database stays open.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards stored rows, because onCreate rebuilds the tables with no
		// data carried over.
		db.execSQL("DROP TABLE IF EXISTS poi");
		db.execSQL("DROP TABLE IF EXISTS shop");
		db.execSQL("DROP TABLE IF EXISTS youhui");
		db.execSQL("DROP TABLE IF EXISTS banner");
		onCreate(db);
	}

	/** 插入数据库 */
	public boolean insert(String table, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// The insert result is not read, so true comes back whatever it was; update and delete
		// below follow the same pattern.
		db.insert(table, "", values);
		db.close();
		return true;
	}

	/** 更新数据库 */
	public boolean update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		db.update(table, values, whereClause, whereArgs);
		db.close();
		return true;
	}

	/** 删除 */
	public boolean delete(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(table, whereClause, whereArgs);
		db.close();
		return true;
	}

	public int getCount(String table, String selection) {
		SQLiteDatabase db = getReadableDatabase();
		// Counts matching rows by selecting only _id and reading the cursor size, so a null
		// selection counts the whole table.
		Cursor cursor = db.query(table, new String[] { "_id" }, selection,
				null, null, null, null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		db.close();
		return count;
	}

	public String[] getTableColumns(String table, String filterColumn) {
		SQLiteDatabase db = getReadableDatabase();
		String[] result = null;
		// LIMIT 1 is enough because only the result's column names are read, and SQLite reports
		// them even for an empty table.
		Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1;",
				null);
		if (cursor != null) {
			String[] columns = cursor.getColumnNames();
			if (!TextUtils.isEmpty(filterColumn)) {
				StringBuilder sb = new StringBuilder();
				for (String key : columns) {
					// Names equal to filterColumn are dropped and the rest are joined with commas,
					// then split back, so the names _id, id, type with filter _id give {id, type}.
					if (!filterColumn.equals(key)) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(key);
					}
				}
				result = sb.toString().split(",");
			} else {
				result = columns;
			}
		}
		cursor.close();
		db.close();
		return result;
	}
}
