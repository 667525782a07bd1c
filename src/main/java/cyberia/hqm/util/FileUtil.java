/*
 * Stores and loads image files in one folder on external storage, with every method appending its
 * name to sdcardFolder. getInstance builds the single instance lazily, and its constructor creates
 * the folder when storage is mounted. Images are saved as PNG or JPEG and loaded whole, subsampled
 * or center-cropped. The loadImg overloads first check that storage is mounted, download a missing
 * file through ImageUtil and then decode it, some with a sample size computed from the file's
 * dimensions.
 */
package cyberia.hqm.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件存取
 * 
 * android手机文件操作，使用sdcard
 */
public final class FileUtil {
	
	/**
	 * Runs once, on the first getInstance; no other method creates the folder.
	 */
	private FileUtil() {
		if (isSdcardEnable()) {
			File file = new File(sdcardFolder);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}

	private static FileUtil singleInstance;
	public static FileUtil getInstance() {
		if (singleInstance == null) {
			singleInstance = new FileUtil();
		}
		return singleInstance;
	}
	
	/**
	 * Ends with a separator, so a name like a.png becomes HqmMap/a.png under the external storage
	 * root.
	 */
	private static final String sdcardFolder = 
			Environment.getExternalStorageDirectory() + File.separator + "HqmMap" + File.separator;
	
	public boolean isSdcardEnable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * @param bitmap
	 * @param fileName
	 * @throws IOException
	 * @return the path of the image file
	 */
	public String saveImage(Bitmap bitmap, String fileName) throws IOException {
		File file = new File(sdcardFolder + fileName);
		// FileOutputStream replaces any existing file of that name.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		bitmap.compress(CompressFormat.PNG, 100, bos);
		bos.flush();
		bos.close();
		return file.getAbsolutePath();
	}
	
	/**
	 * @param bitmap
	 * @param fileName
	 * @param quality
	 * @throws IOException
	 * @return the path of the image file
	 */
	public String saveImage(Bitmap bitmap, String fileName, int quality) throws IOException {
		File file = new File(sdcardFolder + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		// JPEG, since PNG is lossless and would ignore the quality argument.
		bitmap.compress(CompressFormat.JPEG, quality, bos);
		bos.flush();
		bos.close();
		return file.getAbsolutePath();
	}

	public Bitmap loadImage(String fileName) {
		// BitmapFactory returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(sdcardFolder + fileName);
	}
	
	/**
	 * @param fileName
	 * @param sampleSize
	 */
	public Bitmap loadImage(String fileName, int sampleSize) {
		Options opts = new Options();
        // A sample size of 2 decodes half the width and half the height, a quarter of the pixels.
        opts.inSampleSize = sampleSize;  
        return BitmapFactory.decodeFile(sdcardFolder + fileName, opts);
	}
	
	/**
	 * @param fileName
	 * @param dstWidth
	 * @param dstHeight
	 */
	public Bitmap loadImage(String fileName, int dstWidth, int dstHeight) {
		//get the origin image
		Bitmap bitmap = loadImage(fileName);
		if (bitmap != null) {
			//cut to center image
			bitmap = ImageUtil.getCenterDropImage(bitmap, dstWidth, dstHeight);
		}
		return bitmap;
	}
	
	public Bitmap loadImg(String fileName) {
		Bitmap bm = null;
		// Unlike loadImage, returns null without touching the file when storage is not mounted.
		if (isSdcardEnable()) {
			bm = BitmapFactory.decodeFile(sdcardFolder + fileName);
		}
		return bm;
	}
	
	public Bitmap loadImg(String fileName, String url) {
		Bitmap bm = null;
		if (isSdcardEnable()) {
			String filePath = sdcardFolder + fileName;
			File file = new File(filePath);
			// Downloads only when the file is absent. If the download throws, the decode below
			// still runs on whatever file exists.
			if (!file.exists()) {
				try {
					ImageUtil.saveHttpBitmap2local(url, filePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			bm = BitmapFactory.decodeFile(sdcardFolder + fileName);
		}
		return bm;
	}
	
	public Bitmap loadImg(String fileName, String url, int expectedWidth) {
		Bitmap bm = null;
		if (isSdcardEnable()) {
			String filePath = sdcardFolder + fileName;
			File file = new File(filePath);
			if (!file.exists()) {
				try {
					ImageUtil.saveHttpBitmap2local(url, filePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Point size = ImageUtil.getImageSize(filePath);
			// No readable size means no bitmap is decoded.
			if (size != null) {
				// The sample size is derived from widths alone, while the Point overload passes
				// both dimensions.
				int bestSampleSize = ImageUtil.getBestSampleSize(size.x, expectedWidth);
				bm = ImageUtil.getSampleBitmap(filePath, bestSampleSize);
			}
		}
		return bm;
	}
	
	/**
	 * @param fileName
	 * @param url
	 * @param expectedSize
	 */
	public Bitmap loadImg(String fileName, String url, Point expectedSize) {
		Bitmap bm = null;
		if (isSdcardEnable()) {
			String filePath = sdcardFolder + fileName;
			File file = new File(filePath);
			if (!file.exists()) {
				try {
					ImageUtil.saveHttpBitmap2local(url, filePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Point size = ImageUtil.getImageSize(filePath);
			if (size != null) {
				int bestSampleSize = ImageUtil.getBestSampleSize(size, expectedSize);
				bm = ImageUtil.getSampleBitmap(filePath, bestSampleSize);
			}
		}
		return bm;
	}
	
	public void delImg(String fileName) {
		File file = new File(sdcardFolder + fileName);
		if (file.exists())
			file.delete();
	}

	/**
	 * Like every method here, resolves the name relative to sdcardFolder.
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(sdcardFolder + fileName);
		return file.exists();
	}
	
}
