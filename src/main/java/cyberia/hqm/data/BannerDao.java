/*
 * Keeps banner rows in the banner table in step with server data. loadEntity and buildValues map
 * Banner fields to columns for the select path shared through Dao. mergeData applies a server
 * payload of deletions, then insertions, in one transaction. cleanOutDate deletes rows whose
 * expire_time has passed, and getExistIds lists the stored id values. Each method that opens a
 * database handle closes it before returning.
 */
package cyberia.hqm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BannerDao extends Dao {
	/**
	 * The expire_time text must match this year-to-seconds, 24-hour pattern to be compared, and
	 * values that don't match are never treated as expired.
	 */
	private static final SimpleDateFormat formatLocal = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public BannerDao(Context context) {
		super(context, "banner");
	}

	@Override
	protected Entity loadEntity(Cursor cursor) {
		Banner banner = new Banner();
		banner.id = cursor.getLong(cursor.getColumnIndex("id"));
		banner.type = cursor.getInt(cursor.getColumnIndex("type"));
		banner.title = cursor.getString(cursor.getColumnIndex("title"));
		banner.banner_img = cursor.getString(cursor
				.getColumnIndex("banner_img"));
		banner.link = cursor.getString(cursor.getColumnIndex("link"));
		banner.expire_time = cursor.getString(cursor
				.getColumnIndex("expire_time"));
		return banner;
	}

	@Override
	protected ContentValues buildValues(Entity entity) {
		Banner banner = (Banner) entity;
		ContentValues values = new ContentValues();
		values.put("id", banner.id);
		values.put("type", banner.type);
		values.put("title", banner.title);
		values.put("banner_img", banner.banner_img);
		values.put("link", banner.link);
		values.put("expire_time", banner.expire_time);
		return values;
	}

	/** 清理过期数据 */
	public void cleanOutDate() {
		Date nowdate = new Date(System.currentTimeMillis());
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		StringBuilder sb = new StringBuilder();
		// Collects the id column, not _id, of each expired row behind a leading comma, so expired
		// ids 5 and 9 give ",5,9". A row with an empty or unparsable expire_time is kept.
		Cursor cursor = db.rawQuery("SELECT id,expire_time FROM " + table, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String expire_time = cursor.getString(cursor
							.getColumnIndex("expire_time"));
					if(expire_time != null && expire_time.length() > 0){
						try {
							Date expireDate = formatLocal.parse(expire_time);
							if (expireDate.before(nowdate)) {
								sb.append(","
										+ cursor.getLong(cursor
												.getColumnIndex("id")));
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		if(sb.length() > 0){
			// Drops the leading comma, turning ",5,9" into the IN list 5,9.
			String delIds = sb.substring(1);
			db.delete(table, "id IN ("+ delIds +")", null);
		}
		db.close();
	}

	/**
	 * 找出指定类型的所有记录
	 * */
	public ArrayList<Banner> getAll(int type) {
		ArrayList<Banner> result = new ArrayList<Banner>();
		// The filter becomes, for example, type=2, and no matches give an empty list rather than
		// null.
		ArrayList<Entity> temp = select("type="+type, null, null, null, null);
		if (temp != null && !temp.isEmpty()) {
			for (Entity entity : temp) {
				result.add((Banner) entity);
			}
		}
		return result;
	}

	/**
	 * Joins the id column of every row with commas, for example 3,7,12, so an empty table yields
	 * an empty string.
	 */
	public String getExistIds() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = db.rawQuery("SELECT id FROM " + table, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(cursor.getLong(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return sb.toString();
	}

	public void mergeData(JSONObject server_data) {
		if (server_data != null) {
			initColumns();
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.beginTransaction();
			// 1.删除数据
			StringBuilder delIdsSb = new StringBuilder();
			JSONObject old_data = server_data.optJSONObject("old_data");
			if (old_data != null) {
				Iterator<String> it = old_data.keys();
				while (it.hasNext()) {
					String key = it.next();
					// The keys of old_data are ids, and only those whose value reads as 0 are
					// deleted; optInt also gives 0 for a missing or non-numeric value. Non-numeric
					// keys are logged and skipped, so {"5":0,"6":1,"x":0} deletes only id 5.
					if (old_data.optInt(key) == 0) {
						try {
							delIdsSb.append("," + Long.parseLong(key.trim()));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
				if (delIdsSb.length() > 0) {
					db.delete(table,
							"id IN (" + delIdsSb.substring(1) + ")", null);
				}
			}
			// 2.更新数据和新增数据
			JSONArray new_data = server_data.optJSONArray("new_data");
			if (new_data != null && new_data.length() > 0) {
				for (int i = 0; i < new_data.length(); i++) {
					JSONObject jo = new_data.optJSONObject(i);
					if (jo != null) {
						Banner banner = new Banner();
						banner.id = jo.optLong("id");
						banner.type = jo.optInt("type");
						banner.title = jo.optString("title");
						banner.banner_img = jo.optString("banner_img");
						banner.link = jo.optString("link");
						banner.expire_time = jo.optString("expire_time");
						// Each new_data object is inserted as a new row, and absent fields become
						// 0 or an empty string through the opt getters.
						db.insert(table, "", buildValues(banner));
					}
				}
			}
			// Deletions and inserts commit together here.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}
}
