/*
 * Tests how BannerDao, YouhuiDao, PoiDao and ShopDao fold server JSON into local data, using a
 * Robolectric application context. Each test builds a DAO, feeds it "new_data" and "old_data"
 * objects or id lists, then reads the result back through the DAO's own queries. setUp sets the
 * static AppConstant.DB_NAME before any DAO is built, so every DAO in this class is constructed
 * after it.
 */
package cyberia.hqm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cyberia.hqm.AppConstant;

/** How the DAOs merge what the server sends into what the app holds. */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {
	private Context context;

	@Before
	public void setUp() {
		// A static field shared by every DAO constructed afterwards, so it must be set before the
		// constructors run.
		AppConstant.DB_NAME = "dao.db";
		context = RuntimeEnvironment.getApplication();
	}

	static JSONObject banner(long id, int type, String expire) throws Exception {
		return new JSONObject().put("id", id).put("type", type).put("title", "b" + id).put("banner_img", "http://img/" + id).put("link", "").put("expire_time", expire);
	}

	@Test
	public void bannersDeletedByOldDataZeroAndCleanedWhenExpired() throws Exception {
		BannerDao dao = new BannerDao(context);
		// Banners 1 and 2 are type 1 with a far-future expiry, 3 is type 2 with a past expiry, and
		// 4 is type 2 with an empty expiry.
		dao.mergeData(new JSONObject().put("new_data", new JSONArray().put(banner(1, 1, "2099-01-01 00:00:00"))
				.put(banner(2, 1, "2099-01-01 00:00:00")).put(banner(3, 2, "2013-01-01 00:00:00")).put(banner(4, 2, ""))));
		assertEquals("1,2,3,4", dao.getExistIds());
		// In old_data a 0 deletes the id and a 1 keeps it; the non-numeric key "x;drop" removes
		// nothing, since the next assert still finds 2,3,4.
		dao.mergeData(new JSONObject().put("old_data", new JSONObject().put("1", 0).put("2", 1).put("x;drop", 0)));
		assertEquals("2,3,4", dao.getExistIds());
		// the expired one goes; one without an expiry stays
		dao.cleanOutDate();
		// Only banner 3, dated 2013, is gone; banner 4 with the empty expiry survives.
		assertEquals("2,4", dao.getExistIds());
		// getAll filters by type: type 1 leaves only banner 2, and type 2 leaves only banner 4.
		assertEquals("b2", dao.getAll(1).get(0).getTitle());
		assertEquals(1, dao.getAll(2).size());
	}

	@Test
	public void discountsDeletedByFalseAndCountedUnreadTillRead() throws Exception {
		YouhuiDao dao = new YouhuiDao(context);
		JSONArray news = new JSONArray();
		for (int id = 1; id <= 3; id++) {
			// sort is 4 - id, so id 1 gets 3, id 2 gets 2 and id 3 gets 1; y3 has both the lowest
			// sort and the highest id.
			news.put(new JSONObject().put("id", id).put("sort", 4 - id).put("title", "y" + id).put("type", 1).put("json_data", new JSONArray()));
		}
		dao.mergeData(new JSONObject().put("new_data", news));
		assertEquals(3, dao.getUnreadCnt());
		assertEquals("y3", dao.getAll().get(0).getTitle());
		// The boolean false and the string "FALSE" both delete; true keeps id 3.
		dao.mergeData(new JSONObject().put("old_data", new JSONObject().put("1", false).put("2", "FALSE").put("3", true)));
		assertEquals("3", dao.getExistIds());
		Youhui left = dao.getAll().get(0);
		// With one discount left, marking it read takes the unread count from 1 to 0.
		dao.updateReadState(left);
		assertEquals(0, dao.getUnreadCnt());
		assertTrue(dao.getAll().get(0).isReaded());
	}

	static JSONObject poi(long id, String name, long updated) throws Exception {
		return new JSONObject().put("poi_hmap_id", id).put("name", name).put("type", 2).put("catagory", 3).put("update_time", updated);
	}

	@Test
	public void poisDeletedByIdsAndUpdatedKeepingWant() throws Exception {
		PoiDao dao = new PoiDao(context);
		// An empty id list as the first argument deletes nothing.
		dao.importData("", new JSONArray().put(poi(1, "a", 10)).put(poi(2, "b", 20)).put(poi(3, "c", 30)));
		POI a = dao.getPoiByKeyword("a").get(0);
		a.setWant(true);
		dao.updatePOIWantStatus(a);
		// "3, x" is a comma list with a space and a non-numeric entry: POI 3 goes, and POI 1 is
		// renamed a2 with time 40 while its want flag survives.
		dao.importData("3, x", new JSONArray().put(poi(1, "a2", 40)));
		assertEquals(2, dao.getPOIPoints().size());
		assertEquals(0, dao.getPoiByKeyword("c").size());
		POI updated = dao.getPoiByKeyword("a2").get(0);
		assertTrue(updated.isWant());
		// This is the largest of the remaining times, 40 and 20.
		assertEquals(40, dao.getMaxUpdateTime());
		assertTrue(dao.hasData("want>0"));
		// Both remaining POIs were imported with catagory 3.
		assertEquals(2, dao.getPoiByCatagory(3).size());
	}

	@Test
	public void oneCallersCloseLeavesAnotherCallersDatabaseOpen() throws Exception {
		PoiDao dao = new PoiDao(context);
		// The handle is opened before getMaxUpdateTime runs, and the test checks that it can still
		// run a query afterwards.
		android.database.sqlite.SQLiteDatabase inUse = dao.dbOpenHelper.getReadableDatabase();
		// the refresh thread's read closes its database while this one is still being used
		dao.getMaxUpdateTime();
		android.database.Cursor cursor = inUse.rawQuery("SELECT COUNT(*) FROM poi", null);
		assertTrue(cursor.moveToFirst());
		cursor.close();
		inUse.close();
	}

	@Test
	public void shopsSeededWhenEmptyAndReplacedWhole() throws Exception {
		ShopDao dao = new ShopDao(context);
		// A fresh, empty table comes back with two seeded shops.
		assertEquals(2, dao.getAllShopInfo().size());
		// The plain string is not an object and is skipped, so exactly one shop is stored.
		dao.importData(new JSONArray().put(new JSONObject().put("title", "only").put("phone", "1").put("poi_id", 7)).put("not a shop"));
		assertEquals(1, dao.getAllShopInfo().size());
		assertEquals(7, dao.getAllShopInfo().get(0).getPoi_id());
		// An empty array clears the table rather than being ignored.
		dao.importData(new JSONArray());
		assertEquals(0, dao.getAllShopInfo().size());
		// A new DAO that meets an empty table seeds the two shops again.
		assertEquals(2, new ShopDao(context).getAllShopInfo().size());
	}
}
