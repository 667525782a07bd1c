/*
 * Shows a POI passed in the intent extra "entity". If its poi_id_detail parses as JSON, the screen
 * shows the head image, name, intro, phone and address from it. Otherwise it shows only the POI
 * name and its category label. The want toggle is saved through PoiDao, and the map button puts
 * the POI in AppConstant.targetPOI and opens MainActivity on tab 1. ImageParser2 is sized before
 * any load and finished in onDestroy.
 */
package cyberia.hqm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyberia.hqm.data.POI;
import cyberia.hqm.data.PoiDao;
import cyberia.hqm.parser.ImageParser2;
import cyberia.hqm.util.DensityUtil;

public final class HotDetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Opened in a browser by the app-link button.
	 */
	private static final String URL_APP_DOWNLOAD = "http://click.hm.baidu.com/app.gif?ap=YOUR_APP_ID&ch=3491&au=http%3A%2F%2Fwww.app-vendor.example%2Fredirect%2Fto.php%3Fp%3Dguide";
	private final ImageParser2 imgParser = new ImageParser2();
	private POI entity;
	private PoiDao poiDao;
	private CustomToast toast;
	private TextView txtWantStatus;
	private String[] entries_catagory;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Target size of 320x200 dp, converted to pixels for this screen's density.
		imgParser.setExpectedImgSize(DensityUtil.dip2px(this, 320), DensityUtil.dip2px(this, 200));
		setTitle(R.string.bottom_tab0);
		bottom.setSelection(0);
		// Back clicks from the top bar come to onClick, where the iconBack case closes the screen.
		top.setBackClickListener(this);
		setContentView(R.layout.activity_hot_detail);
		entries_catagory = getResources().getStringArray(R.array.entries_hot_category);
		
		entity = (POI) getIntent().getSerializableExtra("entity");
		if (entity == null) {
			Toast.makeText(getApplicationContext(), "null poi", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		JSONObject poi_id_detail = null;
		// If parsing fails, poi_id_detail stays null, which selects the fallback branch in
		// displaySpendInfo.
		try {
			poi_id_detail = new JSONObject(entity.getPoi_id_detail());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		poiDao = new PoiDao(this);
		
		// 地图显示, 想看
		findViewById(R.id.btnMapShow).setOnClickListener(this);
		findViewById(R.id.btnWant).setOnClickListener(this);
		findViewById(R.id.btnAppLink).setOnClickListener(this);
		txtWantStatus = (TextView) this.findViewById(R.id.txtWantStatus);
		updateBtnWantStatus();
		displaySpendInfo(poi_id_detail); // 消费点信息及广告
		toast = new CustomToast(this);
		toast.setGravity(Gravity.TOP, 0, 200);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imgParser.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMapShow:
			AppConstant.targetPOI = entity;
			MainActivity.FOCUS_TAB_IDX = 1;
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
			break;
		case R.id.btnWant:
			// The flag is flipped, saved and then redrawn, and the toast appears only when the POI
			// was added, not when it was removed.
			entity.setWant(!entity.isWant());
			poiDao.updatePOIWantStatus(entity);
			updateBtnWantStatus();
			if (entity.isWant()) toast.show(R.string.added_to_map);
			break;
		case R.id.btnAppLink: // 下载APP
			Uri uri = Uri.parse(URL_APP_DOWNLOAD);  
	        Intent it = new Intent(Intent.ACTION_VIEW,uri);  
	        // Opens the download link in a new task.
	        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	        startActivity(it);
	        break;
		case R.id.iconBack:
			finish();
			break;
		}
	}
	
	private void updateBtnWantStatus() {
		if (entity.isWant()) {
			txtWantStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_want_yes, 0, 0, 0);
			txtWantStatus.setText(R.string.want_cancel);
		} else {
			txtWantStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_want, 0, 0, 0);
			txtWantStatus.setText(R.string.want_submit);
		}
	}
	
	// 商家信息
	private void displaySpendInfo(JSONObject spend_json) {
		SuitHeightImageView imgHead = (SuitHeightImageView) this.findViewById(R.id.imgHead);
		TextView txtPoiTitle = (TextView) this.findViewById(R.id.txtPoiTitle);
		TextView txtIntro = (TextView) this.findViewById(R.id.txtIntro);
		TextView txtAppHint = (TextView) this.findViewById(R.id.txtAppHint);
		if (spend_json == null) {
			imgHead.setVisibility(View.GONE);
			this.findViewById(R.id.boxContact).setVisibility(View.GONE); 
			txtPoiTitle.setText(entity.getName());
			
			// Only indexes from 1 up to length-2 get a label. With 5 entries, 1 to 3 are shown,
			// while 0 and 4 get the placeholder text.
			if (entity.getCatagory() > 0 && entity.getCatagory() < entries_catagory.length - 1) {
				txtIntro.setText(entries_catagory[entity.getCatagory()]);
			} else {
				txtIntro.setText("===未选择===");
			}
			txtAppHint.setText(R.string.hint_download_2);
		} else {
			// image
			imgHead.setOnSizeResetListener(new SuitHeightImageView.OnSizeResetListener() {
				@Override
				public void onSizeReset(ImageView v, int imgWidth, int imgHeight) {
					int width = v.getWidth() > 0 ? v.getWidth() : AppConstant.SCREEN_WIDTH;
					float view_height = (float) width * imgHeight / imgWidth;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, (int)view_height);
					v.setLayoutParams(params);
				}
			});
			
			String head_img = "";
			JSONArray imgs = spend_json.optJSONArray("imgs");
			// Only the first image is used, and an empty or missing list hides the image view.
			if (imgs != null && imgs.length() > 0) head_img = imgs.optString(0);
			if (TextUtils.isEmpty(head_img)) {
				imgHead.setVisibility(View.GONE);
			} else {
				// A relative path gets the host in front, and the size suffix is added only once:
				// "a.jpg" becomes IMG_URL_HOST + "a.jpg-640x0".
				if (!head_img.startsWith("http")) {
					head_img = AppConstant.IMG_URL_HOST + head_img;
				}
				if (!head_img.endsWith("-640x0")) head_img += "-640x0";
				
				imgHead.setTag(head_img);
				imgParser.loadBitmap(imgHead);
			}
			
			// name
			String spend_name = spend_json.optString("name");
			txtPoiTitle.setText(spend_name);
			txtAppHint.setText(getString(R.string.hint_download_1, spend_name));
			
			// intro
			txtIntro.setText(spend_json.optString("intro"));
			
			// contact
			String tel = null, addr = null;
			// If json_data is missing, tel and addr stay null, and optString gives "" for a
			// missing key, so the isEmpty checks below handle both cases.
			JSONObject json_data = spend_json.optJSONObject("json_data");
			if (json_data != null) {
				tel = json_data.optString("tel");
				addr = json_data.optString("addr");
			}
			TextView txtPhone = (TextView) findViewById(R.id.txtPhone);
			txtPhone.setText(tel);
			TextView txtAddr = (TextView) findViewById(R.id.txtAddr);
			txtAddr.setText(addr);
			// Each row shows only when it has text. The divider needs both rows, and the box hides
			// only when both are empty: a phone with no address shows the box and the phone row
			// but no divider.
			findViewById(R.id.linePhone).setVisibility(TextUtils.isEmpty(tel) ? View.GONE : View.VISIBLE);
			findViewById(R.id.lineAddr).setVisibility(TextUtils.isEmpty(addr) ? View.GONE : View.VISIBLE);
			findViewById(R.id.divider).setVisibility((TextUtils.isEmpty(tel) || TextUtils.isEmpty(addr)) ? View.GONE : View.VISIBLE);
			findViewById(R.id.boxContact).setVisibility(TextUtils.isEmpty(tel) && TextUtils.isEmpty(addr) ? View.GONE : View.VISIBLE);
		}
	}

}
