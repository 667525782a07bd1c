/*
 * Lists places (POI) for a search keyword or a category index, both read from the launching
 * intent; a non-empty keyword wins over the category. The list is reloaded from PoiDao on every
 * onResume, so changes made on the detail screen show up on return. Each row shows a name, a note,
 * an optional thumbnail and a favourite icon that toggles and saves the want flag. A keyword
 * search with no results shows a toast and closes the screen.
 */
package cyberia.hqm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cyberia.hqm.data.POI;
import cyberia.hqm.data.PoiDao;
import cyberia.hqm.parser.ImageParser1;
import cyberia.hqm.util.DensityUtil;

public final class HotListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	static final String EXTRA_KEYWORD = "keyword";
	static final String EXTRA_CATAGORY = "catagory";

	private ListView listView;
	private LayoutInflater layoutInflater;
	private PoiDao poiDao;
	private HotAdapter adapter;

	//自定义Toast
	private CustomToast toast;

	//分类名称列表
	private String[] entries_catagory;

	//关键字
	private String keyword;
	//分类
	private int catagory;

	private final ImageParser1 imgParser = new ImageParser1();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bottom.setSelection(0);
		// Ten dp of padding is converted to pixels, so the spacing is the same on any screen
		// density.
		final int spacing = DensityUtil.dip2px(this, 10);
		container.setPadding(spacing, spacing, spacing, spacing);
		setContentView(R.layout.activity_hot_list);

		entries_catagory = getResources().getStringArray(R.array.entries_hot_category);

		this.keyword = getIntent().getStringExtra(EXTRA_KEYWORD);
		// With no category extra the default is 0, which shows the favourite list.
		this.catagory = getIntent().getIntExtra(EXTRA_CATAGORY, 0);
		// The title comes from the category name only when the index is inside the array. Any
		// other index keeps the default title.
		if (!TextUtils.isEmpty(keyword)) {
			setTitle("搜索结果");
		} else if (catagory >= 0 && catagory < entries_catagory.length) {
			setTitle(entries_catagory[catagory]);
		}

		poiDao = new PoiDao(this);
		layoutInflater = LayoutInflater.from(this);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new HotAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		toast = new CustomToast(this);
		toast.setGravity(Gravity.TOP, 0, 200);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The image loader is finished after super.onDestroy, once the screen is gone.
		imgParser.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(keyword)) {
			adapter.setData(poiDao.getPoiByKeyword(keyword));
		} else {
			// The same mapping as the home tab's rows. 0 loads favourites, the last index or any
			// higher one loads category 0, and any other index loads its own category. With 16
			// entries, catagory 15 calls getPoiByCatagory(0) and catagory 4 calls
			// getPoiByCatagory(4).
			if (catagory == 0) {
				adapter.setData(poiDao.getWantPOIs());//常去
			} else if (catagory >= entries_catagory.length - 1) {
				adapter.setData(poiDao.getPoiByCatagory(0));//其他
			} else {
				adapter.setData(poiDao.getPoiByCatagory(catagory));
			}
		}
		adapter.notifyDataSetChanged();

		//ListView的Footer部分
		listView.setFooterDividersEnabled(adapter.getCount() < 8);

		// Only an empty keyword search closes the screen. An empty category list stays open with
		// no rows.
		if (adapter.getCount() <= 0 && !TextUtils.isEmpty(keyword)) {
			Toast.makeText(getApplicationContext(), "没有找到" + keyword + "相关的去处", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns null for positions outside the data, and the null check skips those.
		POI poi = adapter.getItem(position);
		if (poi != null) {
			startActivity(new Intent(this, HotDetailActivity.class).putExtra("entity", poi));
		}
	}

	//切换想去状态
	private View.OnClickListener onIcoWantClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the POI bound in getView. Toggling changes the same object held by the
			// adapter, so the row keeps the new state when it is redrawn. A toast appears only
			// when the place is added, not when it is removed.
			POI poi = (POI) v.getTag();
			if (poi != null) {
				poi.setWant(!poi.isWant());
				poiDao.updatePOIWantStatus(poi);//修改想去字段
				((ImageView) v).setImageResource(poi.isWant() ? R.drawable.ico_want_yes : R.drawable.ico_want);
				if (poi.isWant()) {
					toast.show(R.string.added_to_map);
				}
			}
		}
	};

	//去处列表
	private class HotAdapter extends BaseAdapter {
		private ArrayList<POI> data;

		public void setData(ArrayList<POI> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public POI getItem(int position) {
			// Returns null instead of throwing when the data is null or the position is out of
			// range.
			return data != null && position >= 0 && position < data.size() ? data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_hot, null);
			}

			// A direct get is used because ListView only asks for positions below getCount.
			POI poi = data.get(position);
			JSONObject poi_id_detail = null;
			try {
				// If poi_id_detail cannot be parsed, the object stays null, and the note and
				// thumbnail fall back below.
				poi_id_detail = new JSONObject(poi.getPoi_id_detail());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
			txtName.setText(poi.getName());

			TextView txtNote = (TextView) convertView.findViewById(R.id.txtNote);
			// The note uses, in order, a non-empty intro, then the category name for ids 1 to
			// length-2, then "未归类". With 16 entries, a place in category 0 or 15 shows "未归类".
			if (poi_id_detail != null && poi_id_detail.has("intro") && poi_id_detail.optString("intro").length() > 0) {
				txtNote.setText(poi_id_detail.optString("intro"));
			} else if (poi.getCatagory() > 0 && poi.getCatagory() < entries_catagory.length - 1) {
				txtNote.setText(entries_catagory[poi.getCatagory()]);
			} else {
				txtNote.setText("未归类");
			}

			ImageView imgThumb = (ImageView) convertView.findViewById(R.id.imgThumb);
			// Rows are recycled, so the old bitmap is cleared first; otherwise a reused row would
			// show the previous place's image until the new one loads.
			imgThumb.setImageBitmap(null);
			if (poi_id_detail != null) {
				String cover_img = poi_id_detail.optString("cover_img");
				if (!TextUtils.isEmpty(cover_img)) {
					// Names not starting with "http" are made into a full address with a fixed
					// host and the -270x220 suffix.
					if (!cover_img.startsWith("http")) {
						cover_img = "http://img.travelguide.example/" + cover_img + "-270x220";//小图
					}
					// The address is put in the view's tag before the view is passed to
					// loadBitmap.
					imgThumb.setTag(cover_img);
					imgParser.loadBitmap(imgThumb);
				}
			}

			ImageView icoWant = (ImageView) convertView.findViewById(R.id.icoWant);
			// The tag is set again on every getView, so a recycled icon always points at the POI
			// of its current row.
			icoWant.setTag(poi);
			icoWant.setOnClickListener(onIcoWantClick);
			icoWant.setImageResource(poi.isWant() ? R.drawable.ico_want_yes : R.drawable.ico_want);
			return convertView;
		}

	}

}
