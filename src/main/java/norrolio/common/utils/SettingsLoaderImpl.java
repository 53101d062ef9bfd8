/*
 * Provides typed settings by key, taken either from an XML file read through the resource helper
 * or from the app's string resources. The constructor tries the file once. If parsing completes,
 * each string element's name attribute and text go into an in-memory map, and that map becomes the
 * only source, even for keys it lacks. Otherwise each read looks the key up as a string resource
 * by name. Every reader returns the caller's default when the key is missing and, for numbers,
 * when the value does not parse.
 */
package norrolio.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.SettingsLoader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import norrolio.gameconsole.common.IResourceHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsLoaderImpl implements SettingsLoader {

	private Context mContext;
	private IResourceHelper mResourceHelper;
	/**
	 * Set true only after the whole file parsed without error; a failure midway leaves it false
	 * even though mExternalSettings may already hold some entries.
	 */
	private boolean mUsingExternalSettings = false;
	/**
	 * Filled only during construction; a later element with the same name overwrites an earlier
	 * one.
	 */
	private final Map<String, String> mExternalSettings = new HashMap<String, String>();

	@Inject
	public SettingsLoaderImpl(Context ctx, IResourceHelper resourceHelper) {
		mContext = ctx;
		mResourceHelper = resourceHelper;
		// Loading runs once per instance, so edits to the file after construction are not seen.
		loadSettingsFromSdcardIfExists();
	}

	private void loadSettingsFromSdcardIfExists() {
		ByteArrayInputStream in = null;
		try {
			String externalSettingsFile = mResourceHelper
					.readExternalFile(getExternalSettingsFileName());
			if (externalSettingsFile != null) {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				if (dbFactory != null) {
					try {
						// External entity resolution is switched off; a parser that rejects these
						// features carries on with its defaults.
						dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException e) {
						// parser does not support these features
					}
					DocumentBuilder b = dbFactory.newDocumentBuilder();
					in = new ByteArrayInputStream(
							externalSettingsFile.getBytes());
					Document doc = b.parse(in);
					NodeList strings = doc.getElementsByTagName("string");
					int length = strings.getLength();
					for (int i = 0; i < length; i++) {
						Node resource = strings.item(i);
						String key = resource.getAttributes()
								.getNamedItem("name").getNodeValue();
						String value = resource.getFirstChild().getNodeValue();
						mExternalSettings.put(key, value);
					}
					mUsingExternalSettings = true;
				}
			}
		} catch (FileNotFoundException e) {
			if (L.isEnabled()) {
				L.d("External settings %s do not exist, will use resources instead.",getExternalSettingsFileName());
			}
		} catch (Exception e) {
			Log.e(mContext.getPackageName(),
					"Failed parsing external " + getExternalSettingsFileName(),
					e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					L.e(e, "wtf should never happen");
				}
			}
		}
	}

	/**
	 * Returns null instead of throwing when no string resource has that name, so each reader can
	 * fall back to its default.
	 */
	private String safeGetResByName(String key) {
		String res = null;
		try {
			res = AndroidUtils.getResStringByName(mContext, key);
		} catch (Resources.NotFoundException e) {
			if (L.isEnabled()) {
				L.v("No resource for key: %s", key);
			}
		}
		return res;
	}

	@Override
	public String getExternalSettingsFileName() {
		// The path is a fixed directory plus the package name, so package com.x reads
		// .norrolio_dalrodex/com.x.settings.xml, resolved by the resource helper.
		return AndroidUtils.usFormat("%s/%s.settings.xml", 
				".norrolio_dalrodex", 
				mContext.getPackageName());
	}

	@Override
	public boolean isUsingExternalSettings() {
		return mUsingExternalSettings;
	}

	@Override
	public boolean readBoolean(String key, boolean defaultValue) {
		boolean retValue = defaultValue;
		if (mUsingExternalSettings) {
			if (mExternalSettings.containsKey(key)) {
				// Boolean.parseBoolean never throws: any text other than "true", in any letter
				// case, gives false rather than the default, so "yes" reads as false.
				retValue = Boolean.parseBoolean(mExternalSettings.get(key));
			}
		} else {
			String res = safeGetResByName(key);
			if (res != null) {
				retValue = Boolean.parseBoolean(res);
			}
		}
		return retValue;
	}

	@Override
	public float readFloat(String key, float defaultValue) {
		float retValue = defaultValue;
		if (mUsingExternalSettings) {
			if (mExternalSettings.containsKey(key)) {
				try {
					retValue = Float.parseFloat(mExternalSettings.get(key));
				} catch (NumberFormatException nfe) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, mExternalSettings.get(key));	
					}
				}
			}
		} else {
			String res = safeGetResByName(key);
			if (res != null) {
				try {
					retValue = Float.parseFloat(res);
				} catch (NumberFormatException nfe) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, res);	
					}
				}
			}
		}
		return retValue;
	}

	@Override
	public int readInt(String key, int defaultValue) {
		int retValue = defaultValue;
		if (mUsingExternalSettings) {
			if (mExternalSettings.containsKey(key)) {
				try {
					// Integer.parseInt rejects surrounding spaces, decimals and values beyond int
					// range, so " 5" or "5.0" keeps the default.
					retValue = Integer.parseInt(mExternalSettings.get(key));
				} catch (NumberFormatException nfe) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, mExternalSettings.get(key));	
					}
				}
			}
		} else {
			String res = safeGetResByName(key);
			if (res != null) {
				try {
					retValue = Integer.parseInt(res);
				} catch (NumberFormatException nfe) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, res);	
					}
				}
			}
		}
		return retValue;
	}

	@Override
	public long readLong(String key, long defaultValue) {
		long retValue = defaultValue;
		if (mUsingExternalSettings) {
			if (mExternalSettings.containsKey(key)) {
				try {
					// Long.parseLong rejects a type suffix, so "10L" keeps the default.
					retValue = Long.parseLong(mExternalSettings.get(key));
				} catch (NumberFormatException nfe) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, mExternalSettings.get(key));	
					}
				}
			}
		} else {
			String res = safeGetResByName(key);
			if (res != null) {
				try {
					retValue = Long.parseLong(res);
				} catch (NumberFormatException nfe) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, res);	
					}
				}
			}
		}
		return retValue;
	}

	@Override
	public String readString(String key, String defaultValue) {
		if (mUsingExternalSettings) {
			if (mExternalSettings.containsKey(key)) {
				// An external value is returned even when empty, and a key missing from the file
				// returns the default without consulting resources.
				return mExternalSettings.get(key);
			}
		} else {
			String res = safeGetResByName(key);
			if (res != null) {
				return res;
			}
		}
		return defaultValue;
	}

}
