package cyberia.hqm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import cyberia.hqm.data.Shop;
import cyberia.hqm.data.Youhui;
import cyberia.hqm.parser.ImageParser1;
import cyberia.hqm.util.PackageUtil;

public final class HqmFragment extends Fragment implements View.OnClickListener {

	private LinearLayout addrBox, youhuiBox;
	private View iconNew;

	/**
	 * The address opened in WebActivity when btnMoreApp is tapped.
	 */
	private static final String URL_MORE_APP = "http://www.travelguide.example/guide.recommended_for_android/desid-1/product-map";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_hqm, container, false);
		// The back icon is hidden, so no back listener is passed.
		new LayoutTop(contentView.findViewById(R.id.top), null).setBackIconVisible(false);

		this.addrBox = (LinearLayout) contentView.findViewById(R.id.addrBox);
		this.youhuiBox = (LinearLayout) contentView.findViewById(R.id.youhuiBox);
		this.iconNew = contentView.findViewById(R.id.iconNew);

		contentView.findViewById(R.id.btnCopyright).setOnClickListener(this);
		contentView.findViewById(R.id.btnFeedback).setOnClickListener(this);
		// The More App button is shown by default and hidden only when the CYBERIA_MORE_APP metadata
		// is false.
		if (PackageUtil.getMetaDataBoolValue(getActivity(), "CYBERIA_MORE_APP", true)) {
			contentView.findViewById(R.id.btnMoreApp).setOnClickListener(this);
		} else {
			contentView.findViewById(R.id.btnMoreApp).setVisibility(View.GONE);
		}
		return contentView;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id. Only the three buttons wired in onCreateView reach this method.
		switch (v.getId()) {
			case R.id.btnMoreApp:
				startActivity(new Intent(getActivity(), WebActivity.class).putExtra("title", getString(R.string.btn_more_app)).putExtra("url", URL_MORE_APP));
				break;
			case R.id.btnFeedback:
				startActivity(new Intent(getActivity(), FeedbackActivity.class));
				break;
			case R.id.btnCopyright:
				startActivity(new Intent(getActivity(), CopyrightActivity.class));
				break;
			default:
				break;
		}
	}

	/**
	 * Needs the fields set in onCreateView. It clears old rows before adding new ones, and the
	 * counter i hides the divider on the first row only.
	 */
	public void displayShopInfo(ArrayList<Shop> data) {
		addrBox.removeAllViews();
		int i = 0;
		for (Shop entity : data) {
			View item = View.inflate(getActivity(), R.layout.item_addr, null);
			addrBox.addView(item);
			item.setTag(entity);
			item.setOnClickListener(onAddrItemClick);
			item.findViewById(R.id.divider).setVisibility(i != 0 ? View.VISIBLE : View.GONE);
			i++;

			TextView txtShopName = (TextView) item.findViewById(R.id.txtShopName);
			txtShopName.setText(entity.getTitle());

			TextView txtShopPhone = (TextView) item.findViewById(R.id.txtShopPhone);
			txtShopPhone.setText(entity.getPhone());

			TextView txtShopPosition = (TextView) item.findViewById(R.id.txtShopPosition);
			txtShopPosition.setText(entity.getPath());
		}
	}

	//商户列表的点击监听
	private View.OnClickListener onAddrItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the Shop set in displayShopInfo, and it is passed on whole as the
			// "entity" extra.
			Shop entity = (Shop) v.getTag();
			if (entity != null) {
				startActivity(new Intent(getActivity(), AddrActivity.class).putExtra("entity", entity));
			}
		}
	};

	//优惠
	public void displayYouhuiList(ArrayList<Youhui> data, ImageParser1 imgParser) {
		// The marker shows when at least one offer is unread. The loop stops at the first unread
		// one, and null or empty data keeps the marker hidden.
		boolean shouldShowNew = false;
		if (data != null && !data.isEmpty()) {
			for (Youhui entity : data) {
				if (!entity.isReaded()) {
					shouldShowNew = true;
					break;
				}
			}
		}
		iconNew.setVisibility(shouldShowNew ? View.VISIBLE : View.GONE);

		youhuiBox.removeAllViews();
		int i = 0;
		for (Youhui entity : data) {
			View item = View.inflate(getActivity(), R.layout.item_fav, null);
			youhuiBox.addView(item);
			item.setTag(entity);
			item.setOnClickListener(onYouhuiItemClick);
			item.findViewById(R.id.divider).setVisibility(i > 0 ? View.VISIBLE : View.GONE);
			i++;

			TextView txtTitle = (TextView) item.findViewById(R.id.txtTitle);
			txtTitle.setText(entity.getTitle());
			// arr_2 marks an unread offer and arr_3 marks a read one.
			txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, entity.isReaded() ? R.drawable.arr_3 : R.drawable.arr_2, 0);

			TextView txtDes = (TextView) item.findViewById(R.id.txtDes);
			txtDes.setText(entity.getSubhead());//副标题

			ImageView imgThumb = (ImageView) item.findViewById(R.id.imgThumb);
			// A thumbnail loads only when there is a cover image. Rows are freshly inflated, so no
			// old image has to be cleared.
			if (!TextUtils.isEmpty(entity.getCover_img())) {
				imgThumb.setTag(entity.getCover_img());
				imgParser.loadBitmap(imgThumb);
			}

		}
	}

	private View.OnClickListener onYouhuiItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Youhui entity = (Youhui) v.getTag();
			if (entity != null) {
				// Type 1 opens TipActivity with the entity. Type 2 opens type_content as a web
				// address and does nothing when it is empty. Any other type shows a toast.
				switch (entity.getType()) {
					case 1:
						startActivity(new Intent(getActivity(), TipActivity.class).putExtra("entity", entity));
						break;
					case 2:
						String type_content = entity.getType_content();
						if (type_content != null && type_content.length() > 0) {
							startActivity(new Intent(getActivity(), WebActivity.class).putExtra("title", entity.getTitle()).putExtra("url", type_content));
						}
						break;
					default:
						Toast.makeText(getActivity(), "未知的type", Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	};

}
