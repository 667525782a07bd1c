package cyberia.hqm.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cyberia.hqm.AppConstant;
import cyberia.hqm.R;
import cyberia.hqm.data.POI;
import cyberia.hqm.data.PoiDao;

/** The rules the map and locate-me rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	// the map's own scale, as assets/poi.json is drawn
	static final double LNG0 = 98.951195, LAT1 = 18.830591, LNG_SPAN = 0.080895, LAT_SPAN = 0.078695;

	/**
	 * The map is 6000 px across LNG_SPAN degrees. For example, 98.97 gives 0.018805 / 0.080895 *
	 * 6000, about 1395.
	 */
	static double mapX(double lng) {
		return (lng - LNG0) / LNG_SPAN * 6000;
	}

	/**
	 * y grows as latitude falls, over 4323 px. For example, 18.80 gives 0.030591 / 0.078695 *
	 * 4323, about 1680.
	 */
	static double mapY(double lat) {
		return (LAT1 - lat) / LAT_SPAN * 4323;
	}

	/** POIs as the app stores them; {x, y, lng, lat, type, priority} each */
	static PoiDao store(double[]... rows) throws Exception {
		AppConstant.DB_NAME = "rules.db";
		JSONArray ja = new JSONArray();
		for (int i = 0; i < rows.length; i++) {
			double[] r = rows[i];
			// Ids start at 1, so pois.get(0) below is id 1.
			ja.put(new JSONObject().put("poi_hmap_id", i + 1).put("x", r[0]).put("y", r[1]).put("lng", r[2]).put("lat", r[3])
					.put("type", r[4]).put("priority", r[5]).put("name_priority", 9).put("name", "p" + (i + 1)));
		}
		PoiDao dao = new PoiDao(RuntimeEnvironment.getApplication());
		dao.importData("", ja);
		return dao;
	}

	static double[] road(double lng, double lat) {
		// Type 1 with priority 9, with pixels rounded to whole numbers.
		return new double[] {Math.round(mapX(lng)), Math.round(mapY(lat)), lng, lat, 1, 9};
	}

	static LocationConverterResult convert(ArrayList<POI> roads, double lng, double lat) {
		LocationConverterResult r = new LocationConverterResult(lng, lat);
		new MapConverter2(roads).convertLocation(r);
		return r;
	}

	@Test
	public void converterUsesNearestAnchorsAndSkipsUnusablePairs() throws Exception {
		// 98.975,18.79 shares a latitude with 98.97,18.79, and 98.97,18.785 shares its longitude.
		// These are the pairs that give no scale.
		ArrayList<POI> roads = store(road(98.97, 18.79), road(98.98, 18.80), road(98.99, 18.78), road(98.96, 18.81),
				road(99.00, 18.77), road(98.975, 18.79), road(98.97, 18.785)).getRoadPoints();
		// exactly on a road point: its own pixels, the deviation left as it was
		LocationConverterResult on = convert(roads, 98.98, 18.80);
		assertEquals(mapX(98.98), on.map_x, 1);
		assertEquals(mapY(18.80), on.map_y, 1);
		// 3 is the deviation a new result starts with.
		assertEquals(3f, on.map_deviation, 0);
		// between them: the affine map; pairs sharing the anchor's longitude or latitude give no
		// scale and are skipped rather than turning the result into NaN
		LocationConverterResult near = convert(roads, 98.972, 18.791);
		assertEquals(mapX(98.972), near.map_x, 2);
		assertEquals(mapY(18.791), near.map_y, 2);
		assertTrue(near.map_deviation < 5);
	}

	/** on a map drawn at 50000 px a degree each way */
	static double[] reference(double lng, double lat) {
		// From 98.9, 18.9: for example, 98.97, 18.80 lands at 3500, 5000.
		return new double[] {Math.round((lng - 98.9) * 50000), Math.round((18.9 - lat) * 50000), lng, lat, 1, 9};
	}

	@Test
	public void twoPointConverterScalesDegreeOffsetsOnBothAxes() throws Exception {
		ArrayList<POI> refs = store(reference(98.97, 18.80), reference(98.98, 18.805), reference(98.96, 18.79)).getRoadPoints();
		// off the line through the two nearest points
		android.location.Location at = new android.location.Location("gps");
		at.setLongitude(98.972);
		at.setLatitude(18.803);
		PointF p = new MapConverter(refs).convertLocation(at);
		// (98.972 - 98.9) * 50000 = 3600 and (18.9 - 18.803) * 50000 = 4850.
		assertEquals(3600, p.x, 2);
		assertEquals(4850, p.y, 2);
	}

	@Test
	public void matchResultDropsOutliersAndMeasuresSpread() {
		// true means the accurate area, with a 64 px window.
		MatchResult accurate = new MatchResult(true);
		accurate.importPossiblePoint(new PointF(0, 0));
		accurate.importPossiblePoint(new PointF(500, 500));
		assertEquals(2, accurate.getPossibleCnt());
		// close to one of two kept: taken, and the one far from it dropped
		accurate.importPossiblePoint(new PointF(10, 10));
		assertEquals(2, accurate.getPossibleCnt());
		assertEquals(5f, accurate.outputResult().x, 0.01);
		// sqrt(200), about 14.14, is the distance between the kept (0,0) and (10,10).
		assertEquals(Math.sqrt(200), accurate.getDeviation(), 0.01);
		// close to none: refused
		accurate.importPossiblePoint(new PointF(900, 900));
		assertEquals(2, accurate.getPossibleCnt());
		// outside the accurate area the window is 224 instead of 64
		MatchResult rough = new MatchResult(false);
		rough.importPossiblePoint(new PointF(0, 0));
		rough.importPossiblePoint(new PointF(150, 150));
		// (150,150) is about 212 px from (0,0), inside 224, so all three stay.
		rough.importPossiblePoint(new PointF(100, 100));
		assertEquals(3, rough.getPossibleCnt());
		// With no points there is no result and the deviation is 0.
		assertNull(new MatchResult(true).outputResult());
		assertEquals(0f, new MatchResult(true).getDeviation(), 0);
	}

	@Test
	public void locationAreaAccurateAreaAndMetres() {
		assertTrue(new LocationConverterResult(98.99, 18.79).isInQmArea());
		assertFalse(new LocationConverterResult(113.3, 23.1).isInQmArea());
		// Longitude and latitude swapped fall outside.
		assertFalse(new LocationConverterResult(18.79, 98.99).isInQmArea());
		assertTrue(new LocationConverterResult(98.97, 18.795).isInAccurateArea());
		assertTrue(new LocationConverterResult(99.02, 18.82).isInQmArea());
		assertFalse(new LocationConverterResult(99.02, 18.82).isInAccurateArea());
		LocationConverterResult r = new LocationConverterResult(98.97, 18.795);
		// 3 px gives 4 m and 40 px gives 58 m, about 1.45 m a pixel. 100 px would be about 145 m,
		// which is halved to 73.
		assertEquals(4, r.getDeviationMeters());
		r.map_deviation = 40;
		assertEquals(58, r.getDeviationMeters());
		// above 80 metres the figure is halved
		r.map_deviation = 100;
		assertEquals(73, r.getDeviationMeters());
	}

	@Test
	public void mapLayerCentresClampsAndBoundsZoom() {
		// A 480 by 800 view of the 6000 by 4323 map starts centred at scale 1.
		MapLayer layer = new MapLayer(480, 800);
		assertEquals(3000, layer.getMap_rect().centerX(), 1);
		assertEquals(1f, layer.getScale(), 0);
		layer.centerTo(1000, 1500, false);
		assertEquals(1000, layer.getMap_rect().centerX(), 0.5);
		assertEquals(1500, layer.getMap_rect().centerY(), 0.5);
		// the map's edges hold the view
		layer.centerTo(0, 0, false);
		assertEquals(0, layer.getMap_rect().left, 0);
		assertEquals(0, layer.getMap_rect().top, 0);
		// An overshoot is clamped, so the view ends on the right and bottom edges.
		layer.offset(100000, 100000);
		assertEquals(6000, layer.getMap_rect().right, 0.5);
		assertEquals(4323, layer.getMap_rect().bottom, 0.5);
		layer.centerTo(3000, 2000, true);
		// Passing true zooms to 1.2. The rect is in scaled pixels, so x 3000 becomes 3600.
		assertEquals(1.2f, layer.getScale(), 0);
		assertEquals(3600, layer.getMap_rect().centerX(), 0.5);
		layer.scale(100);
		assertEquals(3.2f, layer.getScale(), 0);
		layer.scale(0.0001f);
		// The smallest scale fits the map's 4323 px height into the view's 800.
		assertEquals(800f / 4323, layer.getScale(), 0.0001);
		assertEquals(0, layer.getMap_rect().top, 0.5);
		// scrolling moves by the speed until the target is reached
		MapLayer scroll = new MapLayer(480, 800);
		// false until the target is reached, 50 px per frame. 2161.5 is half of 4323, the centre y
		// it already has.
		assertFalse(scroll.frameScroll(50, 3100, 2161.5f));
		assertEquals(3050, scroll.getMap_rect().centerX(), 0.5);
		assertTrue(scroll.frameScroll(50, 3100, 2161.5f));
		assertEquals(3100, scroll.getMap_rect().centerX(), 0.5);
	}

	@Test
	public void touchGivesPanOffsetsAndPinchRatios() {
		TouchCalculater touch = new TouchCalculater();
		touch.onSingleTouch(100, 100);
		assertNull(touch.getOffset());
		touch.onSingleTouch(130, 90);
		// The offset is the move since the previous touch: 130 - 100 and 90 - 100.
		assertEquals(new Point(30, -10), touch.getOffset());
		touch.onMultiTouch(0, 0, 100, 0);
		assertEquals(1f, touch.getScaleRatios(), 0);
		touch.onMultiTouch(0, 0, 120, 0);
		// The ratio of finger spacings, 120 / 100.
		assertEquals(1.2f, touch.getScaleRatios(), 0.001);
		// a pinch ends the pan: the next single touch starts anew
		touch.onSingleTouch(50, 50);
		assertNull(touch.getOffset());
		touch.reset();
		touch.onMultiTouch(0, 0, 300, 0);
		// After a reset the first pinch only sets the base spacing.
		assertEquals(1f, touch.getScaleRatios(), 0);
	}

	@Test
	public void poiLayerHitTests() throws Exception {
		// Type 2 at priority 0.5, and type 3 at priority 2.0.
		PoiDao dao = store(new double[] {1000, 1000, 98.97, 18.81, 2, 0.5}, new double[] {1200, 1000, 98.98, 18.81, 3, 2.0});
		PoiLayer layer = new PoiLayer(RuntimeEnvironment.getApplication().getResources(), new int[] {
				R.color.poi_0, R.color.poi_1, R.color.poi_2, R.color.poi_3, R.color.poi_4, R.color.poi_5, R.color.poi_6,
				R.color.poi_7, R.color.poi_8, R.color.poi_9, R.color.poi_10, R.color.poi_11, R.color.poi_12, R.color.poi_13,
				R.color.poi_14, R.color.poi_15, R.color.poi_16, R.color.poi_17, R.color.poi_18, R.color.poi_19});
		ArrayList<POI> pois = dao.getPOIPoints();
		layer.importPoiData(pois);
		// The view is in map pixels, so map point (1000,1000) is screen point (200,200).
		RectF view = new RectF(800, 800, 1280, 1600);
		// the icon stands above its point: a tap just above it hits, one below misses
		assertEquals(new Point(1000, 1000), layer.checkClicked(1f, view, 200, 190));
		assertSame(pois.get(0), layer.getSelectedPOI());
		assertNull(layer.checkClicked(1f, view, 200, 215));
		// the second icon needs zoom 2 to show, so it cannot be hit at zoom 1
		assertNull(layer.checkClicked(1f, view, 400, 190));
		// the bubble of the selection is hit once drawn
		layer.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), 1f, view);
		// The bubble sits above the icon.
		assertTrue(layer.isPoiLabelClicked(200, 150));
		assertFalse(layer.isPoiLabelClicked(200, 300));
		// tapping the selected icon again clears the selection
		assertEquals(new Point(1000, 1000), layer.checkClicked(1f, view, 200, 190));
		assertNull(layer.getSelectedPOI());
		// the location marker toggles its label
		LocationConverterResult me = new LocationConverterResult(98.97, 18.81);
		me.map_x = 1100;
		me.map_y = 1300;
		layer.setLocation(me);
		// The marker at (1100,1300) is screen point (300,500), and the tap falls 5 px away.
		assertEquals(new Point(1100, 1300), layer.checkClicked(1f, view, 305, 495));
		assertEquals(new Point(1100, 1300), layer.getLocateMapPoint());
		// A tap on nothing hides the marker's label.
		layer.checkClicked(1f, view, 20, 20);
		assertNull(layer.getLocateMapPoint());
	}
}
