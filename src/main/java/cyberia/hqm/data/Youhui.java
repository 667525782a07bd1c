/*
 * Record for one row of the "youhui" table. Its fields are package-private, so YouhuiDao in the
 * same package fills them directly, while outside code reads them only through the getters. readed
 * mirrors the row's read flag.
 */
package cyberia.hqm.data;

public final class Youhui extends Entity {

	long id;
	long map_id;
	String title;//优惠的标题
	String subhead;//副标题
	int sort;//排序字段
	int type;//类型
	String type_content;//类型对应的内容
	String cover_img;//封面图
	String cover_img1,cover_img2;
	String json_data;//其他数据
	long add_time;//添加时间
	boolean readed;
	
	//==getter method==//
	public long getId() {
		return id;
	}
	public long getMap_id() {
		return map_id;
	}
	public String getTitle() {
		return title;
	}
	public String getSubhead() {
		return subhead;
	}
	public int getSort() {
		return sort;
	}
	public int getType() {
		return type;
	}
	public String getType_content() {
		return type_content;
	}
	public String getCover_img() {
		return cover_img;
	}
	public String getCover_img1() {
		return cover_img1;
	}
	public String getCover_img2() {
		return cover_img2;
	}
	public String getJson_data() {
		return json_data;
	}
	public long getAdd_time() {
		return add_time;
	}
	public boolean isReaded() {
		return readed;
	}
	
}
