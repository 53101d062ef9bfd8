/*
 * Supplies device identifiers. The advertising id, Android id and subscriber id come from helpers
 * and system settings. The device UDID is a random UUID stored in a settings file on external
 * storage. getDeviceUDID reads that file first and only generates and writes a new UUID when
 * nothing was read.
 */
package com.dalrodex.gcm.services.impl;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.dalrodex.analytics.AdvertiserIdGetter;
import com.dalrodex.gcm.services.IClientDataProvider;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.UUID;

public class ClientDataProvider implements IClientDataProvider {

	private Context mContext;

	public ClientDataProvider(Context context) {
		mContext = context;
	}

	/**
	 * Creates a new unique UDID for the user of the device and saves it to the external storage.
	 * 
	 * @return UDID for the user of the device, or a placeholder value if it could not be saved.
	 */

	private String generateAndStoreUDID(File storageDir, File settingsFile) {
		// The result of mkdirs is not checked. If opening the file then fails, the placeholder
		// string is returned instead of the UUID, and since nothing was written, a later call will
		// generate again.
		File dir = storageDir;
		dir.mkdirs();
		String udid = UUID.randomUUID().toString();
		PrintWriter outWriter = null;
		try {
			outWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(settingsFile))));
			outWriter.print(udid);
		} catch (IOException e) {
			L.e(e, "could not write udid to file - using a temporary value");
			udid = "<value_could_not_be_set>";
		}finally {
			if(outWriter != null ) {
				try {
					outWriter.close();
				} catch (Exception e) {
					L.e(e, "could not outWriter");
				}
			}
		}
		return udid;
	}

	private String getSavedUDID(File storageDir, File settingsFile) {
		File dir = storageDir;
		// Only the last line read is kept; an empty file leaves udid null, which makes the caller
		// generate a new one.
		String udid = null;
		// A missing directory skips reading entirely and yields null.
		if (dir.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(settingsFile)));
				String inLine;
				while ((inLine = reader.readLine()) != null) {
					udid = inLine;
				}
			} catch (FileNotFoundException e) {
				L.w("directory exist but file does not");
			} catch (IOException e) {
				L.w("file exists but cannot be read");
			} finally {
				if(reader != null ) {
					try {
						reader.close();
					} catch (Exception e) {
						L.e(e, "could not close bufferred reader");
					}
				}
			}
		}
		return udid;
	}

	@Override
	public String getAdvertisingID() {
		return AdvertiserIdGetter.getAdvertiserId(mContext);
	}

	@Override
	public String getAndroidID() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public String getDeviceUDID() {
		// The settings file sits at a fixed path under the external storage root rather than in
		// the app's own directories.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com/apps/dalrodex");
		File settingsFile = new File(dir, "settings");

		String udid = getSavedUDID(dir, settingsFile);
		// Null means nothing is stored or the file could not be read, so a new UUID is created and
		// persisted.
		if (udid == null) {
			udid = generateAndStoreUDID(dir, settingsFile);
		}
		return udid;
	}

	@Override
	public String getIMSI() {
		return AndroidUtils.getSubscriberId(mContext);
	}

}
