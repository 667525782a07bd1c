/*
 * Holds one row of the shop table, with its title, phone, addr, path, work_time and poi_id fields
 * exposed through read-only getters.
 */
package cyberia.hqm.data;

/** 店铺信息 */
@SuppressWarnings("serial")
public final class Shop extends Entity {
	String title;
	String phone;
	String addr;
	String path;
	String work_time;
	long poi_id;

	public String getTitle() {
		return title;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddr() {
		return addr;
	}

	public String getPath() {
		return path;
	}

	public String getWork_time() {
		return work_time;
	}

	public long getPoi_id() {
		return poi_id;
	}
}
