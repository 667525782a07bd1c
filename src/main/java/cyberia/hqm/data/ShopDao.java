/*
 * Stores shop records in the "shop" table through the Dao base class, with loadEntity and
 * buildValues converting between rows and Shop objects. When the table is empty at construction,
 * two sample shops are seeded. importData later replaces the whole table with shops parsed from a
 * JSON array, inserting them in one transaction. getAllShopInfo reads every row back as Shop
 * objects.
 */
package cyberia.hqm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopDao extends Dao {

	public ShopDao(Context context) {
		super(context, "shop");
		
		// Seeding runs only when getCount reports no rows. A table left empty by an importData
		// call with an empty array is therefore refilled the next time a ShopDao is built.
		if(getCount(null)<=0){//没有任何数据
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			//一店
			Shop data=new Shop();
			data.title="示例一店";
			data.phone="000-0000001,000-0000002";
			data.addr="1 Example Rd., Sample District, Example City 00000.";
			data.path="位置在古城东门(塔佩门Tha pae gate)大门内侧，也就是面对Hotel M的往右手旁走15公尺就可以看到招牌了";
			data.work_time="周一至周五早上九点至晚上六点、周六日早上十点至晚上十点";
			data.poi_id=56;
			// Both sample inserts share this one handle, which is closed only after the second
			// insert.
			db.insert(table, "", buildValues(data));
			//二店
			data=new Shop();
			data.title="示例二店";
			data.phone="000-0000003,000-0000004";
			data.addr="2 Example Rd., Sample District, Example City 00000.";
			data.path="位置在古城中心面对盛隆骨寺、又称柴迪隆寺(WatChediLuang)大门往左走约200公尺(过红绿灯后50公尺左边)就可以看到招牌了";
			data.work_time="周一至周五早上九点至晚上六点、周六日早上十点至晚上十点";
			data.poi_id=55;
			db.insert(table, "", buildValues(data));
			
			db.close();
		}
	}

	@Override
	protected Entity loadEntity(Cursor cursor) {
		Shop data=new Shop();
		// Columns are looked up by name, so the physical column order of the table does not matter
		// here.
		data.title=cursor.getString(cursor.getColumnIndex("title"));
		data.phone=cursor.getString(cursor.getColumnIndex("phone"));
		data.addr=cursor.getString(cursor.getColumnIndex("addr"));
		data.path=cursor.getString(cursor.getColumnIndex("path"));
		data.work_time=cursor.getString(cursor.getColumnIndex("work_time"));
		data.poi_id=cursor.getLong(cursor.getColumnIndex("poi_id"));
		
		return data;
	}

	@Override
	protected ContentValues buildValues(Entity e) {
		Shop data=(Shop) e;
		ContentValues values=new ContentValues();
		values.put("title", data.title);
		values.put("phone", data.phone);
		values.put("addr", data.addr);
		values.put("path", data.path);
		values.put("work_time", data.work_time);
		// poi_id is stored as a long. The string fields are put as they are, null included.
		values.put("poi_id", data.poi_id);
		
		return values;
	}
	
	public ArrayList<Shop> getAllShopInfo(){
		ArrayList<Shop> result=new ArrayList<Shop>();
		ArrayList<Entity> temp=select(null, null, null, null, null);
		// A null or empty select result both yield an empty list, so callers never receive null.
		if(temp==null || temp.isEmpty()){
			return result;
		}
		for(Entity e:temp){
			result.add((Shop) e);
		}
		
		return result;
	}
	
	//============import data============//
	public void importData(JSONArray poiJson){
		//先清空表、再批量添加
		delete(null, null);
		
		// The table is already cleared at this point. A null or empty array therefore leaves it
		// empty instead of keeping the old rows.
		ArrayList<Shop> shops=parseArray(poiJson);
		if(shops==null || shops.isEmpty()){
			return;
		}
		
		SQLiteDatabase db=dbOpenHelper.getWritableDatabase();
		// All inserts run in one transaction. Because setTransactionSuccessful runs before
		// endTransaction, the batch commits as a whole.
		db.beginTransaction();
		for(Shop data:shops){
			db.insert(table, "", buildValues(data));
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	/**
	 * Entries that are not objects are skipped. Missing keys become "" for strings and 0 for
	 * poi_id through optString and optLong. Example: [{"title":"A"}, 5] gives one Shop with title
	 * "A" and poi_id 0.
	 */
	private ArrayList<Shop> parseArray(JSONArray ja){
		ArrayList<Shop> result=new ArrayList<Shop>();
		if(ja==null || ja.length()<=0){
			return result;
		}
		for(int i=0;i<ja.length();i++){
			JSONObject jo=ja.optJSONObject(i);
			if(jo==null){
				continue;
			}
			Shop data=new Shop();
			data.title=jo.optString("title");
			data.phone=jo.optString("phone");
			data.addr=jo.optString("addr");
			data.path=jo.optString("path");
			data.work_time=jo.optString("work_time");
			data.poi_id=jo.optLong("poi_id");
			
			result.add(data);
		}
		
		return result;
	}

}
