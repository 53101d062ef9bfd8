package com.dalrodex.gcm.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dalrodex.gcm.services.IPushMsgReporisotry;
import com.dalrodex.utils.L;
import com.dalrodex.utils.tools.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The implementation of the push repository. The history of displayed message ids is a single file
 * stored on the device, the timestamps are kept in shared preferences.
 * 
 * Process that uses this repository needs to acquire write lock, as two separate processes might start in
 * same split-sec and try to use this vault.
 * 
 */
public class FileSystemPushMsgRepo implements IPushMsgReporisotry {
    private static final String SHARED_PREFERENCE_NAME = "GCMPrefs";

    private static final String PROPERTY_LAST_NOTIFICATION_TIME = "last_notification_time";

    private static final String PROPERTY_LAST_REGISTER_GCM_ERROR_TIME = "last_register_gcm_error_time";

    private static final String PROPERTY_ACTIVATION_TIME = "activation_time";

	// Maximum number of message ids kept in the history.
	private static final int MAX_IDS_COUNT = 50;

	private Context mContext;

	private SharedPreferences mPreferences;

	/**
	 * Thread currently holding the repository open; cleared by release or by a failed open.
	 */
	private volatile Thread mCurrentThread;

	public FileSystemPushMsgRepo(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	private class RepoModifier implements IHistoryModifier {
		private Gson mGson = new Gson();
		private List<String> mIdList = new ArrayList<String>();

		private FileLock mFileLock;
		private FileChannel mChannel;
		private RandomAccessFile mRaf;

		public RepoModifier(FileLock lock, FileChannel channel, RandomAccessFile raf) throws IOException {
			super();

			mFileLock = lock;
			mChannel = channel;
			mRaf = raf;
			readFileContent();
		}

		private void readFileContent() throws IOException {
			// An empty file means no history yet, so the list stays empty.
			if (mRaf.length() > 0) {
				byte[] content = new byte[(int) mRaf.length()];
				mRaf.seek(0);
				mRaf.readFully(content);
				String strContent = new String(content);
				L.d("the content of the repository file is %s. Lengh = %d", strContent, mRaf.length());
				try {
					// On malformed JSON the list stays as it was and the error is only logged.
					mIdList = mGson.fromJson(strContent, new ArrayList<String>().getClass());
				} catch (Exception e) {
					L.e(e, "Failed reading GCM history content");
				}
			}
		}

		@Override
		public boolean hasId(String msgId) {
			return mIdList.indexOf(msgId) != -1;
		}

		@Override
		public void release() {
			try {
				mRaf.close();
			} catch (Exception e) {
				// do nothing
			} finally {
				mRaf = null;
			}

			try {
				mFileLock.release();
			} catch (Exception e) {
				// do nothing
			} finally {
				mFileLock = null;
			}

			try {
				mChannel.close();
			} catch (Exception e) {
				// do nothing
			} finally {
				mChannel = null;
			}

			try {
				mRaf.close();
			} catch (Exception e) {
				// do nothing
			} finally {
				mRaf = null;
			}

			// Clearing the owner lets threads waiting in open proceed, so release must always
			// follow open.
			mCurrentThread = null;
		}

		@Override
		public void storeId(String gcmId) throws IOException {
			L.d("Adding %s to the push history. Current history size = %d", gcmId, mIdList.size());
			// make a copy of the previous list (in case we cannot write to disk, then we lose the INFO on commit)
			List<String> oldList = new ArrayList<String>(mIdList);
			if (mIdList.size() >= MAX_IDS_COUNT) {
				mIdList.remove(MAX_IDS_COUNT - 1);
			}
			// Newest id goes first, so the list is ordered newest to oldest.
			mIdList.add(0, gcmId);
			L.d("Committing history list. Current size = %d", mIdList.size());
			try {
				String json = mGson.toJson(mIdList);
				mRaf.seek(0);
				byte[] str = json.getBytes();
				mRaf.write(str);

				// set the new file length
				mRaf.setLength(str.length);
				L.d("wrote %d bytes to the repository. Content = %s", str.length, json);
			} catch (IOException e) {
				Collections.copy(mIdList, oldList);
				throw e;
			}
		}
	}

	private static File getSotrageFile(Context context) {
		File extDir = StorageUtils.getExternalDirectory(context, "com.dalrodex.utils");
		return new File(extDir, "msg_data");
	}

	/**
	 * Obtain the last date of a GCM that has been displayed to the user from this vault's API.
	 * 
	 * @return The timestamp of the last GCM msg successfully displayed to the player.
	 */
	@Override
	public long getLastDisplayedMsgDate() {
		// MIN_VALUE marks that no message has been displayed yet.
		return mPreferences.getLong(PROPERTY_LAST_NOTIFICATION_TIME, Long.MIN_VALUE);
	}

	@Override
	public long getActivationTime() {
		// MAX_VALUE as default makes the first setActivationTime call always store a time.
		return mPreferences.getLong(PROPERTY_ACTIVATION_TIME, Long.MAX_VALUE);
	}

	@Override
	public long getLastRegisterGCMErrorTime() {
		// Zero means no registration error has been recorded.
		return mPreferences.getLong(PROPERTY_LAST_REGISTER_GCM_ERROR_TIME, 0);
	}

	@Override
	public IHistoryModifier open() throws IOException {
		// busy-wait until no other thread holds the repository
		synchronized (this) {
			while (mCurrentThread != null && mCurrentThread != Thread.currentThread()) {

			}

			// Re-entrant: the owning thread can call open again without blocking itself.
			mCurrentThread = Thread.currentThread();
		}
		File file = getSotrageFile(mContext);
		RandomAccessFile randomAccessFile = null;
		try {

			randomAccessFile = new RandomAccessFile(file, "rw");
			FileChannel channel = randomAccessFile.getChannel();
			FileLock lock = null;
			// Spins until the OS file lock is free, which serializes access across processes too.
			while (lock == null) {
				try {
					lock = channel.tryLock();
				} catch (OverlappingFileLockException e) {

				}
			}

			return new RepoModifier(lock, channel, randomAccessFile);
		} catch (FileNotFoundException e) {
			L.e("Push message file is missing - this should never happen");
			abortOpen(randomAccessFile);
			throw e;
		} catch (IOException e) {
			L.e("Could not write to push message repository");
			abortOpen(randomAccessFile);
			throw e;
		}
	}

	private void abortOpen(RandomAccessFile raf) {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				// do nothing
			}
		}
		mCurrentThread = null;
	}

	@Override
	public void setActivationTime(long currentTimeMillis) {
		long existing = getActivationTime();
		// The argument is ignored; the current clock time is used and stored only if earlier than
		// the saved value.
		long now = System.currentTimeMillis();
		if (now < existing) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong(PROPERTY_ACTIVATION_TIME, now);
			editor.commit();
		}
	}

	@Override
	public void setLastDisplayedMsgDate(long currentTimeMillis) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(PROPERTY_LAST_NOTIFICATION_TIME, currentTimeMillis);
		editor.commit();
	}

	@Override
	public void setLastRegisterGCMErrorTime(long timeInMillis) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(PROPERTY_LAST_REGISTER_GCM_ERROR_TIME, timeInMillis);
		editor.commit();
	}

}
