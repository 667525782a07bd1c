/*
 * Builds the home tab: a search box, a banner strip and a column of category rows that each open
 * HotListActivity. onCreateView inflates the layout, wires the search and banner listeners and
 * keeps the views in fields. The host then calls onActivityResume, which refills the banner or
 * hides it when there is no network. It also rebuilds every category row, marking each one by
 * whether PoiDao holds matching places. onDestroy stops the banner's timed flipping.
 */
package cyberia.hqm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyberia.hqm.data.Banner;
import cyberia.hqm.data.BannerDao;
import cyberia.hqm.data.PoiDao;
import cyberia.hqm.parser.ImageParser1;

public final class HotFragment extends Fragment implements View.OnClickListener {

	private EditText inputSearch;
	private BannerArea bannerArea;
	private LinearLayout catagoryBox;

	//分类基础图标的顺序必须与“res/values/arrays.xml”中的“entries_hot_category”的设置顺序一致
	private final int[] catagory_icos = new int[]{
		R.drawable.catagory_0, R.drawable.catagory_1, R.drawable.catagory_2, R.drawable.catagory_3,
		R.drawable.catagory_4, R.drawable.catagory_5, R.drawable.catagory_6, R.drawable.catagory_7,
		R.drawable.catagory_8, R.drawable.catagory_9, R.drawable.catagory_10, R.drawable.catagory_11,
		R.drawable.catagory_12, R.drawable.catagory_13, R.drawable.catagory_14,
		R.drawable.catagory_else,
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Uses bannerArea and catagoryBox from onCreateView, so it must only run once the view exists.
	 * Each call clears the rows and rebuilds them, so repeated resumes never add duplicate rows.
	 */
	public void onActivityResume(boolean isNetworkEnable, ImageParser1 imgParser, BannerDao bannerDao, PoiDao poiDao) {
		//banner start
		if (isNetworkEnable) {
			bannerArea.setImgParser(imgParser);
			bannerArea.initData(bannerDao.getAll(2));
		} else {
			bannerArea.disappear();
		}
		//catagory start
		catagoryBox.removeAllViews();
		final String[] entries_catagory = getActivity().getResources().getStringArray(R.array.entries_hot_category);
		// The loop index is the category id. It is stored as the row tag, which onClick reads
		// back.
		for (int i = 0; i < entries_catagory.length; i++) {
			View item = View.inflate(getActivity(), R.layout.item_catagory, null);
			catagoryBox.addView(item);
			item.setTag(i);
			item.setOnClickListener(this);
			TextView txtName = (TextView) item.findViewById(R.id.txtName);
			// With 16 icons and, say, 18 entries, rows 16 and 17 get catagory_0, while row 15 gets
			// catagory_else.
			int ico_left = i < catagory_icos.length ? catagory_icos[i] : catagory_icos[0];
			int ico_right = R.drawable.arr_3;
			try {
				// Row 0 checks favourite places (want>0), the last row checks catagory=0, and each
				// other row checks its own index. With 16 entries, row 15 queries catagory=0 and
				// row 3 queries catagory=3. arr_2 marks rows that have data and arr_3 marks empty
				// ones. HotListActivity uses the same index mapping.
				if (i == 0) {
					//常去
					ico_right = poiDao.hasData("want>0") ? R.drawable.arr_2 : R.drawable.arr_3;
				} else if (i >= entries_catagory.length - 1) {
					//其他
					ico_right = poiDao.hasData("catagory=0") ? R.drawable.arr_2 : R.drawable.arr_3;
				} else {
					ico_right = poiDao.hasData("catagory=" + i) ? R.drawable.arr_2 : R.drawable.arr_3;
				}
			} catch (Exception e) {
				// If the query fails, the row keeps the arr_3 arrow set above, so the row is still
				// added.
				e.printStackTrace();
			}
			txtName.setText(entries_catagory[i]);
			txtName.setCompoundDrawablesWithIntrinsicBounds(ico_left, 0, ico_right, 0);

			View divider = item.findViewById(R.id.divider);
			// The first row has no divider above it.
			divider.setVisibility(i > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_hot, container, false);
		// A null back listener is passed because the back icon is hidden straight away.
		LayoutTop top = new LayoutTop(contentView.findViewById(R.id.top), null);
		top.setBackIconVisible(false);
		top.setTitle(R.string.bottom_tab0);

		this.inputSearch = (EditText) contentView.findViewById(R.id.inputSearch);
		inputSearch.clearFocus();
		inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handles both the IME search action and a hardware Enter key. It returns true for
				// either, even when the keyword is blank, so the editor does not run its default
				// action; a key searches on its up only, not on its down as well.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// The keyword is trimmed, so input of only spaces counts as empty and starts
					// no search.
					String keyword = inputSearch.getText().toString().trim();
					if (!TextUtils.isEmpty(keyword) && (null == event || event.getAction() == KeyEvent.ACTION_UP)) {
						startActivity(new Intent(getActivity(), HotListActivity.class).putExtra(HotListActivity.EXTRA_KEYWORD, keyword));
					}
					return true;
				}
				return false;
			}
		});

		this.bannerArea = new BannerArea(getActivity(), contentView.findViewById(R.id.bannerLayout));
		// The banner cannot be closed by the user on this screen.
		bannerArea.setCloseAble(false);
		bannerArea.setOnBannerClickListener(new BannerArea.OnBannerClickListener() {
			@Override
			public void onBannerClick(Banner entity) {
				// Banners with an empty link ignore taps. The rest open in WebActivity without a
				// back stack of visited pages.
				if (!TextUtils.isEmpty(entity.getLink())) {
					startActivity(new Intent(getActivity(), WebActivity.class)
							.putExtra("title", entity.getTitle())
							.putExtra("url", entity.getLink())
							.putExtra("url_history_stack", false)
					);
				}
			}
		});

		this.catagoryBox = (LinearLayout) contentView.findViewById(R.id.catagoryBox);

		return contentView;
	}

	@Override
	public void onDestroy() {
		// The flip timer is cancelled before super.onDestroy, so the banner stops changing once
		// the fragment is gone.
		bannerArea.cancelTimingFlip();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The tag is the boxed row index set in onActivityResume, so it reaches HotListActivity
		// unchanged.
		int catagory = (Integer) v.getTag();
		startActivity(new Intent(getActivity(), HotListActivity.class).putExtra(HotListActivity.EXTRA_CATAGORY, catagory));
	}

}
