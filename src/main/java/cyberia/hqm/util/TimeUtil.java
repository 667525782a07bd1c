/*
 * Formats times for display and for file names, from inputs in two units. Most methods take Unix
 * seconds and multiply by 1000 before building a Date, but the interval-text overload of
 * toDateString takes milliseconds. The fixed patterns live in shared static formatters, while
 * getSpecifiedTimeStr builds a new one on each call. Both relative-text methods fall back to
 * getSpecifiedTimeStr once an interval reaches five days.
 */
package cyberia.hqm.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtil {
	
	/**文件名格式化*/
	private static final SimpleDateFormat formatFileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	/**本地时间格式化*/
	private static final SimpleDateFormat formatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**时间格式化*/
	private static final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm a");
	/**日期格式化*/
	private static final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
	
	/**获取当前时间戳，单位秒*/
	public static long nowTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}
	
	public static String getSpecifiedTimeStr(long timestamp, String formatStr) {
		SimpleDateFormat format = new SimpleDateFormat(formatStr);
		// The input is in seconds, so it is scaled to the milliseconds that Date expects.
		Date date = new Date(timestamp * 1000);
		return format.format(date);
	}
	
	/**获取当前时间文件名，名字长度23*/
	public static String nowTimeFileName() {
		// The 19-character timestamp plus ".jpg" gives the 23-character length noted above.
		return new StringBuilder().append(formatFileName.format(new Date())).append(".jpg").toString();
	}

	/**获取当前时间文件名，后缀由参数指定*/
	public static String nowTimeFileName(String fileTypeSuffix) {
		return new StringBuilder().append(formatFileName.format(new Date())).append(fileTypeSuffix).toString();
	}

	public static String nowTimeStr() {
		return formatTime.format(new Date());
	}
	
	public static String nowDateStr() {
		return formatDate.format(new Date());
	}
	
	/**
	 * 将时间戳转为yyyy-MM-dd HH:mm:ss形式字符串
	 * @param timestamp 单位秒
	 */
	public static String toDateString(String timestamp) {
		String str = "";
		// Null, empty or the literal text null returns an empty string; any other non-numeric text
		// makes Long.parseLong throw NumberFormatException.
		if(timestamp != null && timestamp.length() != 0 && !timestamp.equalsIgnoreCase("null")) {
			long timeVal = Long.parseLong(timestamp) * 1000;
			Date date = new Date(timeVal);
			str = formatLocal.format(date);
		}
		return str;
	}

	/**获取本地时间字符串*/
	public static String getLocalTimeStr() {
		return formatLocal.format(new Date());
	}

	/**
	 * 获取时间间隔描述性的时间文本<br>
	 * 如一分钟前、一小时前、一天前
	 * @param timestamp 单位毫秒
	 */
	public static String toDateString(long timestamp) {
		long now = System.currentTimeMillis();
		// Elapsed whole seconds. For example, a timestamp 7,200,000 ms ago gives 7200, which lands
		// in the hour branch as 2小时前.
		long dis = (now - timestamp) / 1000;
		if(dis < 60) {
			return "刚刚";
		}
		else if(dis < 3600) {
			return (dis / 60) + "分钟前";
		}
		else if(dis < 24 * 3600) {
			return (dis / 3600) + "小时前";
		}
		else if(dis < 5 * 24 * 3600) {
			return (dis / 86400) + "天前";
		}
		else {
			// Divides back to seconds because getSpecifiedTimeStr scales by 1000 itself.
			return getSpecifiedTimeStr(timestamp / 1000, "yyyy-MM-dd HH:mm");
		}
	}

	public static int getDayBefore(long timestamp) {
		long now = System.currentTimeMillis() / 1000;
		// Integer division truncates, so 90,000 seconds ago counts as 1 day.
		return (int) ((now - timestamp) / 86400);
	}

	public static boolean isInCurrentDay(long timestamp) {
		Date zeroDate = new Date();
		zeroDate.setHours(0);
		zeroDate.setMinutes(0);
		zeroDate.setSeconds(0);
		Date targetDate = new Date(timestamp * 1000);
		// True only when the target is strictly after today's local midnight, so future timestamps
		// also count.
		return zeroDate.before(targetDate);
	}

	public static String toCommDateString(long timestamp) {
		long now = System.currentTimeMillis() / 1000;
		long dis = now - timestamp;
		// Reports the exact second count, and a timestamp in the future gives a negative number
		// here.
		if(dis < 60) {
			return dis + "秒前";
		}
		else if(dis < 3600) {
			return (dis / 60) + "分钟前";
		}
		else if(dis < 24 * 3600) {
			return (dis / 3600) + "小时前";
		}
		else if(dis < 5 * 24 * 3600) {
			return (dis / 86400) + "天前";
		}
		else {
			return getSpecifiedTimeStr(timestamp, "yyyy-MM-dd HH:mm");
		}
	}

	public static String getCurrentDateStr() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1. No field is zero-padded, so hour 9 and
		// minute 7 print as 9:7.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millisecond = cal.get(Calendar.MILLISECOND);
		StringBuilder sb = new StringBuilder();
		sb.append(year).append("-").append(month).append("-").append(day)
			.append(" ").append(hour).append(":").append(minute)
			.append(":").append(second).append(".").append(millisecond);
		return sb.toString();
	}
	
}
