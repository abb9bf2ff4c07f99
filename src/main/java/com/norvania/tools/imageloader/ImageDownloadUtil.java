package com.norvania.tools.imageloader;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.norvania.tools.log.Log;

/**
 * Fetches an image on the calling thread and decodes it.
 */
public class ImageDownloadUtil {

	/**
	 * A body longer than this is decoded down-sampled.
	 */
	public static int NORMAL_LIMIT_FILE_LENGTH = 512 * 1024;

	/**
	 * The pixel bound of a down-sampled body when the caller gives none.
	 */
	public static int NORMAL_LIMIT_PIXELS = 512 * 1024;

	/**
	 * 20 seconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * @return the bitmap, or null on any failure
	 */
	public static Bitmap downloadBitmap(String url, int minSideLength, int maxNumOfPixels) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Any status but 200 returns null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// The whole body is buffered in memory; an OutOfMemoryError is caught below.
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			byte[] data = output.toByteArray();
			// Over 524288 bytes counts as large, and a large body with no pixel bound gets
			// NORMAL_LIMIT_PIXELS.
			boolean isLarge = data.length > NORMAL_LIMIT_FILE_LENGTH;
			if (isLarge && maxNumOfPixels == -1) {
				maxNumOfPixels = NORMAL_LIMIT_PIXELS;
			}
			// Down-samples whenever any bound applies; a small body with both bounds at -1 decodes
			// at full size.
			return BitmapUtil.decodeByte(data, isLarge || minSideLength != -1 || maxNumOfPixels != -1,
					minSideLength, maxNumOfPixels);
		} catch (Exception e) {
			Log.LOG_W(ImageDownloadUtil.class.getSimpleName(), "downloadBitmap failed: ", url, " ", e);
			return null;
		} catch (OutOfMemoryError e) {
			Log.LOG_W(ImageDownloadUtil.class.getSimpleName(), "downloadBitmap out of memory: ", url);
			return null;
		} finally {
			// Runs on every return path, including the early null for a non-200 status.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
