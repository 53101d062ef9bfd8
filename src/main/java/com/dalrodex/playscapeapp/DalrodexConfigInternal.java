package com.dalrodex.playscapeapp;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class that provides configuration values read from the DalrodexConfig.xml asset
 *
 */
public class DalrodexConfigInternal implements IResources {
	/**
	 * IResources backed by an XML asset. The file is parsed lazily on the first lookup.
	 */
	private final String TAG = DalrodexConfigInternal.class.getSimpleName();
    private final String FILENAME = "dalrodex/DalrodexConfig.xml";
    private Context mContext;
    private boolean mConfigLoaded = false;
    private HashMap<String, Object> mResourcesMap;

    /**
     * Single-pass pull parser that reads <string name> and <string-array name><item> elements into
     * a map.
     */
    private static class DalrodexConfigReader {
    	private final String TAG = DalrodexConfigReader.class.getSimpleName();
    	
    	//XML tags and attribute constants
    	private final String STRING_TAG = "string";
    	private final String STRING_ARRAY_TAG = "string-array";
    	private final String ITEM_TAG = "item";
    	private final String ATTR_NAME = "name";
    	
    	/**
    	 * Parse state. currentItemName is cleared at every end tag, so text between elements is
    	 * ignored.
    	 */
    	private String currentItemName = null;
      	private String currentKey = null;
      	private List<String> currentList = null;
    	private XmlPullParser mParser = null;
    	
    	/**
    	 * Default c'tor for class
    	 * @param is the stream instance that will be used to read from
    	 */
    	public DalrodexConfigReader(InputStream is)  {
    		try {
    			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                mParser = factory.newPullParser();
                mParser.setInput(is, null);
    		} catch (Exception e) {
    			Log.e(TAG, "Error occured while trying instantiate DalrodexConfigReader class", e);
    		}
    	}
    	
    	/**
    	 * Returns value of attribute 'name' if exists, otherwise it returns empty String
    	 * @param name of the attribute to retrieve
    	 * @return attribute value if exists, otherwise empty String ("")
    	 */
    	private String getAttributeValue(String name) {
    		String result = "";
    		int attributeCount = mParser.getAttributeCount();
    		for (int i = 0; i < attributeCount; ++i) {
    			if (mParser.getAttributeName(i).equalsIgnoreCase(name)) {
    				result = mParser.getAttributeValue(i);
    				break;
    			}
    		}
    		return result;
    	}
    	
    	/**
    	 * Tries to read configuration into the given map. If any exception occurs returns false.
    	 * @return true (success) or false (failure)
    	 */
    	public boolean readTo(HashMap<String, Object> aMap) {
    		boolean result = true;
    		try {
    			for (int eventType = mParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = mParser.next()) {
    				if (eventType == XmlPullParser.START_TAG) {
    					currentItemName = mParser.getName();
    					
    					// Matched case-sensitively here, while the TEXT and END_TAG checks ignore
    					// case.
    					if (STRING_TAG.equals(currentItemName)) {
    						// Read string element
    						String attributeValue = getAttributeValue(ATTR_NAME);
    						if (attributeValue != null) {
    							currentKey = attributeValue;
    						}
    					} else if (STRING_ARRAY_TAG.equalsIgnoreCase(currentItemName)) {
    						// Read string-array element (must have attribute name)
    	    				if (ATTR_NAME.equalsIgnoreCase(mParser.getAttributeName(0))) {
    	    					currentKey = mParser.getAttributeValue(0);
    	    					currentList = new ArrayList<String>();
    	    				}
    					}
    				} else if(eventType == XmlPullParser.TEXT) {
    	  				String currentText = mParser.getText();
    	  				if (STRING_TAG.equalsIgnoreCase(currentItemName)) {
	  						// Empty strings are not stored, so readers see them as missing (null).
	  						if (!TextUtils.isEmpty(currentKey) && !TextUtils.isEmpty(currentText)) {
	  							aMap.put(currentKey, currentText);
	  						}
	  					} else if (ITEM_TAG.equalsIgnoreCase(currentItemName)) {
	  						if (!TextUtils.isEmpty(currentText)) {
	  							// Assumes an enclosing string-array was opened. An <item> outside
	  							// one throws, and the whole read fails.
	  							currentList.add(currentText);
	  						}
	  					}
    	  			} else if (eventType == XmlPullParser.END_TAG) {
    	  				String currentTag = mParser.getName();
    	  				if (STRING_TAG.equalsIgnoreCase(currentTag)) {
    	  					currentKey = null;
    	  				}
    	  				else if (STRING_ARRAY_TAG.equalsIgnoreCase(currentTag)) {
    	  					// Empty arrays are never stored, so lookups for them return null.
    	  					if (currentList != null && !currentList.isEmpty()) {
    	  						String[] values = new String[currentList.size()];
    	  						currentList.toArray(values);
    	  						aMap.put(currentKey, values);
    	  						// Clearing is safe because toArray already copied the items into
    	  						// values.
    	  						currentList.clear();
    	  					}
    	  					currentList = null;
  			  				currentKey = null;
    	  				}
    	  				currentItemName = null;
    	  			} else if(eventType == XmlPullParser.END_DOCUMENT) {
    	  				currentItemName = null;
    	  				currentKey = null;
    	  				currentList = null;
    				}
    			}
    		} catch (Exception e) {
    			Log.e(TAG, "Error occured while reading DalrodexConfig.xml file", e);
    			result = false;
    		}
    		return result;
    	}
    }
    
    /**
     * Default c'tor for class
     */
	public DalrodexConfigInternal(Context context) {
		mContext = context;
		mResourcesMap = new HashMap<String, Object>();
	}

	/** 
	 * Returns true if configration is already loaded and parsed, otherwise returns false
	 * @return true if configuration is loaded and parsed
	 */
	public boolean isConfigLoaded() {
		return mConfigLoaded;
	}
	
	/**
	 * load Dalrodex configuration values from FILENAME.
	 * trying to open the file for read and instantiate DalrodexConfigReader with its InputStream
	 * class will try to read file to 'mResourcesMap' field
	 * if read was successful - loading is finish successfully
	 */
	private void loadDalrodexConfiguration() {
		// The map is cleared first so that a retry after a failed parse starts clean.
		mResourcesMap.clear();
    	// Open the XML resource file (dalrodex/DalrodexConfig.xml)
        try {
        	AssetManager assets = mContext.getAssets();
        	InputStream is = assets.open(FILENAME);
        	DalrodexConfigReader reader = new DalrodexConfigReader(is);
        	// If the file is missing or the parse fails, mConfigLoaded stays false, so every later
        	// lookup tries to load again.
        	mConfigLoaded = reader.readTo(mResourcesMap);
        } catch (IOException e) {
        	Log.e(TAG, String.format("Error occured while reading '%s'", FILENAME), e);
        }
    }
	
	/**
	 * Call loadDalrodexConfiguration() method only if hasn't been loaded yet
	 */
	private void loadDalrodexConfigurationIfNeed() {
		if (!isConfigLoaded()) {
			loadDalrodexConfiguration();
		}
	}
	
    /**
     * Returns configration value defined in FILENAME xml file as string
	 * @param name name of the requested value
     * @return string representation of the name value, if wasn't possible returns null
     */
    @Override
	public String getString(String name) {
    	loadDalrodexConfigurationIfNeed();
    	String result = null;
    	try {
    		// A name that holds an array causes a ClassCastException, which is logged, and null is
    		// returned.
    		result = (String)(mResourcesMap.get(name));
    	} catch (ClassCastException cce) {
    		Log.e(TAG, String.format("Error occured while trying getString with '%s' name", name), cce);
    	}
    	return result;
    }
    
    /**
     * Returns array of strings of configration value defined in FILENAME xml file 
	 * @param name name of the requested value as defined in the resources xml
     * @return array of strings representation of the name value, if wasn't possible returns null
     */
    @Override
	public String[] getStringArray(String name) {
    	loadDalrodexConfigurationIfNeed();
    	String[] result = null;
    	try {
    		// A name that holds a single string causes a ClassCastException, which is logged, and
    		// null is returned.
    		result = (String[])(mResourcesMap.get(name));
    	} catch (ClassCastException cce) {
    		Log.e(TAG, String.format("Error occured while trying getStringArray with '%s' name", name), cce);
    	}
    	return result;
    }    
}
