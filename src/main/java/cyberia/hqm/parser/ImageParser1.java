package cyberia.hqm.parser;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import cyberia.hqm.util.FileUtil;
import cyberia.hqm.util.ImageUtil;
import cyberia.hqm.util.MD5;

/**
 * 异步图片加载
 * 
 * 1. 单线程
 * 2. 使用软引用
 */
final public class ImageParser1 {
	
	private static final String HTTP_PREFIX = "http";

	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that creates it.
	 * The parser must therefore be constructed on the UI thread, so that posted view updates run
	 * there.
	 */
	private Handler handler = new Handler();
	
	private LoaderThread thread; //图片下载线程
	private boolean isFinish = false;
    /**
     * One monitor serves both sides: the loader thread waits on it, and load() and finish() notify
     * on it.
     */
    private Object lock= new Object();
	/**
	 * Read on the UI thread, filled by the loader and cleared by the release thread.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache =
			Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	
	private ScaleType scaleType;
	
	/**
	 * 构造器
	 */
	public ImageParser1() {
	}
	
	/**
	 * 构造器
	 * @param scaleType
	 */
	public ImageParser1(ScaleType scaleType) {
		this();
		setScaleType(scaleType);
	}
	
	/**
	 * 设置显示图片的 scaleType
	 * @param scaleType the scaleType to set
	 */
	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	/**
	 * 加载图片
	 * @param imageView the imageView to load image to
	 */
	public void loadBitmap(ImageView imageView) {
		// The view's tag carries the image url. Only a view whose tag is a non-empty String gets
		// loaded.
		String url = (String) imageView.getTag();
		if (TextUtils.isEmpty(url)) {
			return;
		}
		
		//1.如果图片本地有缓存，使用缓存
		SoftReference<Bitmap> reference = imageCache.get(url);
		if (reference != null) {
			// The soft reference may have been cleared by the GC. In that case the entry is
			// dropped and the image is loaded again.
			Bitmap image = reference.get();
			if (image != null) {
				setImageView(imageView, image);
				return;
			}
			//缓存中图片错误的情况，不再处理，直接异步加载
			Log.e("TAG", "cache bitmap is null");
			imageCache.remove(url);
		}
		
		//2.图片缓存没有命中，异步加载
		if (thread == null) {
			thread = new LoaderThread();
			thread.start();
			// Blocks the calling thread for 100 ms, but only on the first cache miss.
			SystemClock.sleep(100);
		}
		// Requests are keyed by view. A second request for a queued view replaces its earlier url,
		// and the view keeps its original place in the queue.
		thread.load(imageView, url);
	}
	
	/**
	 * 结束加载线程，并延迟释放图片缓存
	 */
	public void finish() {
		// The flag is set before the notify, so a waiting loader wakes, sees it and leaves its
		// loop. Tasks still queued are dropped.
		isFinish = true;
		synchronized (lock) {
			lock.notify();
		}
		
		try {
			// Recycles every cached bitmap still reachable, 2000 ms later, on a separate thread.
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
	 * @param url maybe local or http request url
	 */
	public static Bitmap getImage(String url) {
		//等网络访问的耗时操作，不能在UI线程调用，
		//且不能够对图片进行缩放处理，否则界面卡顿
		Bitmap bm = null;
		if (url == null || url.length() == 0) {
			// 空地址，不加载
		} else {
			// Anything not starting with "http" is a file name under the FileUtil folder. "https"
			// urls also start with "http" and go to the network.
			if (!url.startsWith(HTTP_PREFIX)) {
				//本地资源
				if (FileUtil.getInstance().isFileExist(url)) {
					bm = FileUtil.getInstance().loadImage(url);
				}
			} else {
				// Network images are kept on disk under the MD5-derived name, so later calls read
				// the file instead of fetching again.
				String mappedUrl = MD5.getMD5FileName(url);
				//本地是否缓存
				if (FileUtil.getInstance().isFileExist(mappedUrl)) {
					bm = FileUtil.getInstance().loadImage(mappedUrl);
				} else {
					//否则联网获取
					bm = ImageUtil.getHttpBitmap(url);
					//缓存
					if (bm != null) {
						try {
							// A failed save is only logged, and the downloaded bitmap is still
							// returned.
							FileUtil.getInstance().saveImage(bm, mappedUrl);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return bm;
	}

	//设置显示的图片
	private void setImageView(ImageView imageView, Bitmap image) {
		// Only CENTER_CROP is applied. Any other scaleType leaves the view's own setting
		// unchanged.
		if (scaleType == ScaleType.CENTER_CROP) {
			imageView.setScaleType(ScaleType.CENTER_CROP);
		} 
		imageView.setImageBitmap(image);
	}
	
	/**
	 * 异步图片加载的线程
	 */
	private class LoaderThread extends Thread {
		
		private boolean mIsWait;
		
		
		/**
		 * Synchronized because load() runs on the caller's thread while run() drains the map on
		 * the loader thread.
		 */
		Map<ImageView, String> mTaskMap = 
				Collections.synchronizedMap(new LinkedHashMap<ImageView, String>());
		
		public LoaderThread() {
		}
		
		public void load(ImageView imageView, String url) {
			mTaskMap.put(imageView, url);
			if (mIsWait) {
				synchronized (lock) {
					lock.notify();
				}
			}
		}
		
		public void run() {
			Log.v("AsyncImage", "*********************start");
			while (!isFinish) {
				if (mTaskMap.isEmpty()) {
					try {
                        mIsWait = true ;
                        synchronized (lock){
                            // Checked again under the lock, so a load() or finish() that came
                            // after the check above is not missed.
                            if (mTaskMap.isEmpty() && !isFinish)
                                lock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
				} else {
					mIsWait = false ; 
					// Takes the oldest queued view first, following LinkedHashMap insertion order.
					final ImageView imageView = mTaskMap.keySet().iterator().next();
					String url = mTaskMap.remove(imageView);
					
					// Skips the task if the view has been rebound to another url since it was
					// queued.
					LOCAL:if (!TextUtils.isEmpty(url) && imageView != null && imageView.getTag() != null && imageView.getTag().equals(url)) {
						final Bitmap bitmap = getImage(url);
						if (bitmap == null) {
							// Leaves the labelled block. A null result is not cached, so a later
							// request retries.
							break LOCAL;
						}
						imageCache.put(url, new SoftReference<Bitmap>(bitmap));
						// Checked again after the slow load, because the view's tag can change in
						// the meantime.
						if (!TextUtils.isEmpty(url) && imageView != null && imageView.getTag() != null && imageView.getTag().equals(url)) {
							handler.post(new Runnable() {
								public void run() {
									// Runs on the handler's thread, since views may only be
									// touched on the UI thread.
									setImageView(imageView, bitmap);
								}
							});
						}
					}	
				}
			}// while
			Log.v("AsyncImage", "*********************end");
		}
	}

}
