/*
 * Checks JsonUtil's path walkers and their defaults, TimeUtil's relative and absolute time texts,
 * and that HttpUtil answers null when a request fails.
 */
package cyberia.hqm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JsonUtil's paths, TimeUtil's texts and HttpUtil's answer to a failed request. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void jsonPathsWalkNestedObjectsAndDefault() throws Exception {
		JSONObject jo = new JSONObject("{\"rst\":{\"del_ids\":\"1,2\",\"n\":7,\"d\":1.5,\"poi_data\":[{\"x\":3}],\"s\":\"t\"}}");
		assertEquals("1,2", JsonUtil.getString(jo, "rst", "del_ids"));
		// A missing key, a path that runs through a string, and a null root all give "".
		assertEquals("", JsonUtil.getString(jo, "rst", "missing"));
		assertEquals("", JsonUtil.getString(jo, "rst", "s", "deeper"));
		assertEquals("", JsonUtil.getString(null, "rst"));
		assertEquals(7, JsonUtil.getLong(jo, "rst", "n"));
		// When the path is missing, getLong falls back to 0 and getDouble to NaN (next lines).
		assertEquals(0, JsonUtil.getLong(jo, "nope", "n"));
		assertEquals(1.5, JsonUtil.getDouble(jo, "rst", "d"), 0);
		assertTrue(Double.isNaN(JsonUtil.getDouble(jo, "rst", "none")));
		JSONArray ja = JsonUtil.getJsonArray(jo, "rst", "poi_data");
		// With an array, the index is taken first and then the key; index 1 is out of range and
		// gives "".
		assertEquals(3, JsonUtil.getLong(ja, 0, "x"));
		assertEquals("", JsonUtil.getString(ja, 1, "x"));
		assertEquals("", JsonUtil.getString(new JSONArray("[\"plain\"]"), 0, "x"));
		// A path that ends on the wrong kind of value gives null, not an exception.
		assertNull(JsonUtil.getJsonObject(jo, "rst", "poi_data"));
		assertNull(JsonUtil.getArray(ja, 0, "x"));
		// getObject hands back the raw parsed value, here the integer 7.
		assertEquals(7, JsonUtil.getObject(jo, "rst", "n"));
	}

	@Test
	public void timeTexts() {
		// The literal text "null" is treated like an empty string.
		assertEquals("", TimeUtil.toDateString("null"));
		assertEquals("", TimeUtil.toDateString(""));
		// The string form is read as seconds and multiplied by 1000, whereas the long form below
		// is milliseconds and drops the seconds field.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1381460700000L)), TimeUtil.toDateString("1381460700"));
		long now = System.currentTimeMillis();
		assertEquals("刚刚", TimeUtil.toDateString(now - 5000));
		// The extra 500 ms puts each elapsed time just past its boundary, so it stays in the
		// expected bucket: 5 minutes, 2 hours, 3 days.
		assertEquals("5分钟前", TimeUtil.toDateString(now - 5 * 60000 - 500));
		assertEquals("2小时前", TimeUtil.toDateString(now - 7200000 - 500));
		assertEquals("3天前", TimeUtil.toDateString(now - 3 * 86400000L - 500));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1381460700000L)), TimeUtil.toDateString(1381460700000L));
		long nowSec = TimeUtil.nowTimeStamp();
		// toCommDateString takes seconds, not milliseconds.
		assertEquals("30秒前", TimeUtil.toCommDateString(nowSec - 30));
		// Whole days are counted by flooring: 86410 s gives 1, and 86399 s gives 0.
		assertEquals(1, TimeUtil.getDayBefore(nowSec - 86400 - 10));
		assertEquals(0, TimeUtil.getDayBefore(nowSec - 86399));
		assertTrue(TimeUtil.isInCurrentDay(nowSec));
		assertEquals(23, TimeUtil.nowTimeFileName().length());
	}

	@Test
	public void failedRequestAnswersNull() {
		String port = System.getProperty("http.proxyPort");
		// Both HttpUtil calls are expected to give null while http.proxyPort is 1; the finally
		// block puts the previous value back.
		System.setProperty("http.proxyPort", "1");
		try {
			assertNull(HttpUtil.getShopInfo("1"));
			assertNull(HttpUtil.postSuggestion("1", "x"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
