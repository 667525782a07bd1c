/*
 * Drives a banner strip that shows one Banner at a time and flips to the next every 10 seconds
 * with a slide-out/slide-in animation. A java.util.Timer fires on its own thread and sends a
 * message to a Handler, which advances cur_idx and starts the flip on the handler's thread. Images
 * load through ImageParser1, so setImgParser must come before initData for the first image to
 * load. Pressing the close icon hides the strip and stores the close time in preferences.
 */
package cyberia.hqm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import cyberia.hqm.data.Banner;
import cyberia.hqm.parser.ImageParser1;
import cyberia.hqm.util.PrefUtil;
import cyberia.hqm.util.TimeUtil;

final class BannerArea implements OnClickListener, SuitHeightImageView.OnSizeResetListener {
	private final View layout;
	private final SuitHeightImageView bannerImg;
	private ArrayList<Banner> adList;
	private ImageParser1 imgParser;
	private int cur_idx;
	private Timer timer;
	/**
	 * Created with no Looper argument, so it binds to the thread that built BannerArea. The index
	 * wraps around: with 3 banners it goes 1, 2, 0, 1.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			cur_idx++;
			if (cur_idx >= adList.size()) cur_idx = 0;
			flipAction(adList.get(cur_idx));
		}
	};
	private OnBannerClickListener onBannerClickListener;

	public BannerArea(Context context, View layout) {
		this.layout = layout;
		this.bannerImg = (SuitHeightImageView) layout.findViewById(R.id.bannerImg);
		bannerImg.setOnSizeResetListener(this);
		layout.findViewById(R.id.icoClose).setOnClickListener(this);
		layout.setVisibility(View.GONE);
	}
	
	public void setCloseAble(boolean closeAble) {
		layout.findViewById(R.id.icoClose).setVisibility(closeAble ? View.VISIBLE : View.GONE);
	}
	
	public void setImgParser(ImageParser1 imgParser) {
		this.imgParser = imgParser;
	}
	
	public void setOnBannerClickListener(OnBannerClickListener onBannerClickListener) {
		this.onBannerClickListener = onBannerClickListener;
		this.layout.setOnClickListener(this);
	}

	public void initData(ArrayList<Banner> adList) {
		// The old timer is cancelled first so that calling initData again never leaves two timers
		// flipping the same view.
		cancelTimingFlip();
		this.adList = adList;
		// A null or empty list returns before the strip is made visible, so it keeps its current
		// visibility.
		if (adList == null || adList.isEmpty()) return;
		
		layout.setVisibility(View.VISIBLE);
		cur_idx = 0;
		setBannerItem(adList.get(cur_idx));
		
		// set flip timer
		if (adList.size() > 1) {
			timer = new Timer();
			// First tick fires after 10 seconds, so item 0 shows as long as the others.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The handler ignores the message's what value and only counts arrivals.
					BannerArea.this.handler.sendEmptyMessage(9);
				}
				
			}, 10000, 10000);
		}
	}
	
	public void cancelTimingFlip() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		// Stops a flip that is still running, so no slide animation is left on the image.
		bannerImg.clearAnimation();
	}
	
	public void disappear() {
		cancelTimingFlip();
		layout.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icoClose:
			disappear();
			PrefUtil.putLong("banner_close_time", TimeUtil.nowTimeStamp());
			break;
		default:
			// The layout's tag is the Banner currently shown, set in setBannerItem. Only clicks on
			// the layout reach this branch, and only after setOnBannerClickListener has been
			// called.
			Banner entity = (Banner) v.getTag();
			if (entity != null && onBannerClickListener != null) {
				onBannerClickListener.onBannerClick(entity);
			}
			break;
		}
	}
	
	@Override
	public void onSizeReset(ImageView v, int imgWidth, int imgHeight) {
		// Falls back to SCREEN_WIDTH while the view is not yet measured. The height keeps the
		// image's aspect ratio: at width 640 with a 1280x400 image, the height is 640*400/1280 =
		// 200.
		int width = v.getWidth() > 0 ? v.getWidth() : AppConstant.SCREEN_WIDTH;
		float view_height = (float) width * imgHeight / imgWidth;
		v.setLayoutParams(new FrameLayout.LayoutParams(width, (int)view_height));
	}
	
	private void setBannerItem(Banner entity) {
		// The image address goes into the view's tag before loadBitmap is called on that view.
		bannerImg.setTag(entity.getBanner_img());
		if (imgParser != null) imgParser.loadBitmap(bannerImg);
		layout.setTag(entity);
	}
	
	/**
	 * anim1 moves the current image up by its own height (0 to -1) over 640 ms. When it ends, the
	 * item is swapped and anim2 brings the new one down from -1 to 0. The click target changes
	 * only at that swap.
	 */
	private void flipAction(final Banner entity) {
		final TranslateAnimation anim2 = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF,
			0.0f,
			Animation.RELATIVE_TO_SELF,
			0.0f,
			Animation.RELATIVE_TO_SELF,
			-1.0f,
			Animation.RELATIVE_TO_SELF,
			0.0f);
		anim2.setDuration(640);
		
		TranslateAnimation anim1 = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF,
			0.0f,
			Animation.RELATIVE_TO_SELF,
			0.0f,
			Animation.RELATIVE_TO_SELF,
			0.0f,
			Animation.RELATIVE_TO_SELF,
			-1.0f);
		anim1.setDuration(640);
		
		anim1.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				setBannerItem(entity);
				bannerImg.startAnimation(anim2);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		
		bannerImg.startAnimation(anim1);
	}
	
	interface OnBannerClickListener{
		void onBannerClick(Banner entity);
	}

}
