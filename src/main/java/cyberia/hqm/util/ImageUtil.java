package cyberia.hqm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片下载、裁剪与采样
 */
public final class ImageUtil {
	
	/**
	 * Downloads and decodes an image; null when the request fails or the body is no image.
	 */
	public static Bitmap getHttpBitmap(String url) {
		Bitmap bm = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				bm = BitmapFactory.decodeStream(is);
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bm;
	}
	
	/**
	 * Copies the image at url byte for byte to filePath; nothing is written unless the answer is
	 * 200.
	 */
	public static void saveHttpBitmap2local(String url, String filePath) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Checked before the file is opened, so a failed request never creates or truncates
			// filePath.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("status " + conn.getResponseCode() + " for " + url);
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
			byte[] b = new byte[8 * 1024];
			int len;
			while ((len = is.read(b)) != -1) {
				os.write(b, 0, len);
			}
			os.close();
			is.close();
		} finally {
			conn.disconnect();
		}
	}
	
	/**
	 * 居中裁剪：缩放到能盖住目标尺寸，再截取中间部分
	 */
	public static Bitmap getCenterDropImage(Bitmap bitmap, int dstWidth, int dstHeight) {
		// The larger ratio makes both sides cover the target: 400x200 into 100x100 gives ratios
		// 0.25 and 0.5, so scale 0.5 and 200x100.
		float scale = Math.max((float) dstWidth / bitmap.getWidth(), (float) dstHeight / bitmap.getHeight());
		// Math.max keeps rounding from landing one pixel short, which would push the crop outside
		// the scaled bitmap.
		int w = Math.max(dstWidth, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(dstHeight, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		// The offset halves the overflow: 200x100 cropped to 100x100 starts at (50, 0).
		return Bitmap.createBitmap(scaled, (w - dstWidth) / 2, (h - dstHeight) / 2, dstWidth, dstHeight);
	}
	
	/**
	 * Reads the size from the file header only; null when the file is missing or no image.
	 */
	public static Point getImageSize(String filePath) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		// A failed header decode leaves a non-positive size, so missing and non-image files both
		// return null.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		return new Point(opts.outWidth, opts.outHeight);
	}
	
	/**
	 * The largest power of two that keeps the sampled width at or above the expected one.
	 */
	public static int getBestSampleSize(int srcWidth, int expectedWidth) {
		int sampleSize = 1;
		// An expected width of 0 or less would never end the loop, so it yields 1. Example: 1000
		// to 240 gives 4, since 1000/4 = 250 stays at or above 240 and 1000/8 = 125 does not.
		while (expectedWidth > 0 && srcWidth / (sampleSize * 2) >= expectedWidth) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
	
	/**
	 * As above, with both sides kept at or above the expected size.
	 */
	public static int getBestSampleSize(Point srcSize, Point expectedSize) {
		// The smaller factor keeps the tighter side at or above its target.
		return Math.min(getBestSampleSize(srcSize.x, expectedSize.x), getBestSampleSize(srcSize.y, expectedSize.y));
	}
	
	/**
	 * Decodes every sampleSize-th pixel in each direction; null when the file cannot be decoded.
	 */
	public static Bitmap getSampleBitmap(String filePath, int sampleSize) {
		Options opts = new Options();
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, opts);
	}
	
}
