/*
 * Displays a map as tiles drawn by a MapLayer, with a PoiLayer of labelled points drawn over it.
 * Touch input pans and pinch-zooms the MapLayer, and a short tap either picks a POI label or
 * scrolls to the POI under the finger. Every change of view goes through loadMapTiles, which
 * queues the current scale and rectangle for one shared TileLoadThread that fills MapTileCache and
 * asks for a redraw. ScrollThread animates moves to a point, and BreathThread pulses the location
 * marker while the location fix is loose. The flags isScrolling, isBreathing and isFinish stop
 * these threads, and finish() also wakes the tile worker through the shared lock.
 */
package cyberia.hqm.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import cyberia.hqm.R;
import cyberia.hqm.data.POI;

public final class MapView extends View {
	public interface OnPoiLabelClickListener {
		public void onPoiLabelClick(POI poi);
	}

	/**
	 * Set only by resetPoiData; until then setLocation does nothing.
	 */
	private MapConverter2 mapConverter;
	private MapLayer mapLayer;
	private PoiLayer poiLayer;
	private final TouchCalculater touchController = new TouchCalculater();

	private PointF touchDownPoint;
	private long touchDownTime;
	private OnPoiLabelClickListener onPoiLabelClickListener;

	/**
	 * Created by the first loadMapTiles call and reused after that; it is woken through lock.
	 */
	private TileLoadThread thread;

	/**
	 * Stops a second ScrollThread from starting and is also that thread's loop condition, so
	 * clearing it ends a running scroll.
	 */
	private boolean isScrolling = false;
	private boolean isFinish = false;
	/**
	 * Shared by the tile worker's wait and by load() and finish(), which notify it.
	 */
	private Object lock = new Object();

	private boolean isBreathing;
	private ScrollThread scrollThread;
	private BreathThread breathThread;

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Sets up the tile cache from the app's assets and gives the POI layer its twenty colour
	 * resources and its typeface.
	 */
	private void init(Context context) {
		MapTileCache.getInstance().init(context.getAssets());
		MapTileCache.getInstance().loadBubbles();

		poiLayer = new PoiLayer(getResources(), new int[] {
				R.color.poi_0, R.color.poi_1,  R.color.poi_2,
				R.color.poi_3, R.color.poi_4,  R.color.poi_5,
				R.color.poi_6, R.color.poi_7,  R.color.poi_8,
				R.color.poi_9, R.color.poi_10, R.color.poi_11,
				R.color.poi_12, R.color.poi_13, R.color.poi_14,
				R.color.poi_15, R.color.poi_16, R.color.poi_17,
				R.color.poi_18, R.color.poi_19 });
		poiLayer.setTypeFace(Typeface.createFromAsset(context.getAssets(), "lubalin.otf"));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The MapLayer only exists after the first onDraw, so until then touches get the default
		// handling.
		if (mapLayer == null) {
			return super.onTouchEvent(event);
		}

		// Any touch ends a running scroll animation.
		isScrolling = false;
		boolean handled = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (event.getPointerCount() > 1) {
				touchController.onMultiTouch(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
			} else {
				float x = event.getX();
				float y = event.getY();
				touchDownPoint = new PointF(x, y);
				touchDownTime = System.currentTimeMillis();
				touchController.onSingleTouch(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			touchController.reset();
			float x = event.getX();
			float y = event.getY();
			// A tap must last under 268 ms and move under 8 px on each axis. For example, a press
			// at (100,100) released at (105,96) after 200 ms is a tap, but a release at (110,100)
			// is not.
			if (System.currentTimeMillis() - touchDownTime < 268 && touchDownPoint != null
					&& Math.abs(touchDownPoint.x - x) < 8 && Math.abs(touchDownPoint.y - y) < 8) {
				if (this.poiLayer.isPoiLabelClicked(x, y)) {
					if (onPoiLabelClickListener != null) {
						onPoiLabelClickListener.onPoiLabelClick(this.poiLayer.getSelectedPOI());
					}
				} else {
					// checkClicked returns the map point of a POI that was hit, and the map
					// scrolls to centre it; a tap on empty map clears the selection instead.
					Point clickPt = poiLayer.checkClicked(mapLayer.getScale(), mapLayer.getMap_rect(), x, y);
					if (clickPt != null) {
						scrollMapCenterTo(clickPt.x, clickPt.y);
					} else {
						this.poiLayer.clearPoiSelection();
					}
				}
			}
			// Runs after every release, whether it was a tap or the end of a drag.
			loadMapTiles();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				touchController.onMultiTouch(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				// With two pointers the map zooms by the pinch ratio; with one it pans by the
				// negated finger offset.
				mapLayer.scale(touchController.getScaleRatios());
			} else {
				touchController.onSingleTouch(event.getX(), event.getY());
				Point offset = touchController.getOffset();
				if (offset != null) {
					mapLayer.offset(-offset.x, -offset.y);
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return handled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mapLayer == null) {
			// The layer is sized from the canvas on the first draw, so nothing is drawn in that
			// frame; tiles are queued and any pending locate point is scrolled to.
			mapLayer = new MapLayer(canvas.getWidth(), canvas.getHeight());
			loadMapTiles();
			if (poiLayer != null) {
				Point targetPoint =  poiLayer.getLocateMapPoint();
				if (targetPoint != null) {
					scrollMapCenterTo(targetPoint.x, targetPoint.y);
				}
			}
		} else {
			mapLayer.draw(canvas);

			poiLayer.draw(canvas, mapLayer.getScale(), mapLayer.getMap_rect());
		}
	}

	public void setOnPoiLabelClickListener(OnPoiLabelClickListener onPoiLabelClickListener) {
		this.onPoiLabelClickListener = onPoiLabelClickListener;
	}

	public void resetPoiData(ArrayList<POI> poiPoints, ArrayList<POI> roadPoints) {
		this.poiLayer.importPoiData(poiPoints);
		mapConverter = new MapConverter2(roadPoints);
		invalidate();
	}

	/**
	 * isFinish is set before notifying so the woken tile worker sees it and leaves its loop;
	 * clearing the other two flags ends the scroll and breath threads at their next check.
	 */
	public void finish() {
		isFinish = true;
		synchronized (lock) {
			lock.notify();
		}
		isScrolling = false;
		isBreathing = false;
	}

	/**
	 * Centres the MapLayer directly on the POI instead of animating there through ScrollThread.
	 */
	public synchronized void selectPOI(POI poi) {
		if (poi != null) {
			this.poiLayer.setPoiSelection(poi);
			if (mapLayer != null) {
				mapLayer.centerTo(poi.getX(), poi.getY(), false);
				loadMapTiles();
			}
		}
	}

	public synchronized void cleanPoiSelection() {
		this.poiLayer.clearPoiSelection();
	}

	public synchronized void cleanLocation() {
		poiLayer.setLocation(null);
	}

	public synchronized void setLocation(LocationConverterResult location, boolean showLabel) {
		if (mapConverter != null) {
			// Stops a running scroll so it does not fight the centring below.
			isScrolling = false;

			// The location goes through convertLocation before its map_x, map_y and map_deviation
			// fields are read.
			mapConverter.convertLocation(location);
			if (showLabel) {
				this.poiLayer.setShowLocateLabel(true);
			}
			this.poiLayer.setLocation(location);
			if (mapLayer != null) {
				if (showLabel) mapLayer.centerTo(location.map_x, location.map_y, false);
				loadMapTiles();
			}

			// A deviation of 50 or more starts the pulse; the isBreathing check, and each thread
			// stopping once a newer one replaces it, keep it to one BreathThread at a time.
			if (location.map_deviation >= 50) {
				if (!isBreathing) {
					breathThread = new BreathThread();
					isBreathing = true;
					breathThread.start();
				}
			} else {
				isBreathing = false;
			}
		}
	}

	/**
	 * The target is scaled into layer pixels; at scale 1.5, map point (200,300) becomes (300,450).
	 * The call is ignored while a scroll is running. It can also create the MapLayer once the view
	 * has a size.
	 */
	private synchronized void scrollMapCenterTo(int map_x, int map_y) {
		if (!isScrolling) {
			if (mapLayer == null && getWidth() > 0 && getHeight() > 0) {
				mapLayer = new MapLayer(getWidth(), getHeight());
			}
			if (mapLayer != null) {
				scrollThread = new ScrollThread(map_x * mapLayer.getScale(), map_y * mapLayer.getScale());
				isScrolling = true;
				scrollThread.start();
			}
		}
	}

	/**
	 * Callers reach this only once mapLayer exists. On first use, the 100 ms sleep after starting
	 * the worker blocks the calling thread.
	 */
	private synchronized void loadMapTiles() {
		if (thread == null) {
			thread = new TileLoadThread();
			thread.start();
			SystemClock.sleep(100);
		}
		thread.load(this.mapLayer.getScale(), this.mapLayer.getMap_rect());
	}

	private class TileLoadParams {
		float scale;
		RectF rectf;
	}

	private class TileLoadThread extends Thread {
		/**
		 * Synchronized because load() adds from the caller's thread while the worker reads and
		 * removes.
		 */
		private List<TileLoadParams> taskPool = Collections.synchronizedList(new LinkedList<TileLoadParams>());
		private boolean isThreadWait;

		public TileLoadThread() {
		}

		public void load(float scale, RectF rectf) {
			TileLoadParams params = new TileLoadParams();
			params.scale = scale;
			params.rectf = rectf;
			this.taskPool.add(params);
			// The lock is notified only if the worker has marked itself waiting. A worker that has
			// not yet marked itself sees the request when it checks the pool again under the lock.
			if (isThreadWait) {
				synchronized (lock) {
					lock.notify();
				}
			}
		}

		@Override
		public void run() {
			Log.v("TileLoadThread", "*********************start");
			while (!isFinish) {
				if (this.taskPool.isEmpty()) {
					try {
						isThreadWait = true;
						synchronized (lock) {
							// Checked again under the lock, so a load() or finish() that came after
							// the check above is not missed.
							if (this.taskPool.isEmpty() && !isFinish)
								lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					isThreadWait = false;
					// Requests are handled one at a time in arrival order. The head is removed
					// only after it has loaded, so the pool does not look empty in the meantime.
					TileLoadParams params = this.taskPool.get(0);
					MapTileCache.getInstance().loadMapTiles(params.scale, params.rectf);
					postInvalidate();
					this.taskPool.remove(0);
					MapTileCache.getInstance().releaseUseLess();
				}
			}
			Log.v("TileLoadThread", "*********************end");
		}
	}

	private class ScrollThread extends Thread {
		private final float target_x;
		private final float target_y;

		/**
		 * Grows by 8 each 33 ms frame up to 96, which it reaches after 12 frames (about 0.4 s).
		 */
		private int speed = 0;

		public ScrollThread(float target_x, float target_y) {
			this.target_x = target_x;
			this.target_y = target_y;
		}

		@Override
		public void run() {
			while (isScrolling) {
				try {
					Thread.sleep(33);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (speed < 96) {
					this.speed += 8;
				}
				// A true result ends the animation and loads tiles for the final position;
				// otherwise the frame is only redrawn.
				if (mapLayer.frameScroll(this.speed, target_x, target_y)) {
					loadMapTiles();
					break;
				} else {
					postInvalidate();
				}
			}
			// Cleared on every exit, so the next scrollMapCenterTo can start a new thread.
			isScrolling = false;
		}
	}

	private class BreathThread extends Thread {
		/**
		 * Taking 0.02 off every 66 ms shrinks the marker from 1.0 to about 0.1 in some 45 steps
		 * (about 3 s), and then it snaps back to 1.0.
		 */
		private float scale_delta = -0.02f;

		@Override
		public void run() {
			// A thread that has been replaced in breathThread leaves its loop, so an older pulse
			// cannot keep running.
			while (isBreathing && breathThread == this) {
				try {
					Thread.sleep(66);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				float cur_scale = poiLayer.getLocationBreathScale();
				if (cur_scale > 0.1f) {
					poiLayer.setLocationBreathScale(cur_scale + scale_delta);
					postInvalidate();
				} else {
					poiLayer.setLocationBreathScale(1.0f);
					postInvalidate();
				}
			}
			// Puts the marker back at full size once the pulse stops.
			poiLayer.setLocationBreathScale(1.0f);
			postInvalidate();
		}
	}
}
