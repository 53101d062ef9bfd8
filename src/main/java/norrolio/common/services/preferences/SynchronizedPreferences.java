package norrolio.common.services.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.dalrodex.utils.CursorGetStrategy;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * This class accesses the preferences dynamic content provider.
 * Preferences must be saved with a timestamp, the timestamp of each content provider is checked and
 * returning the last updated by incrementally updating any outdating content providers that are
 * found.
 */
public class SynchronizedPreferences {
    private Context mContext;

    /**
     * The installed-package list is re-read at most once every 15 seconds, because querying all
     * packages with their providers is costly.
     */
    private static final long PACKAGE_INFO_CACHE_LIFETIME_MS = 15000;
    /**
     * Holds only the list from the latest refresh. It is cleared before each reload, so
     * uninstalled packages drop out.
     */
    private List<PackageInfo> mPackageInfoCache = new ArrayList<PackageInfo>();
    /**
     * Starting at 0 makes the first visit always refresh the cache.
     */
    private long mPackageInfoCacheLifeStart = 0;

    private ContentValues mValuesToPut = new ContentValues();

    /**
     * Allows an abstract implementation of setting values to content values
     * @param <T> Type of the value to put
     */
    private interface ValuePutStrategy<T> {
        /**
         * Lets internalGet and internalPut stay generic over the four ContentValues.put overloads.
         */
        void put(ContentValues values, String key, T value);
    }

    private final ValuePutStrategy<Integer> mIntegerPutStrategy = new ValuePutStrategy<Integer>() {

        @Override
        public void put(ContentValues values, String key, Integer value) {
            values.put(key, value);
        }
    };

    private final ValuePutStrategy<Long> mLongPutStrategy = new ValuePutStrategy<Long>() {

        @Override
        public void put(ContentValues values, String key, Long value) {
            values.put(key, value);
        }
    };

    private final ValuePutStrategy<Float> mFloatPutStrategy = new ValuePutStrategy<Float>() {

        @Override
        public void put(ContentValues values, String key, Float value) {
            values.put(key, value);
        }
    };

    private final ValuePutStrategy<String> mStringPutStrategy = new ValuePutStrategy<String>() {

        @Override
        public void put(ContentValues values, String key, String value) {
            values.put(key, value);
        }
    };

    private final CursorGetStrategy<Integer> mIntegerGetStrategy = new CursorGetStrategy<Integer>() {

        @Override
        public Integer get(Cursor cursor, int columnIdx) {
            return cursor.getInt(columnIdx);
        }
    };

    private final CursorGetStrategy<Long> mLongGetStrategy = new CursorGetStrategy<Long>() {

        @Override
        public Long get(Cursor cursor, int columnIdx) {
            return cursor.getLong(columnIdx);
        }
    };

    private final CursorGetStrategy<Float> mFloatGetStrategy = new CursorGetStrategy<Float>() {

        @Override
        public Float get(Cursor cursor, int columnIdx) {
            return cursor.getFloat(columnIdx);
        }
    };

    private final CursorGetStrategy<String> mStringGetStrategy = new CursorGetStrategy<String>() {

        @Override
        public String get(Cursor cursor, int columnIdx) {
            return cursor.getString(columnIdx);
        }
    };


    /**
     * Allows visiting of all relevant content providers,
     * This methods shields away all the logic involved in obtaining the content provider uris.
     * The visit method is called for all content provider uris that are exist.
     */
    private interface Visitor {
        /**
         * Called once per matching provider URI. A SecurityException thrown here is caught by the
         * caller, and that provider is skipped.
         */
        void visit(Uri uri);
    }

    /**
     * Visits only this app and packages whose name contains "norrolio", that declare providers, and
     * that have a signature matching this app. It then visits only the provider whose authority is the
     * package's lower-cased name plus the provider suffix.
     */
    private void visitContentProviders(Visitor visitor) {
        //Performance, refresh only every interval
        if (System.currentTimeMillis() - mPackageInfoCacheLifeStart >= PACKAGE_INFO_CACHE_LIFETIME_MS) {
            PackageManager packageManager = mContext.getPackageManager();
            mPackageInfoCache.clear();
            List<PackageInfo> installedPackages = packageManager.getInstalledPackages(
                    PackageManager.GET_PROVIDERS);
            if (installedPackages != null) {
                mPackageInfoCache.addAll(installedPackages);

            }
            mPackageInfoCacheLifeStart = System.currentTimeMillis();
        }

        PackageManager signaturePackageManager = mContext.getPackageManager();
        String ownPackageName = mContext.getPackageName();
        for (PackageInfo packageInfo : mPackageInfoCache) {
            if (packageInfo.packageName != null && (packageInfo.packageName.contains("norrolio")
                    || packageInfo.packageName.equals(ownPackageName)) &&
                    packageInfo.providers != null &&
                    signaturePackageManager.checkSignatures(ownPackageName,
                            packageInfo.packageName) == PackageManager.SIGNATURE_MATCH) {
                // Must match the authority that initUriMatcher builds from
                // getPackageName().toLowerCase(Locale.US).
                String authority = packageInfo.packageName.toLowerCase() +
                        PreferencesContentProviderREP_PREFS_PROVIDER_SUFFIX.CONTENT_URI_SUFFIX;
                for (ProviderInfo info : packageInfo.providers) {
                    if (info.authority.equals(authority)) {
                        if (L.isEnabled()) {
                            L.d("Visiting provider: content://" + authority);
                        }
                        //Accessing the content provider of another package can throw a
                        // SecurityException, e.g. when it was signed with a different certificate.
                        // Such providers are skipped.
                        try {
                            visitor.visit(Uri.parse("content://" + authority));
                        } catch (SecurityException e) {
                            if (L.isEnabled()) {
                                L.v(
                                        "FAILED attempt to query content provider: content://" +
                                                authority + ", skipping. UNINSTALL ALL GAMES AND RETRY," +
                                                " if you dont do so notifications MAY NOT WORK!!! That " +
                                                "content provider owner apk was most likely signed with a" +
                                                " different certificate than curernt apk, " +
                                                "exception returned: " +
                                                e.getMessage());
                            }
                        }
                    }
                }
            }
        }

    }

    //Holds a value set from within the visitor
    private static class GenericValueHolder<T> {
        /**
         * Anonymous Visitor classes cannot assign captured locals, so the result is kept in this
         * mutable holder.
         */
        private T mVal;

        public GenericValueHolder(T value) {
            mVal = value;
        }

        public T get() {
            return mVal;
        }

        public void set(T val) {
            mVal = val;
        }

    }

    @Inject
    public SynchronizedPreferences(Context context) {
        mContext = context;
    }


    /**
     * Reads the value of the key from all preferences content providers, returns the newest one
     * and updates every content provider that holds an outdated or no value.
     *
     * @param key             Key to retrieve from content providers
     * @param columnToGet     Column type to retrieve (String,Integer, Float, long)
     * @param defaultValue    The default value that will be returned if no entries are found
     * @param strategy        Adapts the column index to value type
     * @param putValueStrategy Adapts the value type to the putter strategy
     * @return the newest value found, or defaultValue if none was found
     */
    @SuppressWarnings("unchecked")
    private <T> T internalGet(final String key, final String columnToGet, final T defaultValue,
            final CursorGetStrategy<T> strategy, final ValuePutStrategy<T> putValueStrategy) {
        // Providers that are missing the key or hold an older value get the winning value written
        // back after the visit.
        final ArrayList<Uri> providersToSync = new ArrayList<Uri>();
        final GenericValueHolder<T> result = new GenericValueHolder<T>(null);
        // A one-element array so the visitor can update the newest timestamp seen. It starts at 0,
        // so any stored timestamp beats it.
        final long[] timestamp = new long[1];
        // Providers that held the newest value when visited, with that value. Any that a later
        // provider superseded with a different value is synced below.
        final ArrayList<Uri> newestUris = new ArrayList<Uri>();
        final ArrayList<T> newestValues = new ArrayList<T>();
        visitContentProviders(new Visitor() {
            @Override
            public void visit(Uri uri) {
                Cursor cursor = null;
                try {

                    //Returned columns are the value and its timestamp
                    cursor = mContext.getContentResolver().
                            query(
                                    Uri.withAppendedPath(
                                            Uri.withAppendedPath(uri, columnToGet),
                                            String.valueOf(defaultValue)
                                    ),
                                    new String[] {key}, null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Column 1 is the timestamp. With >= an equal timestamp also replaces
                            // the result, so the later provider wins a tie.
                            if (cursor.getLong(1) >= timestamp[0]) {
                                //This value has a higher timestamp than all others
                                timestamp[0] = cursor.getLong(1);
                                result.set(strategy.get(cursor, 0));
                                newestUris.add(uri);
                                newestValues.add(result.get());
                            } else {
                                providersToSync.add(uri);
                                if (L.isEnabled()) {
                                    L.d(
                                            "This provider uri has an outdated data for key: "
                                                    + key + ", uri: " + uri.toString());
                                }
                            }

                        } else {
                            // An empty or null cursor means this provider has no timestamp for the
                            // key, so it is queued to receive the value.
                            providersToSync.add(uri);
                            if (L.isEnabled()) {
                                L.d("Empty result returned from uri: "
                                        + uri.toString());
                            }
                        }
                    } else {
                        providersToSync.add(uri);
                        if (L.isEnabled()) {
                            L.d("Empty result returned from uri: " + uri.toString());
                        }

                    }
                } catch (IllegalArgumentException e) {
                    if (L.isEnabled()) {
                        L.d("Cannot find content provider: " + e.getMessage());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        //After iteration, if we have a valid result, sync it with all outdated prefs providers
        if (result.get() != null) {
            // mValuesToPut is a shared buffer reused by every get and put. The public methods hold
            // the instance lock, so calls cannot overwrite it mid-use.
            mValuesToPut.clear();
            putValueStrategy.put(mValuesToPut, key, result.get());
            // The last entry is the winner; earlier ones were superseded.
            for (int i = 0; i < newestUris.size() - 1; i++) {
                if (!result.get().equals(newestValues.get(i))) {
                    providersToSync.add(newestUris.get(i));
                }
            }
            //Sync all outdated content providers
            for (Uri uri : providersToSync) {
                try {
                    // Each write-back also refreshes that provider's timestamp, since update
                    // stamps the key with the current time.
                    mContext.getContentResolver().update(
                            Uri.withAppendedPath(uri, columnToGet),
                            mValuesToPut,
                            null, null);
                } catch (IllegalArgumentException e) {
                    if (L.isEnabled()) {
                        L.d("Cannot find content provider: " + e.getMessage());
                    }
                }
            }
        } else {
            result.set(defaultValue);
        }


        return result.get();
    }

    /**
     *
     * @param putStrategy   Strategy to put the generic value type T into the values object
     * @param key           The key that will be saved
     * @param value         Value which will be saved
     * @param columnName    The column for the given type
     * @return              Number of successful updates
     */
    private <T> int internalPut(final ValuePutStrategy<T> putStrategy, final String key, final T value, final String columnName) {
        // A one-element array so the anonymous visitor can add to the count. The result is how
        // many providers accepted the write (each returns 0 or 1).
        final int[] numUpdated = new int[]{0};
        mValuesToPut.clear();
        // Filled once before visiting, and the same key/value is sent to every provider.
        putStrategy.put(mValuesToPut, key, value);

        visitContentProviders(new Visitor() {
            @Override
            public void visit(Uri uri) {
                try {
                    numUpdated[0] += mContext.getContentResolver().update(
                            Uri.withAppendedPath(uri, columnName),
                            mValuesToPut, null, null);
                    if (L.isEnabled()){
                        L.d("FOUND content provider: " + uri.toString());
                    }
                } catch (IllegalArgumentException e) {
                    //not found ignore
                    if (L.isEnabled()) {
                        L.d("Cannot find content provider: " + e.getMessage());
                    }
                }
            }
        });

        return numUpdated[0];
    }

    public float getFloat(String key, float defaultVal) {
        // Locked on this instance because the package cache and mValuesToPut are shared by all get
        // and put calls.
        synchronized (this) {
            return internalGet(key, PreferencesContentProviderREP_PREFS_PROVIDER_SUFFIX.FLOAT_COLUMN,
                    defaultVal, mFloatGetStrategy, mFloatPutStrategy);
        }
    }

    public int getInt(String key, int defaultVal) {
        synchronized (this) {
            return internalGet(key, PreferencesContentProviderREP_PREFS_PROVIDER_SUFFIX.INTEGER_COLUMN,
                    defaultVal, mIntegerGetStrategy, mIntegerPutStrategy);
        }
    }

    public long getLong(String key, long defaultVal) {
        synchronized (this) {
            return internalGet(key, PreferencesContentProviderREP_PREFS_PROVIDER_SUFFIX.LONG_COLUMN,
                    defaultVal, mLongGetStrategy, mLongPutStrategy);
        }
    }

    public String getString(String key, String defaultVal) {
        synchronized (this) {
            return internalGet(key, PreferencesContentProviderREP_PREFS_PROVIDER_SUFFIX.STRING_COLUMN, defaultVal, mStringGetStrategy,
                    mStringPutStrategy);
        }
    }

    public int put(String key, float value) {
        synchronized (this) {
            return internalPut(mFloatPutStrategy, key, value, PreferencesContentProviderREP_PREFS_PROVIDER_SUFFIX.FLOAT_COLUMN);
        }
    }

    public int put(String key, int value) {
        synchronized (this) {
            return internalPut(mIntegerPutStrategy, key, value, PreferencesContentProviderREP_PREFS_PROVIDER_SUFFIX.INTEGER_COLUMN);
        }
    }

    public int put(String key, long value) {
        synchronized (this) {
            return internalPut(mLongPutStrategy, key, value, PreferencesContentProviderREP_PREFS_PROVIDER_SUFFIX.LONG_COLUMN);
        }
    }

    public int put(String key, String value) {
        synchronized (this) {
            return internalPut(mStringPutStrategy, key, value, PreferencesContentProviderREP_PREFS_PROVIDER_SUFFIX.STRING_COLUMN);
        }
    }
}
