/*
 * Reads and writes the poi table. loadEntity and buildValues map POI fields to columns for Dao's
 * select path, and the query helpers filter rows by type, want flag, catagory or name. importData
 * applies a server batch in one transaction: it deletes the listed poi_hmap_id values, then
 * updates or inserts each parsed POI keyed by poi_hmap_id. The want flag is written only through
 * updatePOIWantStatus and is not part of buildValues.
 */
package cyberia.hqm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PoiDao extends Dao {

	public PoiDao(Context context) {
		super(context, "poi");
	}

	@Override
	protected Entity loadEntity(Cursor cursor) {
		POI entity = new POI();
		entity.poi_hmap_id = cursor.getLong(cursor
				.getColumnIndex("poi_hmap_id"));
		entity.x = cursor.getInt(cursor.getColumnIndex("x"));
		entity.y = cursor.getInt(cursor.getColumnIndex("y"));
		entity.lng = cursor.getDouble(cursor.getColumnIndex("lng"));
		entity.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
		entity.priority = cursor.getFloat(cursor.getColumnIndex("priority"));
		entity.name_priority = cursor.getFloat(cursor
				.getColumnIndex("name_priority"));
		entity.name = cursor.getString(cursor.getColumnIndex("name"));
		entity.name_pic = cursor.getString(cursor.getColumnIndex("name_pic"));
		entity.note = cursor.getString(cursor.getColumnIndex("note"));
		entity.type = cursor.getInt(cursor.getColumnIndex("type"));
		entity.type_chs = cursor.getString(cursor.getColumnIndex("type_chs"));
		entity.create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
		entity.update_time = cursor.getLong(cursor.getColumnIndex("update_time"));
		entity.poi_id = cursor.getLong(cursor.getColumnIndex("poi_id"));
		entity.poi_id_detail = cursor.getString(cursor
				.getColumnIndex("poi_id_detail"));
		entity.catagory = cursor.getInt(cursor.getColumnIndex("catagory"));
		entity.sort = cursor.getInt(cursor.getColumnIndex("sort"));
		// want is stored as an integer, so any positive value reads as true.
		entity.want = (cursor.getInt(cursor.getColumnIndex("want")) > 0);
		return entity;
	}

	@Override
	protected ContentValues buildValues(Entity entity) {
		POI poi = (POI) entity;
		// want is left out, so updates from importData keep a row's saved flag and fresh inserts
		// leave that column unset.
		ContentValues values = new ContentValues();
		values.put("poi_hmap_id", poi.poi_hmap_id);
		values.put("x", poi.x);
		values.put("y", poi.y);
		values.put("lng", poi.lng);
		values.put("lat", poi.lat);
		values.put("priority", poi.priority);
		values.put("name_priority", poi.name_priority);
		values.put("name", poi.name);
		values.put("name_pic", poi.name_pic);
		values.put("note", poi.note);
		values.put("type", poi.type);
		values.put("type_chs", poi.type_chs);
		values.put("create_time", poi.create_time);
		values.put("update_time", poi.update_time);
		values.put("poi_id", poi.poi_id);
		values.put("poi_id_detail", poi.poi_id_detail);
		values.put("catagory", poi.catagory);
		values.put("sort", poi.sort);
		return values;
	}

	/** 更新POI的收藏状态 */
	public void updatePOIWantStatus(POI entity) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("want", entity.want);
		// Matched on poi_hmap_id, so every row sharing that id gets the flag, and the boolean is
		// stored as 1 or 0.
		db.update(table, values, "poi_hmap_id=" + entity.poi_hmap_id, null);
		db.close();
	}

	/** 获得最新的数据时间 */
	public long getMaxUpdateTime() {
		long result = 0;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// The aggregate query returns a single row holding the largest update_time, which is read
		// by position.
		Cursor cursor = db.rawQuery("SELECT MAX(update_time) FROM " + table, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				result = cursor.getLong(0);
			}
			cursor.close();
		}
		db.close();
		return result;
	}

	public ArrayList<POI> getPOIPoints() {
		// Type 1 rows are served by getRoadPoints, and every other type is returned here.
		return getPoiList("type!=1", null, null, null, null);
	}

	public ArrayList<POI> getRoadPoints() {
		return getPoiList("type=1", null, null, null, null);
	}

	/** 获得全部收藏点 */
	public ArrayList<POI> getWantPOIs() {
		return getPoiList("type!=1 AND want>0", null, null, null, null);
	}

	/** 根据分类获得数据 */
	public ArrayList<POI> getPoiByCatagory(int catagory) {
		// catagory is appended as an int, and results come with the highest sort first.
		return getPoiList("type!=1 AND catagory=" + catagory, null, null, null,
				"sort DESC");
	}

	/** 根据关键字获得数据 */
	public ArrayList<POI> getPoiByKeyword(String keyword) {
		// The keyword is bound as a parameter wrapped in wildcards, so "cafe" matches any name
		// containing it.
		return getPoiList("type!=1 AND name LIKE ?",
				new String[] { "%" + keyword + "%" }, null, null, null);
	}
	
	public void checkPoi(){
		// Logs the poi_hmap_id and name of each type 21 row at info level under the DB tag.
		ArrayList<POI> entities = getPoiList("type=21", null, null, null, null);
		for(POI poi : entities){
			Log.i("DB", "type 21, id "+poi.poi_hmap_id +", name "+poi.name);
		}
	}

	/** 获得POI数据 */
	private ArrayList<POI> getPoiList(String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		ArrayList<POI> result = new ArrayList<POI>();
		ArrayList<Entity> entities = select(selection, selectionArgs, groupBy,
				having, orderBy);
		if (entities != null && !entities.isEmpty()) {
			for (Entity entity : entities) {
				result.add((POI) entity);
			}
		}
		return result;
	}
	
	/** 判断数据库中是否有数据。 */
	public boolean hasData(String condition) {
		// The condition is passed as a raw selection, for example "type=1", and null counts the
		// whole table.
		return getCount(condition) > 0;
	}

	/** 导入数据 */
	public void importData(String del_ids, JSONArray poiJson) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// 1.删除数据
		if (del_ids != null && del_ids.length() > 0) {
			StringBuilder ids = new StringBuilder();
			// del_ids is a comma list of poi_hmap_id values. Tokens are trimmed, and non-numeric
			// ones are logged and skipped, so " 4, x,7" becomes 4,7.
			for (String id : del_ids.split(",")) {
				try {
					long value = Long.parseLong(id.trim());
					if (ids.length() > 0) {
						ids.append(",");
					}
					ids.append(value);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (ids.length() > 0) {
				db.delete(table, "poi_hmap_id IN (" + ids + ")", null);
			}
		}
		// 2.更新和新增
		ArrayList<POI> poiPoints = parseArray(poiJson);
		if (poiPoints != null && !poiPoints.isEmpty()) {
			for (POI poi : poiPoints) {
				boolean existInDb = false;
				String condition = "poi_hmap_id=" + poi.poi_hmap_id;
				// columns may still be null here if no select has run, in which case every column
				// is fetched; only the row count matters.
				Cursor cur = db.query(table, columns, condition, null, null, null,
						null);
				if (cur != null && cur.getCount() > 0) {
					existInDb = true;
				}
				if (cur != null) {
					cur.close();
				}
				// Upsert by poi_hmap_id: an existing match is overwritten in place, and otherwise
				// a new row is added.
				if (existInDb) {
					db.update(table, buildValues(poi), condition, null);
				} else {
					db.insert(table, "", buildValues(poi));
				}
			}
		}
		// Deletions and upserts become visible together once the transaction is marked successful
		// and ended.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	private ArrayList<POI> parseArray(JSONArray ja) {
		ArrayList<POI> result = new ArrayList<POI>();
		if (ja != null && ja.length() > 0) {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				if (jo != null) {
					POI poi = new POI();
					// Missing keys take the opt defaults: 0 for numbers, an empty string for text,
					// and NaN for lng, lat and the two priorities.
					poi.poi_hmap_id = jo.optLong("poi_hmap_id");
					poi.x = jo.optInt("x");
					poi.y = jo.optInt("y");
					poi.lng = jo.optDouble("lng");
					poi.lat = jo.optDouble("lat");
					poi.priority = (float) jo.optDouble("priority");
					poi.name_priority = (float) jo.optDouble("name_priority");
					poi.name = jo.optString("name");
					poi.name_pic = jo.optString("name_pic");
					poi.note = jo.optString("note");
					poi.type = jo.optInt("type");
					poi.type_chs = jo.optString("type_chs");
					poi.create_time = jo.optLong("create_time");
					poi.update_time = jo.optLong("update_time");
					poi.poi_id = jo.optLong("poi_id");
					poi.poi_id_detail = jo.optString("poi_id_detail");
					poi.catagory = jo.optInt("catagory");
					poi.sort = jo.optInt("sort");
					result.add(poi);
				}
			}
		}
		return result;
	}
}
