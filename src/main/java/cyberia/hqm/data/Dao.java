/*
 * Base for table-specific data access. Each subclass names its table and supplies loadEntity and
 * buildValues, while this class owns a DbOpenHelper and routes inserts, updates, deletes, counts
 * and queries through it. select turns each result row into an entity with loadEntity, using a
 * lazily cached column list.
 */
package cyberia.hqm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import cyberia.hqm.AppConstant;

abstract class Dao {
	protected final DbOpenHelper dbOpenHelper;
	protected final String table;
	/**
	 * Cached column names of the table minus _id, filled on the first initColumns call and null
	 * until then.
	 */
	protected String[] columns;

	public Dao(Context context, String table) {
		// Each Dao builds its own helper on the shared database name at schema version 1.
		this.dbOpenHelper = new DbOpenHelper(context, AppConstant.DB_NAME,
				null, 1);
		this.table = table;
	}

	protected void initColumns() {
		if (columns == null) {
			columns = dbOpenHelper.getTableColumns(table, "_id");
		}
	}

	/** 加载数据 */
	protected abstract Entity loadEntity(Cursor cursor);

	/** 组装数据 */
	protected abstract ContentValues buildValues(Entity entity);

	/** 插入 */
	protected final void insert(Entity entity) {
		if (entity != null) {
			dbOpenHelper.insert(table, buildValues(entity));
		}
	}

	/** 更新 */
	protected final void update(Entity entity, String whereClause,
			String[] whereArgs) {
		if (entity != null) {
			dbOpenHelper
					.update(table, buildValues(entity), whereClause, whereArgs);
		}
	}

	/** 删除 */
	protected final void delete(String whereClause, String[] whereArgs) {
		dbOpenHelper.delete(table, whereClause, whereArgs);
	}

	/** 查询 */
	protected final ArrayList<Entity> select(String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		initColumns();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		ArrayList<Entity> result = new ArrayList<Entity>();
		// Rows come back in cursor order and the subclass turns each into an entity, so zero rows
		// give an empty list.
		Cursor cursor = db.query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					result.add(loadEntity(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return result;
	}

	/** 查询记录数量 */
	protected final int getCount(String selection) {
		return dbOpenHelper.getCount(table, selection);
	}
}
