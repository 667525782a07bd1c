/*
 * Holds one row of the poi table and converts its map coordinates into view coordinates for a
 * scaled, scrolled map rectangle.
 */
package cyberia.hqm.data;

import android.graphics.PointF;
import android.graphics.RectF;

public final class POI extends Entity {
	long poi_hmap_id;
	int x;
	int y;
	double lng;
	double lat;
	float priority;
	float name_priority;
	String name;
	String name_pic;
	String note;
	int type;
	String type_chs;
	long create_time;
	long update_time;
	long poi_id;
	String poi_id_detail;
	int catagory;
	int sort;
	boolean want;

	public boolean inViewRect(float mapScale, RectF mapRectf) {
		// The map point is scaled, then offset by the rectangle's corner, so x=100, scale 2 and
		// left 150 give viewx 50. It counts as inside only when strictly between 0 and the width,
		// and likewise for height, so points on an edge are excluded.
		float viewx = (x * mapScale) - mapRectf.left;
		float viewy = (y * mapScale) - mapRectf.top;
		return viewy > 0 && viewy < mapRectf.height() && viewx > 0
				&& viewx < mapRectf.width();
	}
	
	/**
	 * Same transform as inViewRect but without the bounds check, so off-screen points give
	 * negative or oversized values.
	 */
	public PointF getViewPosition(float mapScale, RectF mapRectf){
		return new PointF((x * mapScale) - mapRectf.left,
				(y * mapScale) - mapRectf.top);
	}

	public long getPoi_hmap_id() {
		return poi_hmap_id;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}

	public float getPriority() {
		return priority;
	}

	public float getName_priority() {
		return name_priority;
	}

	public String getName() {
		return name;
	}

	public String getName_pic() {
		return name_pic;
	}

	public String getNote() {
		return note;
	}

	public int getType() {
		return type;
	}

	public String getType_chs() {
		return type_chs;
	}

	public long getCreate_time() {
		return create_time;
	}

	public long getUpdate_time() {
		return update_time;
	}

	public long getPoi_id() {
		return poi_id;
	}

	public String getPoi_id_detail() {
		return poi_id_detail;
	}

	public int getCatagory() {
		return catagory;
	}

	public int getSort() {
		return sort;
	}

	public boolean isWant() {
		return want;
	}

	public void setWant(boolean want) {
		this.want = want;
	}
}
