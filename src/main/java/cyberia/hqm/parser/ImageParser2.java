/*
 * Loads bitmaps into ImageViews off the UI thread: loadBitmap takes the url from the view's tag,
 * shows a soft-referenced cached bitmap at once, and otherwise queues the view on one lazily
 * started LoaderThread. The loader takes the oldest queued view, decodes it through getImage,
 * caches the result and posts it to the view through the Handler. A single lock object carries the
 * waiting: the loader waits on it while idle, and load() and finish() notify it. lockDownload and
 * notifyDownload hold and release queued work through the shared wait flag.
 */
package cyberia.hqm.parser;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import cyberia.hqm.util.FileUtil;
import cyberia.hqm.util.MD5;

/**
 * 异步图片加载
 * 
 * 1. wait notify实现线程暂停和继续
 * 2. 使用软引用
 */
final public class ImageParser2 {

	protected static final String HTTP_PREFIX = "http";
	/**
	 * Created on the thread that constructs the parser and bound to its Looper, so the posted
	 * setImageBitmap calls run on that thread.
	 */
	private Handler handler = new Handler();
	private static final String TAG = "ImageParser";
	
	private LoaderThread thread;
	private boolean isFinish = false;
    private Object lock= new Object();
	/**
	 * Read on the UI thread, filled by the loader and cleared by the release thread.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache =
			Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private Point expectedSize;
	
	/**
	 * 构造器
	 */
	public ImageParser2() {
	}
	
	/**
	 * 加载图片
	 * @param imageView the imageView to load image to
	 */
	public void loadBitmap(ImageView imageView) {
		String url = (String) imageView.getTag();
		
		//1.如果图片本地有缓存，使用缓存
		SoftReference<Bitmap> reference = imageCache.get(url);
		// A reference whose bitmap the collector has reclaimed is dropped, and the view falls
		// through to the loader, whose later put replaces the entry.
		if (reference != null) {
			Bitmap image = reference.get();
			if (image != null) {
				imageView.setImageBitmap(image);
				return;
			}
			//缓存中图片错误的情况，不再处理，直接异步加载
			Log.e(TAG, "cache bitmap is null");
			imageCache.remove(url);
		}
		
		//2.图片缓存没有命中，异步加载
		if (thread == null) {
			thread = new LoaderThread();
			thread.start();
			SystemClock.sleep(100);
		}
		thread.load(imageView, url);
	}
	
	/**
	 * pause thread for while
	 */
	public void lockDownload() {
		if (thread != null) {
			// Takes effect in the loader loop: queued views stay untouched until notifyDownload or
			// the next load() clears the flag.
			thread.mIsWait = true;
		}
	}
	
	/**
	 * continuing thread for work
	 */
	public void notifyDownload() {
		if (thread != null) {
			thread.mIsWait = false;
		}
	}
	
	/**
	 * 结束加载线程，并延迟释放图片缓存
	 */
	public void finish() {
		isFinish = true;
		synchronized (lock) {
			lock.notify();
		}
		
		try {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					//简单延迟
					SystemClock.sleep(2000);
					releaseBitmapCache();
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注销时，将图片缓存中的Bitmap对象回收掉
	 */
	private void releaseBitmapCache() {
		if (imageCache != null) {
			synchronized (imageCache) {
				for (Entry<String, SoftReference<Bitmap>> entry : imageCache.entrySet()) {
					Bitmap image = entry.getValue().get();
					if (image != null) {
						image.recycle();
					}
				}
				imageCache.clear();
			}
		}
	}

	/**
	 * 设置期望的图片尺寸，用于采样加载
	 * @param expectedWidth
	 * @param expectedHeight
	 */
	public void setExpectedImgSize(int expectedWidth, int expectedHeight) {
		expectedSize = new Point(expectedWidth, expectedHeight);
	}

	/**
	 * Only the "http" prefix is tested, so https urls also take the download branches. Other urls
	 * are file names under FileUtil's folder. Http urls are stored under their MD5 file name, and
	 * loadImg downloads them when that file is missing.
	 */
	private Bitmap getImage(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		
		Bitmap bm = null;
		if (expectedSize == null) {
			if (!url.startsWith(HTTP_PREFIX)) {
				bm = FileUtil.getInstance().loadImage(url);
			} else {
				String fileName = MD5.getMD5FileName(url);
				bm = FileUtil.getInstance().loadImg(fileName, url);
			}
		} else {
			if (!url.startsWith(HTTP_PREFIX)) {
				bm = FileUtil.getInstance().loadImg(url, null, expectedSize);
			} else {
				String fileName = MD5.getMD5FileName(url);
				bm = FileUtil.getInstance().loadImg(fileName, url, expectedSize);
			}
		}
		
		return bm;
	}
	
	/**
	 * 异步图片加载的线程
	 */
	private class LoaderThread extends Thread {
		
		private volatile boolean mIsWait;
		
		
		/**
		 * Keyed by view, so each view keeps only its latest url and two views may share one.
		 */
		Map<ImageView, String> mTaskMap = 
				Collections.synchronizedMap(new LinkedHashMap<ImageView, String>());
		
		public LoaderThread() {
		}
		
		public void load(ImageView imageView, String url) {
			// Removing first moves a re-requested view to the back of the queue, because
			// LinkedHashMap keeps the old position when put replaces an existing key.
			mTaskMap.remove(imageView);
			mTaskMap.put(imageView, url);
			if (mIsWait) {
				mIsWait = false ;
				synchronized (lock) {
					lock.notify();
				}
			}
		}
		
		public void run() {
			Log.v(TAG, "------ start ------");
			while (!isFinish) {
				if (mTaskMap.isEmpty()) {
					try {
                        // Set before taking the lock, so a load() arriving now sees it and
                        // notifies. Clearing it again when not waiting keeps the task branch below
                        // from skipping work.
                        mIsWait = true ;
                        synchronized (lock){
                            // Checked again under the lock, so a load() or finish() that came
                            // after the check above, and saw no wait flag, is not missed.
                            if (mTaskMap.isEmpty() && !isFinish)
                                lock.wait();
                            else
                                mIsWait = false ;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
				} else {
					// While lockDownload holds the flag, this branch takes nothing and the loop
					// keeps cycling until the flag is cleared.
					if (!mIsWait) {
					
						mIsWait = false ;
						final ImageView imageView = mTaskMap.keySet().iterator().next();
						final String url = mTaskMap.remove(imageView);
						
						// Skips a view whose tag has changed since it was queued. The tag is
						// checked again after the slow load, so a late bitmap never overwrites a
						// newer url's image.
						if (imageView.getTag().equals(url)) {
							final Bitmap bitmap = getImage(url);
							if (bitmap == null) {
								continue;
							}
							imageCache.put(url, new SoftReference<Bitmap>(bitmap));
							if (imageView.getTag().equals(url)) {
								handler.post(new Runnable() {
									public void run() {
										imageView.setImageBitmap(bitmap);
									}
								});
							}
						}
					}
				}
			}// while
			Log.v(TAG, "------ end ------");
		}
	}
}
