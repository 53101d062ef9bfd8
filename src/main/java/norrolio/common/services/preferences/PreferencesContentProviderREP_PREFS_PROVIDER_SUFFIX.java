/*
 * Exposes one file-backed preference store to other processes as typed content URIs: the path
 * "authority/Type" writes a value, and "authority/Type/default" reads one. Each write first
 * records the current time under a derived timestamp key and then stores the value. Each read
 * returns a one-row cursor whose first column is the value and whose second column is that
 * timestamp. The URI matcher is static and is built once, in onCreate, from the package name.
 * Until it is built, neither query nor update can route a URI.
 */
package norrolio.common.services.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.L;

import java.util.Locale;
import java.util.Map;

public class PreferencesContentProviderREP_PREFS_PROVIDER_SUFFIX extends ContentProvider {

    public static final String CONTENT_URI_SUFFIX = ".preferences";
    public static String CONTENT_URI = "content://%s" + CONTENT_URI_SUFFIX;

    /**
     * Set codes match a bare type segment; get codes match the type plus one further segment,
     * which carries the default value.
     */
    private static final int SET_STRING_TYPE = 1;
    private static final int SET_FLOAT_TYPE = 2;
    private static final int SET_INTEGER_TYPE = 3;
    private static final int SET_LONG_TYPE = 4;

    private static final int GET_STRING_TYPE = 5;
    private static final int GET_FLOAT_TYPE = 6;
    private static final int GET_INTEGER_TYPE = 7;
    private static final int GET_LONG_TYPE = 8;

    public static final String STRING_COLUMN = "String";
    public static final String FLOAT_COLUMN = "Float";
    public static final String INTEGER_COLUMN = "Integer";
    public static final String LONG_COLUMN = "Long";

    /**
     * Static, so every instance in the process shares the routes built for the first context's
     * package.
     */
    private static UriMatcher sURIMatcher;

    private FilePref mSharedPrefs;

    private static final java.lang.String PREFS_NAME = "prefs.content.provider";

    /**
     * Prefixes the key for the timestamp of any given key in the preferences
     */
    public static String buildTimestampKey(String key) {
        // For key "score" this yields "__score.timestamp", stored in the same file as the value
        // itself.
        return AndroidUtils.usFormat("__%s.timestamp", key);
    }

    private void initUriMatcher() {
        // The null guard also stops CONTENT_URI from being formatted a second time, since after
        // the first pass it no longer holds a pattern.
        if (sURIMatcher == null) {
            sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

            CONTENT_URI = AndroidUtils.usFormat(CONTENT_URI, getContext().getPackageName().
                    toLowerCase(Locale.US));

            if (L.isEnabled())
                L.d("Content URI is: %s", CONTENT_URI);

            //Setting
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), STRING_COLUMN,
                    SET_STRING_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), FLOAT_COLUMN,
                    SET_FLOAT_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), INTEGER_COLUMN,
                    SET_INTEGER_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), LONG_COLUMN,
                    SET_LONG_TYPE);

            //Getting
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), STRING_COLUMN + "/*",
                    GET_STRING_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), FLOAT_COLUMN + "/*",
                    GET_FLOAT_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), INTEGER_COLUMN + "/*",
                    GET_INTEGER_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), LONG_COLUMN + "/*",
                    GET_LONG_TYPE);
        }
    }

    /**
     * No row is ever removed; the result is always zero.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        //deleting is not supported
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.norrolio.prefs.item";
    }

    /**
     * Returns the given URI whether or not update stored anything.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        //Inserting is just setting up the key-value
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public boolean onCreate() {
        initUriMatcher();
        // Every later query and update reads or writes this store.
        mSharedPrefs = new FilePref(getContext(), PREFS_NAME);
        return true;
    }


    /**
     * Query for a preferences. Warning, this method may return null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor result = null;
        // A null projection yields no cursor, because the key is taken from projection[0].
        if (projection == null) {
            if (L.isEnabled())
                L.e("projection is null!!!");
            return result;
        }
        //There will be only one key
        String key = projection[0];

        // Callers read these two columns by index: 0 is the value and 1 is the timestamp.
        String[] columns = new String[] {key, buildTimestampKey(key)};
        MatrixCursor wrappedCursor = null;
        wrappedCursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder builder = wrappedCursor.newRow();
        long timestamp = mSharedPrefs.getLong(buildTimestampKey(key), -1);
        // A key never written through update has no timestamp, so the answer is a null cursor
        // rather than a cursor holding the default.
        if (timestamp == -1) {
            return result;
        }
        if (L.isEnabled())
            L.d("Requesting: " + key + " @ " + uri.toString());

        try {
            switch (sURIMatcher.match(uri)) {
            case SET_STRING_TYPE:
                // An empty default leaves no segment after the column, so the get comes on the
                // set URI.
                builder.add(mSharedPrefs.getString(key, ""));
                return wrappedCursor;
            case GET_STRING_TYPE:
                String defValue = null;
                // The literal segment "null" selects a null default, which is what String.valueOf
                // produces on the client for a null default.
                if (!uri.getLastPathSegment().equals("null")) {
                    defValue = String.valueOf(uri.getLastPathSegment());
                }
                builder.add(mSharedPrefs.getString(key, defValue));
                return wrappedCursor;
            case GET_FLOAT_TYPE:
                Float defFloat = null;
                if (!uri.getLastPathSegment().equals("null")) {
                    // A segment that is not a number, such as "abc", throws NumberFormatException,
                    // which ends in the null return below.
                    defFloat = Float.valueOf(uri.getLastPathSegment());
                }
                builder.add(mSharedPrefs.getFloat(key, defFloat));
                return wrappedCursor;
            case GET_INTEGER_TYPE:
                Integer defInt = null;
                if (!uri.getLastPathSegment().equals("null")) {
                    defInt = Integer.valueOf(uri.getLastPathSegment());
                }
                builder.add(mSharedPrefs.getInt(key, defInt));
                return wrappedCursor;
            case GET_LONG_TYPE:
                Long defLong = null;
                if (!uri.getLastPathSegment().equals("null")) {
                    defLong = Long.valueOf(uri.getLastPathSegment());
                }
                builder.add(mSharedPrefs.getLong(key, defLong));
                return wrappedCursor;

            default:
                if (L.isEnabled())
                    L.e("query failure - Unknown URI: " + uri);
                break;
            }
        } catch (NumberFormatException nfe) {
            if (L.isEnabled())
                L.e("Invalid default value given: " + uri.getLastPathSegment());
        } finally {
            // Runs after each return above, appending the timestamp as the second column of the
            // row that was just built.
            if (wrappedCursor != null) {
                builder.add(Long.valueOf(timestamp));
            }
        }
        // Reached only for an unmatched URI or an unparsable default.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        if (uri == null || values == null) {
            if (L.isEnabled())
                L.e("URI or/and values are null!");
            return 0;
        }

        //There is no selection or selection args, updating only from content values
        //First value is key
        String key = null;
        // Only the first entry is read, so callers pass exactly one key and value.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            key = entry.getKey();
            break;
        }
        if (key == null) {
            if (L.isEnabled())
                L.e("Can't a key in given content values!");
        } else {
            if (L.isEnabled())
                L.d("Setting: " + key + " @ " + uri.toString());

            FilePref.Editor editor = mSharedPrefs.edit();
            // The timestamp is committed before the URI or value is checked, so it is refreshed
            // even when the switch below stores nothing.
            editor.putLong(buildTimestampKey(key), System.currentTimeMillis()).commit();

            switch (sURIMatcher.match(uri)) {
            case SET_STRING_TYPE:
                // A key holding null leads to break and a result of 0, not 1.
                String str = values.getAsString(key);
                if (str != null) {
                    editor.putString(key, str).commit();
                    return 1;
                }
                break;
            case SET_FLOAT_TYPE:
                // getAsFloat returns null when the stored value cannot be converted, which falls
                // through to 0.
                Float floatVal = values.getAsFloat(key);
                if (floatVal != null) {
                    editor.putFloat(key, floatVal).commit();
                    return 1;
                }
                break;
            case SET_INTEGER_TYPE:
                Integer intVal = values.getAsInteger(key);
                if (intVal != null) {
                    editor.putInt(key, intVal).commit();
                    return 1;
                }
                break;
            case SET_LONG_TYPE:
                Long longVal = values.getAsLong(key);
                if (longVal != null) {
                    editor.putLong(key, longVal).commit();
                    return 1;
                }
                break;
            default:
                if (L.isEnabled())
                    L.e("Set failure - Unknown URI: " + uri);
                break;
            }
        }

        // Zero means no key was found, the value was null or unconvertible, or the URI matched no
        // set route.
        return 0;
    }

}
