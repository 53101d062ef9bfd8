/*
 * Key-value preference store kept in memory as a sorted map of strings and persisted to a private
 * binary file, optionally seeded from the Android SharedPreferences of the same name. Every value
 * is stored as text: numbers and booleans through toString, string sets joined by commas. Getters
 * first reload the file when its modification time is newer than the last load, then read the map
 * under the instance lock. Writes go through an Editor that collects changes until commit, which
 * reloads from disk, merges the changes and rewrites the whole file, normally via a randomly named
 * temporary file renamed over the real one.
 */
package com.dalrodex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FilePref
{
	private static final String TAG = "FilePref";
	/**
	 * Supplies the numeric suffix appended to the file name for each temporary file written by
	 * save.
	 */
	private static final Random sRandom = new Random();
	/**
	 * When set before construction, turns off the temp-file-and-rename path for every FilePref
	 * built afterwards.
	 */
	public static boolean sTestMode = false;

	/**
	 * Batches typed writes as strings; nothing reaches memory or disk until commit.
	 */
	public interface Editor
	{
		void commit();

		Editor putBoolean(String key, boolean value);

		Editor putFloat(String key, float value);

		Editor putInt(String key, int value);

		Editor putLong(String key, long value);

		Editor putString(String key, String value);

		Editor putStringSet(String key, Set<String> value) throws InvalidSetEntryException;
	}

	/**
	 * Holds pending changes per key, a later put to the same key replacing the earlier one, and
	 * tracks whether any put happened since the last commit so finalize can warn.
	 */
	private class EditorImpl implements Editor
	{
		private final Map<String, String> changes = new HashMap<String, String>();
		/**
		 * Starts true so an editor that is created but never written to does not trigger the
		 * finalize warning.
		 */
		private boolean committed = true;
		private Exception constructionPoint = null;

		EditorImpl()
		{
			// Throws and catches an exception only to capture the stack trace of where this editor
			// was created; finalize logs it with the warning.
			try
			{
				throw new Exception();
			}
			catch (Exception e)
			{
				constructionPoint = e;
			}
		}

		public void commit()
		{
			// Save merges these changes over a fresh load from disk; the pending map is kept, so
			// committing again re-applies the same values.
			FilePref.this.save(changes);
			committed = true;
		}

		public void finalize()
		{
			if (!committed)
			{
				Log.w(TAG, "FilePref editor constructed and edited but never committed", constructionPoint);
			}
		}

		public Editor putBoolean(String key, boolean value)
		{
			changes.put(key, Boolean.toString(value));
			committed = false;
			return this;
		}

		public Editor putFloat(String key, float value)
		{
			changes.put(key, Float.toString(value));
			committed = false;
			return this;
		}

		public Editor putInt(String key, int value)
		{
			synchronized(this)
			{
				changes.put(key, Integer.toString(value));
				committed = false;
			}
			return this;
		}

		public Editor putLong(String key, long value)
		{
			changes.put(key, Long.toString(value));
			committed = false;
			return this;
		}

		public Editor putString(String key, String value)
		{
			synchronized(this)
			{
				changes.put(key, value);
				committed = false;
			}
			return this;
		}

		public Editor putStringSet(String key, Set<String> value) throws InvalidSetEntryException
		{
			// Serializes first, so a member containing a comma throws and leaves this key's
			// pending change as it was; a null set is stored as an empty string.
			changes.put(key, serializeStringSet(value));
			committed = false;
			return this;
		}
	}

	/**
	 * Written as the first and last eight bytes of every file save produces; loading uses the
	 * header to tell the current layout from the older headerless one and the trailer to reject a
	 * truncated file.
	 */
	private static final long MAGIC = -77216799507222185L;
	private static final char SET_DELIMITER = ',';
	/**
	 * Only files without the header have their entry lengths checked against this; it also sets
	 * the threshold in the free-space text of error logs.
	 */
	private static final int MAX_ALLOWED_ENTRY_LENGTH_BYTES = (1 << 20) << 2; // 4MB
	private static final int MAGIC_LEN_BYTES = 8; // length of MAGIC in bytes

	/**
	 * Refreshed from FileUtils on every load, reload check and successful rename; save renames the
	 * temporary file onto it.
	 */
	private File prefFile;

	/**
	 * The in-memory copy every getter reads, guarded by the instance lock; being a TreeMap, save
	 * writes keys in sorted order.
	 */
	private final Map<String, String> data = new TreeMap<String, String>();

	private final String prefName;

	private final String fileName;

	private final Context context;

	private final boolean mCompatibility;

	/**
	 * Modification time recorded at the last load or save; a later file time is what triggers a
	 * reload.
	 */
	private long prefFileLastModified;

	private boolean multiprocessProtection = true;
	
	/**
	 * Defaults to no SharedPreferences merge and, through the next constructor, to temp-file
	 * writes.
	 */
	public FilePref(Context context, String prefName)
	{
		this(context, prefName, false);
	}
	
	public FilePref(Context context, String prefName, boolean compatibility)
	{
		this(context, prefName, compatibility, true);
	}

	public FilePref(Context context, String prefName, boolean compatibility, boolean multiprocessProtection)
	{
		this.context = context;
		this.prefName = prefName;
		this.fileName = this.prefName + ".pref";
		// Test mode forces direct writes whatever the argument says.
		this.multiprocessProtection = multiprocessProtection && !sTestMode;
		mCompatibility = compatibility;
		// Loads eagerly, so a new instance already holds the file's entries and, in compatibility
		// mode, SharedPreferences values beneath them.
		load(mCompatibility);
	}

	/**
	 * Splits on the delimiter into a sorted TreeSet, so order is lost and duplicates merge, e.g.
	 * "b,a,b" gives {a, b}; String.split drops trailing empty parts, so "a," gives {a}.
	 */
	private static final Set<String> deserializeStringSet(String serializedSet)
	{
		TreeSet<String> set = new TreeSet<String>();
		// An empty string gives an empty set.
		if (serializedSet != null && serializedSet.length() > 0)
		{
			String[] elements = serializedSet.split(Character.toString(SET_DELIMITER));
			for (String element : elements)
			{
				set.add(element);
			}
		}
		return set;
	}

	/**
	 * Builds the free-space text appended to load and save error logs, flagging whether internal
	 * storage is below the 4MB entry limit.
	 */
	private static String getFreeSpace()
	{
		return " free space: " + AndroidUtils.getInternalAvailableSpace() + (AndroidUtils.getInternalAvailableSpace() < MAX_ALLOWED_ENTRY_LENGTH_BYTES ? " LESS_THAN_4MB" : "MORE_THAN_4MB");
	}

	/**
	 * Clears first so keys removed on disk vanish from memory; SharedPreferences load before the
	 * file, so file entries win on the same key.
	 */
	private void load(boolean includeSharedPreferences)
	{
		synchronized (this)
		{
			data.clear();
			if (includeSharedPreferences)
			{
				loadSharedPref();
			}
			loadPrefFile();
		}
	}

	/**
	 * Reads alternating length-prefixed key and value strings into data. A file that starts with
	 * MAGIC must also end with it or the whole read fails and is logged; a file without it is read
	 * from byte zero as the older layout. Entries read before an end-of-file or other read error
	 * mid-file stay in data.
	 */
	private void loadPrefFile()
	{
		prefFile = FileUtils.getFile(context, fileName, true);

		// A missing file leaves data as just cleared, or holding only SharedPreferences values,
		// and leaves the recorded time unchanged.
		if (prefFile != null && prefFile.exists())
		{
			boolean isOldFilePrefVersion = false;
			RandomAccessFile stream = null;
			try
			{
				// Recorded before reading so the reload check compares against the version being
				// loaded.
				prefFileLastModified = prefFile.lastModified();
				// read file contents
				stream = new RandomAccessFile(prefFile, "r");

				try
				{
					// Files shorter than eight bytes cannot hold the header, so they also take the
					// older-layout path; the length test runs first so readLong is never attempted
					// on them.
					if (stream.length() < MAGIC_LEN_BYTES || stream.readLong() != MAGIC)
					{
						isOldFilePrefVersion = true;
						Ln.d("Detected older file pref version for FilePref " + fileName
								+ ", ignoring magic header and eof");
						stream.seek(0); // in older file pref version there was
										// no header
						isOldFilePrefVersion = true;
					}
					if (!isOldFilePrefVersion)
					{
						// Checks the trailer before reading any entry, so a file cut short
						// mid-write is rejected as a whole rather than partly loaded.
						stream.seek(stream.length() - MAGIC_LEN_BYTES); // now
																		// jump
																		// to
																		// the
																		// end
						if (stream.readLong() != MAGIC)
						{
							throw new IOException(
									"Unable to find MAGIC_EOF in FilePref, file name: " + fileName);
						}
						stream.seek(MAGIC_LEN_BYTES); // skip the magic header
					}

					// For current-layout files readString returns null exactly at the trailer,
					// ending the loop; older files end through the EOFException caught below.
					while (true)
					{
						String key = readString(stream, isOldFilePrefVersion);
						if (key == null)
						{
							// end of file reached
							break;
						}
						try
						{
							String value = readString(stream, isOldFilePrefVersion);
							data.put(key, value);
						}
						catch (InvalidLenException inlene)
						{
							// Only older-layout files raise this; the key just read is dropped and
							// the loop carries on with the next read.
							Ln
									.e(inlene,
											AndroidUtils.usFormat("FilePrefFail file name: %s isOldFilePref = %b might be corrupt :/ some data might have been lost, attempted to read: %d bytes, %s",
													fileName,
													isOldFilePrefVersion, inlene
															.getNumBytesAttemptedToRead(),
													getFreeSpace()));
						}
					}
				}
				catch (EOFException e)
				{
				}
			}
			catch (IOException e)
			{
				// A missing trailer and other read errors land here; data keeps whatever was put
				// in before the failure.
				Ln.e(e, "Unable to load preferences: '" + fileName
							+ "' isOldFilePref? "
							+ isOldFilePrefVersion
							+ getFreeSpace());
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
						Log.w(TAG, "Unable to close file input stream for: '" + fileName);
					}
				}
			}
		}
	}

	private void loadSharedPref()
	{
		SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		Map<String, ?> all = preferences.getAll();
		if (all != null)
		{
			for (Entry<String, ?> entry : all.entrySet())
			{
				// String sets are stored in the set format; every other value type is stored
				// through toString, so getters must parse it back.
				Object value = entry.getValue();
				if (value instanceof Set)
				{
					// Joined with commas to match serializeStringSet, so getStringSet can read
					// migrated sets, e.g. {a, b} becomes "a,b".
					data.put(entry.getKey(), TextUtils.join(Character.toString(SET_DELIMITER), (Set<?>) value));
				}
				else
				{
					data.put(entry.getKey(), value.toString());
				}
			}
		}
	}

	/**
	 * Reads a four-byte big-endian length, then that many bytes decoded with the platform default
	 * charset; a length of zero or below that passes the check gives an empty string. In
	 * current-layout files it returns null without reading when the pointer sits eight bytes
	 * before the end, at the trailer.
	 */
	private static final String readString(RandomAccessFile stream, boolean isOldPrefFile)
			throws IOException
	{
		String result = null;
		if (isOldPrefFile || stream.getFilePointer() != stream.length() - MAGIC_LEN_BYTES)
		{
			int len = stream.readInt();
			// old files only allow lengths up to MAX_ALLOWED_ENTRY_LENGTH_BYTES
			if (isOldPrefFile && (len > FilePref.MAX_ALLOWED_ENTRY_LENGTH_BYTES || len < 0))
			{
				// e.g. a length of 5,000,000 in an older file throws here, before any buffer is
				// allocated.
				throw new InvalidLenException(len);
			}
			if (len > 0)
			{
				byte[] tmp = new byte[len];
				stream.read(tmp);
				result = new String(tmp);
			}
			else
			{
				result = new String();
			}
		}
		return result;
	}

	/**
	 * Runs at the start of every getter and reloads from the file alone, without
	 * SharedPreferences, so a reload leaves SharedPreferences values out of data.
	 */
	private void reloadPrefFileIfTimestampChanged()
	{
		prefFile = FileUtils.getFile(context, fileName, true);
		if (prefFile != null)
		{
			// A file time equal to the recorded one counts as unchanged.
			if (prefFile.lastModified() > prefFileLastModified)
			{
				if (L.isEnabled())
				{
					L.d("file pref %s has changed, reloading...", prefFile.getAbsoluteFile());
				}
				load(false);
			}
		}
		else if (L.isEnabled())
		{
			L.w("file pref '%s' cannot be reloaded, it doesn't exist!!!!!", prefFile != null ? prefFile.getAbsoluteFile() : fileName);
		}
	}

	/**
	 * Under the instance lock it reloads, overlays the changes and rewrites every entry, so values
	 * another process wrote since the last load are kept unless this commit changes the same key.
	 */
	private void save(Map<String, String> changes)
	{
		FileOutputStream stream = null;
		synchronized (this)
		{
			// read any data saved by other processes
			load(mCompatibility);

			// ok, now add the new data to the saved data. Since this runs
			// inside a synchronized block, we don't need to both about
			// atomiticty and not having changes meanwhile.
			if (changes != null)
			{
				for (Entry<String, String> entry : changes.entrySet())
				{
					data.put(entry.getKey(), entry.getValue());
				}
			}
			File tmpFile = null;
			try
			{
				// With protection on, the complete content goes to a randomly suffixed file first,
				// and the real file is replaced only by the rename below.
				if (multiprocessProtection)
				{
					String tmpFileName = fileName + sRandom.nextInt();
					tmpFile = FileUtils.getFile(context, tmpFileName, true);
					// openFileOutput takes a bare file name, so only the temp file's name is
					// passed.
					String newName = tmpFile.getName();
					stream = context.openFileOutput(newName, Context.MODE_PRIVATE);
				}
				else
				{
					stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				}
				// Layout: MAGIC, then for each entry in key order a length-prefixed key and value,
				// then MAGIC again; e.g. one entry "a"="1" takes 8+4+1+4+1+8 = 26 bytes.
				DataOutputStream dos = new DataOutputStream(stream);
				// write magic number at start of file. This will allow us to
				// detect older file pref versions, as well as detect truncated
				// file prefs
				dos.writeLong(MAGIC);
				for (Entry<String, String> entry : data.entrySet())
				{
					writeString(dos, entry.getKey());
					writeString(dos, entry.getValue());
				}
				dos.writeLong(MAGIC); // mark end of file with magic
				boolean streamClosed = false;
				if (multiprocessProtection)
				{
					// The stream is closed before the rename and nulled so the finally block does
					// not close it a second time.
					try
					{
						if (stream != null)
						{
							stream.close();
							stream = null;
							streamClosed = true;
						}
					}
					catch (IOException e)
					{
						Log.w(TAG, "Unable to close file stream for: '" + fileName + "prior to renaming, rename may fail");
					}
					// On success the reference is refreshed and its new modification time
					// recorded, so the next getter does not reload this process's own write.
					if ((tmpFile == null) || tmpFile.renameTo(prefFile))
					{
						// now refresh the file reference
						prefFile = FileUtils.getFile(context, prefFile.getName(), true);
						prefFileLastModified = prefFile.lastModified();
					}
					else
					{
						// A failed rename becomes an IOException so it is logged below with the
						// free-space details.
						throw new IOException(
								"Cannot rename " + tmpFile.getAbsolutePath() + " to " + prefFile.getAbsolutePath()
										+ " close? " + streamClosed + " can write? " + prefFile.canWrite());
					}
				}
				else
				{
					// Records the current clock rather than the file's time; later getters reload
					// only when the file's time exceeds it.
					prefFileLastModified = System.currentTimeMillis();
				}
			}
			catch (IOException e)
			{
				// Only adds context to the log: an APK source path under /mnt/ or /sdcard/ rather
				// than /data/ marks the app as installed on external storage.
				boolean isAppOnSDCard = false;
				String appSourceDir = context.getApplicationInfo().sourceDir;
				if (appSourceDir != null && !appSourceDir.startsWith("/data/") &&
						((appSourceDir.startsWith("/mnt/") || appSourceDir.startsWith("/sdcard/"))))

				{
					isAppOnSDCard = true;
				}
				Ln.e(e, "FilePref Unable to save preferences: '" + fileName + "' "
					+ getFreeSpace()
							+ " isAppOnSDCard: " + isAppOnSDCard);
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
						Log.w(TAG, "Unable to close file stream for: '" + fileName
								+ "', data may be lost");
					}
				}
			}
		}
	}

	/**
	 * Joins members with commas in the set's iteration order; null or empty gives an empty string,
	 * which reads back as an empty set. A member holding a comma throws, since it could not be
	 * split back apart.
	 */
	private static final String serializeStringSet(Set<String> stringSet)
			throws InvalidSetEntryException
	{
		StringBuilder builder = new StringBuilder();
		if (stringSet != null)
		{
			boolean first = true;
			for (String setStr : stringSet)
			{
				if (!first)
				{
					builder.append(SET_DELIMITER);
				}
				else
				{
					first = false;
				}
				if (setStr.contains(Character.toString(SET_DELIMITER)))
				{
					throw new InvalidSetEntryException();
				}
				builder.append(setStr);
			}
		}
		return builder.toString();
	}

	/**
	 * Writes the length of the encoded bytes, not the char count, so readString reads back exactly
	 * those bytes; e.g. "é" counts as 2 bytes under UTF-8.
	 */
	private static final void writeString(DataOutputStream stream, String str) throws IOException
	{
		int len = str.getBytes().length;
		stream.writeInt(len);
		stream.write(str.getBytes());
	}

	/**
	 * Null keys give false without touching the map, since TreeMap's containsKey throws on null;
	 * unlike the getters, this does not reload from disk.
	 */
	public boolean contains(String key)
	{
		boolean result = false;
		synchronized (this)
		{
			if (key != null)
			{
				result = data.containsKey(key);
			}
		}
		return result;
	}

	/**
	 * Clears memory and deletes the file, returning false when no file existed; SharedPreferences
	 * are left as they are.
	 */
	public boolean delete()
	{
		synchronized (this)
		{
			data.clear();
			File file = FileUtils.getFile(context, fileName, true);
			if (file != null && file.exists())
			{
				return file.delete();
			}
		}
		return false;
	}

	/**
	 * Each call returns a new independent editor; two editors' edits merge only as each commits in
	 * turn.
	 */
	public Editor edit()
	{
		return new EditorImpl();
	}

	/**
	 * Boolean.parseBoolean treats anything other than "true", ignoring case, as false; the nested
	 * contains call re-enters the same lock, which Java monitors allow.
	 */
	public boolean getBoolean(String key, boolean defValue)
	{
		try
		{
			reloadPrefFileIfTimestampChanged();
			synchronized (this)
			{
				if (contains(key))
				{
					defValue = Boolean.parseBoolean(data.get(key));
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			Log.w(TAG,
					"Key: '" + key
							+ "' requested as boolean, but value was not in the correct format, returning default value instead");
		}
		return defValue;
	}

	/**
	 * Parses any stored number, so a value written by putInt, e.g. "7", reads back as 7.0.
	 */
	public float getFloat(String key, float defValue)
	{
		try
		{
			reloadPrefFileIfTimestampChanged();
			synchronized (this)
			{
				if (contains(key))
				{
					defValue = Float.parseFloat(data.get(key));
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			Log.w(TAG,
					"Key: '" + key
							+ "' requested as float, but value was not in the correct format. Returning default value instead");
		}
		return defValue;
	}

	/**
	 * A value written by putFloat or a long beyond int range fails parsing and the default is
	 * returned, e.g. "3.5" gives defValue.
	 */
	public int getInt(String key, int defValue)
	{
		try
		{
			reloadPrefFileIfTimestampChanged();
			synchronized (this)
			{
				if (contains(key))
				{
					defValue = Integer.parseInt(data.get(key));
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			Log.w(TAG,
					"Key: '" + key
							+ "' requested as int, but value was not in the correct format. Returning default value instead");
		}
		return defValue;
	}

	/**
	 * Values written by putInt parse fine; "1.0" from putFloat does not and returns the default.
	 */
	public long getLong(String key, long defValue)
	{
		try
		{
			reloadPrefFileIfTimestampChanged();
			synchronized (this)
			{
				if (contains(key))
				{
					defValue = Long.parseLong(data.get(key));
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			Log.w(TAG,
					"Key: '" + key
							+ "' requested as long, but value was not in the correct format, returning default value instead");
		}
		return defValue;
	}

	/**
	 * Returns the stored text for any type, e.g. "true" for a boolean or "a,b" for a string set.
	 */
	public String getString(String key, String defValue)
	{
		reloadPrefFileIfTimestampChanged();
		synchronized (this)
		{
			if (contains(key))
			{
				return data.get(key);
			}
		}
		return defValue;
	}

	/**
	 * A missing key gives a new empty HashSet; a present key gives a sorted TreeSet.
	 */
	public Set<String> getStringSet(String key)
	{
		reloadPrefFileIfTimestampChanged();
		synchronized (this)
		{
			if (contains(key))
			{
				return deserializeStringSet(data.get(key));
			}
		}
		return new HashSet<String>();
	}

	/**
	 * Carries the out-of-range length from an older-layout file for the log message; as an
	 * IOException subclass it is caught inside the read loop before the outer handler.
	 */
	private static class InvalidLenException extends IOException
	{

		private static final long serialVersionUID = 701471757149844435L;
		private final int mNumAttemptedToRead;

		public InvalidLenException(int numAttemptedToRead)
		{
			mNumAttemptedToRead = numAttemptedToRead;
		}

		public int getNumBytesAttemptedToRead()
		{
			return mNumAttemptedToRead;
		}
	}

	/**
	 * Checked exception thrown by putStringSet when a member contains the delimiter, whose value
	 * the message names.
	 */
	public static final class InvalidSetEntryException extends Exception
	{

		private static final long serialVersionUID = 7533479950185759883L;

		public InvalidSetEntryException()
		{
			super("Set<Seting> entry cannot contain delimiter: '" + SET_DELIMITER + "'");
		}
	}
}
