/*
 * Persists Youhui records in the "youhui" table and merges server updates into it. mergeData
 * deletes the ids the server marks "FALSE" and inserts the new entries, all in one transaction.
 * getExistIds builds the comma-separated list of current ids, while updateReadState and
 * getUnreadCnt track which entries have been read. getAll returns every row with "sort" passed as
 * the ordering argument.
 */
package cyberia.hqm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YouhuiDao extends Dao {

	public YouhuiDao(Context context) {
		super(context, "youhui");
	}

	@Override
	protected Entity loadEntity(Cursor cursor) {
		Youhui data=new Youhui();
		data.id=cursor.getLong(cursor.getColumnIndex("id"));
		data.map_id=cursor.getLong(cursor.getColumnIndex("map_id"));
		data.sort=cursor.getInt(cursor.getColumnIndex("sort"));
		data.title=cursor.getString(cursor.getColumnIndex("title"));
		data.subhead=cursor.getString(cursor.getColumnIndex("subhead"));
		data.cover_img=cursor.getString(cursor.getColumnIndex("cover_img"));
		data.cover_img1=cursor.getString(cursor.getColumnIndex("cover_img1"));
		data.cover_img2=cursor.getString(cursor.getColumnIndex("cover_img2"));
		data.add_time=cursor.getLong(cursor.getColumnIndex("add_time"));
		data.json_data=cursor.getString(cursor.getColumnIndex("json_data"));
		// The read flag is an integer column, and any positive value counts as read.
		data.readed= cursor.getInt(cursor.getColumnIndex("readed"))>0;
		data.type=cursor.getInt(cursor.getColumnIndex("type"));
		data.type_content=cursor.getString(cursor.getColumnIndex("type_content"));
		
		return data;
	}

	@Override
	protected ContentValues buildValues(Entity e) {
		Youhui data=(Youhui) e;
		ContentValues values=new ContentValues();
		values.put("id", data.id);
		values.put("map_id", data.map_id);
		values.put("sort", data.sort);
		values.put("title", data.title);
		values.put("subhead", data.subhead);
		values.put("cover_img", data.cover_img);
		values.put("cover_img1", data.cover_img1);
		values.put("cover_img2", data.cover_img2);
		values.put("add_time", data.add_time);
		// A null json_data is written as "", so this path never stores null in that column.
		values.put("json_data", data.json_data==null?"":data.json_data);
		values.put("readed", data.readed);
		values.put("type", data.type);
		values.put("type_content", data.type_content);
		
		return values;
	}
	
	public void updateReadState(Youhui data){
		// The flag is also set on the passed object, so the caller's copy matches the row. The
		// update matches on id alone.
		data.readed=true;
		update(data, "id="+data.id, null);
	}
	
	public int getUnreadCnt(){
		// Only rows whose flag is exactly 0 are counted, which is how a false readed is stored by
		// buildValues.
		return getCount("readed=0");
	}
	
	//=================读取数据==============//
	public ArrayList<Youhui> getAll(){
		ArrayList<Youhui> result=new ArrayList<Youhui>();
		ArrayList<Entity> temp=select(null, null, null, null, "sort");
		if(temp==null || temp.isEmpty()){
			return result;
		}
		for(Entity e:temp){
			result.add((Youhui) e);
		}
		
		return result;
	}
	
	public String getExistIds(){
		// Ids are joined in query order with commas. Rows 3, 7 and 12 give "3,7,12", and an empty
		// table gives "".
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		StringBuilder sb=new StringBuilder();
		Cursor cursor=db.rawQuery("SELECT id FROM "+table, null);
		if(cursor!=null){
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				do{
					if(sb.length()>0){
						sb.append(",");
					}
					sb.append(cursor.getLong(0));
				}while(cursor.moveToNext());
			}
			
			cursor.close();
		}
		db.close();
		
		return sb.toString();
	}
	
	//合并
	public void mergeData(JSONObject server_data){
		if(server_data==null){
			return;
		}
		
		initColumns();
		
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		
		StringBuilder delIdsSb=new StringBuilder();
		JSONObject old_data=server_data.optJSONObject("old_data");
		if(old_data!=null){
			Iterator<String> it=old_data.keys();
			while(it.hasNext()){
				String key=it.next();
				String state=old_data.optString(key);
				// A key counts as a deletion when its value is "false" in any letter case. Parsing
				// the key as a long lets only numbers into the IN clause. Example:
				// {"4":"FALSE","x":"false","9":"true"} leaves delIdsSb as ",4" and deletes id IN
				// (4).
				if(state.equalsIgnoreCase("FALSE")){
					//只接受数字id，避免拼接进SQL语句
					try{
						delIdsSb.append(","+Long.parseLong(key));
					}catch(NumberFormatException ex){
						//忽略无效id
					}
				}
			}
			
			if(delIdsSb.length()>0){
				// substring(1) drops the leading comma that each append adds.
				db.delete(table, "id IN ("+delIdsSb.substring(1)+")", null);
			}
		}
		
		JSONArray new_data=server_data.optJSONArray("new_data");
		if(new_data!=null && new_data.length()>0){
			for(int i=0;i<new_data.length();i++){
				JSONObject jo=new_data.optJSONObject(i);
				if(jo==null)
					continue;
				
				Youhui data=new Youhui();
				data.id=jo.optLong("id");
				data.map_id=jo.optLong("map_id");
				data.sort=jo.optInt("sort");
				data.title=jo.optString("title");
				data.subhead=jo.optString("subhead");
				data.cover_img=jo.optString("cover_img");
				data.cover_img1=jo.optString("cover_img1");
				data.cover_img2=jo.optString("cover_img2");
				data.add_time=jo.optLong("add_time");
				// readed is never read from the JSON, so every inserted entry is stored as unread.
				data.json_data=jo.optString("json_data");
				data.type=jo.optInt("type");
				data.type_content=jo.optString("type_content");
				
				// Deletes run before inserts within the same transaction. An id that is both
				// marked false and re-sent is therefore removed first and then inserted again.
				db.insert(table, "", buildValues(data));
			}
		}
		
		// Deletions and insertions commit together, or not at all if an exception skips this line.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
}
