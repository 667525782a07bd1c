/*
 * Shows the contact details of a Shop that arrives in the intent extra "entity" and closes at once
 * if that extra is missing. The phone fields dial the tapped number. The locate button searches
 * the POIs loaded from PoiDao for the one that belongs to this shop and stores it in the static
 * AppConstant.targetPOI. It then sets MainActivity.FOCUS_TAB_IDX to 1 and closes, so state is
 * handed over through shared statics rather than through an Intent.
 */
package cyberia.hqm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.ArrayList;

import cyberia.hqm.data.POI;
import cyberia.hqm.data.PoiDao;
import cyberia.hqm.data.Shop;

public final class AddrActivity extends BaseActivity implements OnClickListener {
	private Shop entity;
	private ArrayList<POI> poiList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addr);
		
		entity = (Shop) getIntent().getSerializableExtra("entity");
		if (entity == null) {
			finish();
			return;
		}
		
		setTitle(entity.getTitle());
		
		// phone
		TextView call1 = (TextView) this.findViewById(R.id.call1);
		TextView call2 = (TextView) this.findViewById(R.id.call2);
		if (entity.getPhone() != null) {
			// Only the first two comma-separated numbers are shown. For "111,222,333", call1 gets
			// "111", call2 gets "222" and the third is dropped.
			String[] phoneArr = entity.getPhone().split(",");
			if (phoneArr.length > 0) call1.setText(phoneArr[0]);
			if (phoneArr.length > 1) call2.setText(phoneArr[1]);
		}
		call1.setOnClickListener(this);
		call2.setOnClickListener(this);
		
		// address
		TextView txtAddr = (TextView) this.findViewById(R.id.txtAddr);
		txtAddr.setText(entity.getAddr());
		this.findViewById(R.id.shop_map_locate).setOnClickListener(this);
		
		//txtPath
		TextView txtPath = (TextView) this.findViewById(R.id.txtPath);
		txtPath.setText(entity.getPath());
		
		// txtTime
		TextView txtTime = (TextView) this.findViewById(R.id.txtTime);
		txtTime.setText(entity.getWork_time());
		
		// load POI
		poiList = new PoiDao(this).getPOIPoints();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.call1:
			case R.id.call2:
				TextView tv = (TextView) v;
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DIAL);
				// Dials whatever text the tapped view shows, so a view left without a number opens
				// the dialer with "tel:" alone.
				intent.setData(Uri.parse("tel:" + tv.getText()));
				startActivity(intent);
				break;
			case R.id.shop_map_locate:
				if (poiList == null || poiList.isEmpty()) break;
				// Cleared before the search so that a target left over from an earlier screen does
				// not stay set when nothing matches.
				AppConstant.targetPOI = null;
				for (POI p : poiList) {
					// Matches the POI's poi_hmap_id against the shop's poi_id, and the first match
					// wins.
					if (p.getPoi_hmap_id() == entity.getPoi_id()) {
						AppConstant.targetPOI = p;
						break;
					}
				}
				MainActivity.FOCUS_TAB_IDX = 1;
				finish();
				break;
		}
	}
}
