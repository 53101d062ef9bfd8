/*
 * Decodes an encoded image through the image cache and, when either side exceeds its limit, scales
 * it down and recycles the full-size bitmap.
 */
package norrolio.common.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import norrolio.gameconsole.common.ByteArrayImageDataProvider;
import norrolio.gameconsole.services.ImageCache;

public class ImageUtils {

	/*
	 * If image size is larger then maxWidthOrHeight- will scale it to be
	 * smaller.
	 */
	public static Bitmap decodeAndResizeIfLarger(ImageCache cache,
			byte[] encodedImg, int maxWidth, int maxHeight) {

		Bitmap orig = cache.decodeSync(new ByteArrayImageDataProvider(
				encodedImg));

		int width = orig.getWidth();
		int height = orig.getHeight();

		if ((width <= maxWidth) && (height <= maxHeight)) {
			return orig;
		}

		// Each axis gets its own factor, so the aspect ratio can change: 400x200 with limits
		// 200x200 gives factors 0.5 and 1.0, producing 200x200.
		float widthScale = (float) maxWidth / width;
		float heightScale = (float) maxHeight / height;

		Matrix matrix = new Matrix();
		matrix.postScale(widthScale, heightScale);

		Bitmap scaled = Bitmap.createBitmap(orig, 0, 0, width, height, matrix,
				true);
		orig.recycle();

		return scaled;
	}
}
