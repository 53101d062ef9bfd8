package norrolio.gameconsole.services;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Decodes images and keeps the decoded bitmaps by type and key.
 */
public interface ImageCache {
	/**
	 * Gives the encoded bytes of an image when it is decoded.
	 */
	public interface ImageDataProvider {
		public byte[] getImageData() throws IOException;
	}

	/**
	 * Gets the bitmap of an asynchronous decode, or null when decoding failed.
	 */
	public interface DecodeCallback {
		public void handleResult(Bitmap result);
	}

	/**
	 * Gives the bitmap kept under type and key.
	 */
	public Bitmap get(String type, String key);

	public void put(String type, String key, Bitmap bitmap);

	/**
	 * Drops the bitmap kept under type and key.
	 */
	public void release(String type, String key);

	public void clear();

	/**
	 * Decodes on the calling thread.
	 */
	public Bitmap decodeSync(ImageDataProvider imageData);

	/**
	 * The callback gets null when decoding fails.
	 */
	public void decodeAsync(ImageDataProvider imageData, DecodeCallback callback);
}
