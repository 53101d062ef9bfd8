/*
 * Holds decoded bitmaps in memory under "type#key" strings behind a fair read-write lock, and
 * decodes images from raw bytes. decodeSync reads the image bounds first and estimates the memory
 * needed. When free native heap looks too small it releases SQLite memory, then empties the cache
 * before decoding. decodeAsync runs decodeSync on an AsyncTask created from the main looper and
 * hands the result to the callback. Decoding never stores into the cache; callers add results with
 * put.
 */
package norrolio.gameconsole.services.impl;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import norrolio.gameconsole.services.ImageCache;

public class ImageCacheImpl implements ImageCache {

	private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The true argument makes the lock fair, so waiting readers and writers get it roughly in
	 * arrival order.
	 */
	private final ReadWriteLock mLock = new ReentrantReadWriteLock(true);

	/**
	 * Each thread gets its own Options because decoding writes into them and reuses their 16 KB
	 * temp buffer; the RGB_565 config uses 2 bytes per pixel.
	 */
	private final ThreadLocal<BitmapFactory.Options> mDecodeOptions = new ThreadLocal<BitmapFactory.Options>() {

		@Override
		protected BitmapFactory.Options initialValue() {
			// Used as a lock, since there's a single instance of
			// mDecodeOptions shared among all threads
			synchronized (this) {
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inPurgeable = true;
				decodeOptions.inInputShareable = true;
				decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				decodeOptions.inTempStorage = new byte[16 * 1024];
				return decodeOptions;
			}
		}
	};

	/**
	 * inJustDecodeBounds makes a decode fill outWidth and outHeight without allocating pixels;
	 * these options are read back right after the bounds pass in decodeSync.
	 */
	private final ThreadLocal<BitmapFactory.Options> mSizeOptions = new ThreadLocal<BitmapFactory.Options>() {

		@Override
		protected BitmapFactory.Options initialValue() {
			// Used as a lock, since there's a single instance of
			// mSizeOptions shared among all threads
			synchronized (this) {
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inJustDecodeBounds = true;
				return decodeOptions;
			}
		}
	};

	/**
	 * Null or empty parts throw; type "icon" and key "42" give "icon#42".
	 */
	private static final String buildCacheKey(String type, String key) {
		if (type == null || type.length() == 0) {
			throw new IllegalArgumentException("'type' argument is null or empty");
		}
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("'key' argument is null or empty");
		}

		return AndroidUtils.usFormat("%s#%s", type, key);
	}

	@Override
	public void clear() throws IllegalStateException {
		mLock.writeLock().lock();
		try {
			mCache.clear();
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void decodeAsync(final ImageDataProvider imageData, final DecodeCallback callback) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
					// Notice how the AsyncTask is instantiated in the UIThread.
					new AsyncTask<ImageDataProvider, Void, Bitmap> () {

					@Override
					protected Bitmap doInBackground(ImageDataProvider... params) {
						// The varargs params are ignored; the captured imageData is decoded
						// instead.
						return decodeSync(imageData);
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						// Runs on the main thread and receives null when decoding produced
						// nothing.
						callback.handleResult(result);
					};

				}.execute(imageData);
			}

		});
	}

	@Override
	public Bitmap decodeSync(ImageDataProvider imageData) {
		// A null provider, null bytes, or an IOException from the provider all yield null.
		Bitmap output = null;

		byte[] imageBytes = null;
		if(imageData != null) {
			try {
				imageBytes = imageData.getImageData();
			} catch (IOException e) {
				Ln.e(e, "Can't get image data");
				return output;
			}
		}

		if(imageBytes != null) {
			// Get the real size of the bitmap
			BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, mSizeOptions.get());

			// assume the final bitmap would be 32 bits, plus 10% margin
			int calculatedSize = mSizeOptions.get().outWidth * mSizeOptions.get().outHeight * 4;
			// Worked example: a 100x50 image gives 100*50*4 = 20000 bytes, and with the margin
			// 22000.
			calculatedSize = (int) (calculatedSize * 1.1);

			Ln.v("About to decode a %dx%d image, with %skb of native heap", mSizeOptions.get().outWidth, mSizeOptions.get().outHeight,
					NumberFormat.getInstance().format( Debug.getNativeHeapFreeSize() / 1024));

			// Two steps: release SQLite memory and check again, and only if still short drop every
			// cached bitmap.
			if(Debug.getNativeHeapFreeSize() < calculatedSize) {
				// better close any SQLite caches...
				Ln.v("Not enough free native heap - releasing SQLite caches... (native heap size: %skb)",
						NumberFormat.getInstance().format( Debug.getNativeHeapSize() / 1024));
				SQLiteDatabase.releaseMemory();
				if(Debug.getNativeHeapFreeSize() < calculatedSize) {
					Ln.v("Not enough free native heap (%skb) - clearing cache",
							NumberFormat.getInstance().format( Debug.getNativeHeapFreeSize() / 1024));
					clear();
				}
			}

			// BitmapFactory returns null when the bytes cannot be decoded, so output may still be
			// null here.
			output = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, mDecodeOptions.get());
		}

		return output;
	}

	@Override
	public Bitmap get(String type, String key) {
		String cacheKey = buildCacheKey(type, key);
		mLock.readLock().lock();
		try {
			// Missing keys give null; stored values are never null because put rejects them.
			return mCache.containsKey(cacheKey) ? mCache.get(cacheKey) : null;
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public void put(String type, String key, Bitmap bitmap) throws IllegalStateException {
		// A bitmap put under an existing type and key replaces the earlier one.
		if (bitmap == null) {
			throw new IllegalArgumentException("'bitmap' cannot be null");
		}
		String cacheKey = buildCacheKey(type, key);
		mLock.writeLock().lock();
		try {
			mCache.put(cacheKey, bitmap);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void release(String type, String key) {
	}

}
