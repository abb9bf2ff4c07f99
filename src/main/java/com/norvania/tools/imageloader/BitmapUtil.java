package com.norvania.tools.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image bytes, down-sampled to the bounds that ImageLoader passes on.
 */
public class BitmapUtil {

	/**
	 * @param data the image bytes
	 * @param isCrop whether to down-sample to the bounds
	 * @param minSideLength the shorter side is kept at least this long, -1 for no bound
	 * @param maxNumOfPixels the decoded pixels stay at most this many, -1 for no bound
	 * @return the bitmap, or null when the bytes are no image
	 */
	public static Bitmap decodeByte(byte[] data, boolean isCrop, int minSideLength, int maxNumOfPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (isCrop) {
			// The first pass reads only the size, so no pixels are allocated just to choose the
			// sample.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Bytes with no readable header give non-positive bounds; return null before the real
			// decode.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, minSideLength,
					maxNumOfPixels);
			// Must be reset, or the second decode also returns no bitmap.
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * The largest power of two that keeps the shorter side at least minSideLength, raised until
	 * the pixels are at most maxNumOfPixels.
	 */
	private static int computeSampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
		int sampleSize = 1;
		if (minSideLength > 0) {
			// Example: 4000x3000 with minSideLength 500 gives 2, then 4 (750 >= 500), and stops
			// before 8 (375 < 500).
			while (Math.min(width, height) / (sampleSize * 2) >= minSideLength) {
				sampleSize *= 2;
			}
		}
		if (maxNumOfPixels > 0) {
			// The long cast keeps the product from overflowing int. This bound wins over
			// minSideLength: with 500000 pixels, 4000x3000 goes from 4 (750000) to 8 (187500).
			while ((long) (width / sampleSize) * (height / sampleSize) > maxNumOfPixels) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}
}
