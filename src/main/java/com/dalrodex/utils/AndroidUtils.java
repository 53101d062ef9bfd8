/*
 * Static helpers for an Android app: network state, device and SIM identifiers, free storage, the
 * app's version, lookups of resources by name, URL building, and links to a store page. Store
 * links depend on sOriginMode. getPackageOrigin turns that mode, or in Auto mode the installer of
 * the running package, into a PackageOrigin. getMarketPackagePageUrl then picks a URL prefix from
 * that origin and from whether the store app is installed, and getMarketUrl and convertMarketUrl
 * append a package name to it. isPackageInstalled works from a shared, time-limited list of
 * installed packages, and getAndroidId and getMyVersion keep their first result in static fields
 * for every later call.
 */
package com.dalrodex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AndroidUtils {
    public static final String AMAZON_STORE_PACKAGE_NAME = "com.amazon.venezia";
    public static final String AMAZON_STORE_PACKAGE_PAGE_URI = "amzn://apps/android?p=";
    public static final String AMAZON_STORE_PACKAGE_PAGE_WEB_URI = "http://www.amazon.com/gp/mas/dl/android?p=";
    public static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
    public static final String GOOGLE_PLAY_PACKAGE_PAGE_URI = "market://details?id=";
    public static final String GOOGLE_PLAY_PACKAGE_PAGE_WEB_URI = "https://play.google.com/store/apps/details?id=";
    /**
     * How long, in milliseconds, isPackageInstalled may reuse sInstalledPackagesListCache before
     * it reads the package list again.
     */
    private static final long IS_PACKAGE_INSTALLED_CACHE_LIFETIME_MS = 15000;
    private static final int MINIMAL_IMSI_LENGTH = 12;
    private static final int SECURED_IMSI_LENGTH = 5;
    private static final String SIM_UNINITIALIZED_PREFIX = "000";
    private static final String TAG = AndroidUtils.class.getSimpleName();
    /**
     * Filled on the first getAndroidId call; if that lookup returned null, the next call asks
     * again.
     */
    public static String sAndroidId = null;
    private static final Object sGetMyVersionLock = new Object();
    /**
     * Shared by all callers of isPackageInstalled, which reads and rebuilds it only while holding
     * this list's own monitor.
     */
    private static ArrayList<PackageInfo> sInstalledPackagesListCache = new ArrayList<>();
    private static long sLastTimeFetchedInstalledPackages = 0;
    /**
     * Once filled this holds {major, minor, build, versionCode}; getMyVersion only ever hands out
     * copies of it.
     */
    private static int[] sMyVersion;
    /**
     * The default makes getPackageOrigin report Google until setOriginMode changes it.
     */
    private static OriginMode sOriginMode = OriginMode.GooglePlay;

    public enum CONNECTION_TYPE {
        Offline,
        Wifi,
        Roaming,
        Mobile
    }

    public enum OriginMode {
        GooglePlay,
        AmazonStore,
        Auto
    }

    public static class PackageOrigin {
        private String mOriginPackageName = null;

        public enum Origin {
            Google,
            Amazon,
            Unknown,
            Unavailable
        }

        public PackageOrigin(String packageName) {
            this.mOriginPackageName = packageName;
        }

        /**
         * A null installer name maps to Unavailable, and any name other than the two store
         * packages maps to Unknown.
         */
        public Origin getOrigin() {
            if ("com.android.vending".equals(this.mOriginPackageName)) {
                return Origin.Google;
            }
            if ("com.amazon.venezia".equals(this.mOriginPackageName)) {
                return Origin.Amazon;
            }
            if (this.mOriginPackageName == null) {
                return Origin.Unavailable;
            }
            return Origin.Unknown;
        }

        public String getOriginPackage() {
            return this.mOriginPackageName;
        }
    }

    /**
     * Wifi is checked first, so a device on both Wifi and mobile data reports Wifi; a missing
     * ConnectivityManager reports Offline.
     */
    public static final CONNECTION_TYPE getConnectionType(Context context) {
        CONNECTION_TYPE connection = CONNECTION_TYPE.Offline;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                return CONNECTION_TYPE.Wifi;
            }
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Mobile connected and roaming gives Roaming, connected and not roaming gives Mobile,
            // and no mobile info or no mobile connection falls back to Offline.
            return (mobileInfo == null || !mobileInfo.isConnected() || !mobileInfo.isRoaming()) ? (mobileInfo == null || !mobileInfo.isConnected()) ? connection : CONNECTION_TYPE.Mobile : CONNECTION_TYPE.Roaming;
        }
        return connection;
    }

    /**
     * True as soon as either the Wifi or the mobile network reports a connection; any other
     * network type is not consulted.
     */
    public static final boolean isConnected(Context context) {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                return true;
            }
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isConnected()) {
                return true;
            }
        }
        return connected;
    }

    public static final boolean isRoaming(Context context) {
        boolean roaming = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
            connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Only the mobile network's roaming flag decides the result; there is no check that it
            // is connected.
            roaming = mobileInfo != null && mobileInfo.isRoaming();
        }
        return roaming;
    }

    /**
     * Builds the class name, then the message on its own line, then one tab-indented line per
     * stack frame; the causes of the exception are not included.
     */
    public static String exceptionToString(Exception e) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stack = e.getStackTrace();
        sb.append("Exception = ");
        sb.append(e.getClass().getName());
        sb.append(" ");
        sb.append("\nmessage = ");
        sb.append(e.getMessage());
        sb.append("\n");
        for (StackTraceElement line : stack) {
            sb.append("\t");
            sb.append(line.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The first context passed in decides the value cached in sAndroidId for every later call.
     */
    public static String getAndroidId(Context context) {
        if (sAndroidId == null) {
            sAndroidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        }
        return sAndroidId;
    }

    public static void fixWebViewTransparency(WebView webview) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // setLayerType is looked up reflectively as it only exists from API 11 on
                Method setLayerType = View.class.getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class});
                Paint mPaint = new Paint();
                // Any exception from the lookup or the call is swallowed, which leaves the view's
                // layer type as it was.
                setLayerType.invoke(webview, new Object[]{Integer.valueOf(1), mPaint});
            } catch (Exception e) {
            }
        }
    }

    public static boolean isMainActivity(Activity a) {
        PackageManager pm = a.getPackageManager();
        Intent mainIntent = pm.getLaunchIntentForPackage(a.getPackageName());
        // Compares the activity's class name with the component of the package's launch intent, so
        // only the launcher activity gives true.
        boolean sameClass = a.getClass().getName().equals(mainIntent.getComponent().getClassName());
        L.d("%s this: %s==main: %s:" + sameClass, TAG, a.getClass().getName(), mainIntent.getComponent().getClassName());
        return sameClass;
    }

    public static long getInternalAvailableSpace() {
        long space = -1;
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            statFs.restat(Environment.getDataDirectory().getPath());
            // Both factors are widened to long before they are multiplied, so 1,000,000 blocks of
            // 4096 bytes give 4,096,000,000 instead of overflowing int.
            return ((long) statFs.getAvailableBlocks()) * ((long) statFs.getBlockSize());
        } catch (Exception e) {
            // Any failure to stat the data directory is reported as -1 rather than thrown.
            return space;
        }
    }

    public static boolean hasSdCard() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public static boolean hasJELLY_BEAN_MR1() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        }
        return false;
    }

    public static <T> void printCollection(String msg, Collection<T> c) {
        StringBuilder b = new StringBuilder();
        b.append(msg).append(": ");
        // Every element is followed by a comma, including the last, so {1, 2} prints as "msg:
        // 1,2,".
        for (T o : c) {
            b.append(o).append(",");
        }
        L.d("%s", b.toString());
    }

    public static final float abs(float a) {
        if (a < 0.0f) {
            return -a;
        }
        return a;
    }

    /**
     * Integer.MIN_VALUE comes back unchanged because its negation does not fit in an int; the same
     * holds for Long.MIN_VALUE in the long version.
     */
    public static final int abs(int a) {
        if (a < 0) {
            return -a;
        }
        return a;
    }

    public static final long abs(long a) {
        if (a < 0) {
            return -a;
        }
        return a;
    }

    /**
     * Keeps the text after the last dot, e.g. "com.dalrodex.utils" gives "utils"; null gives ""
     * and a name without dots comes back whole.
     */
    public static final String getShortenedPackageName(String packageName) {
        if (packageName == null) {
            return "";
        }
        String[] separated = packageName.split("\\.");
        return separated[separated.length - 1];
    }

    public static final int getResIdByName(Context context, String resourceName) {
        return context.getResources().getIdentifier(resourceName, "id", context.getPackageName());
    }

    public static final int getResLayoutIdByName(Context context, String resourceName) {
        return context.getResources().getIdentifier(resourceName, "layout", context.getPackageName());
    }

    public static final String getResStringByName(Context context, String resourceName) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return context.getResources().getString(context.getResources().getIdentifier(resourceName, "string", context.getPackageName()));
    }

    public static String usFormat(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * The map's entries are encoded and appended to the URL's existing query: the result is
     * scheme, "://", host, path, "?" and the query; any fragment is not kept.
     */
    public static String addParamsToUri(String url, Map<String, String> cookies) {
        Uri uri = Uri.parse(url);
        StringBuilder sb = new StringBuilder();
        if (uri.getQuery() == null) {
            sb.append("?");
        } else {
            sb.append("?").append(uri.getEncodedQuery());
        }
        if (cookies != null) {
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                // A length above 1 means something already follows the "?", so "&" is only added
                // between pairs and never straight after the "?".
                if (sb.length() > 1) {
                    sb.append("&");
                }
                sb.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
            }
        }
        return usFormat("%s://%s%s%s", uri.getScheme(), uri.getEncodedAuthority(), uri.getEncodedPath(), sb.toString());
    }

    public static boolean isValidURL(String url) {
        try {
            new URL(url).toURI();
            return true;
        } catch (MalformedURLException e) {
            return false;
        } catch (URISyntaxException e2) {
            return false;
        }
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static final String getSecuredSubscriberId(Context context) {
        String subscId = getSubscriberId(context);
        if (subscId != null) {
            // Keeps the last five characters, so an ID ending in "12345" gives "12345".
            return subscId.substring(subscId.length() - SECURED_IMSI_LENGTH, subscId.length());
        }
        return null;
    }

    public static final String getSubscriberId(Context context) {
        String subscId;
        String subscId2 = null;
        // A non-empty string resource found under this name overrides the ID read from the device.
        int res_id = context.getResources().getIdentifier("R.string.simulatedIMSI", "String", context.getPackageName());
        if (res_id != 0) {
            subscId2 = context.getString(res_id);
        }
        if (subscId2 == null || subscId2.length() <= 0) {
            subscId = ((TelephonyManager) context.getSystemService("phone")).getSubscriberId();
            // An ID that is null or 12 characters or shorter falls back to reading the system
            // property with getprop.
            if (!isSubscriberIdValid(subscId)) {
                L.w("an invalid (short or null) IMSI number was extracted. resolving to sim extraction alternative using the runtime " + subscId);
                try {
                    String s = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("getprop ril.IMSI").getInputStream())).readLine();
                    // The property value is used only when it is strictly longer than the
                    // telephony ID: "12345" loses to a 15-character property, while equal lengths
                    // keep the telephony value.
                    if (s == null) {
                        s = subscId;
                    } else if (subscId != null && subscId.length() >= s.length()) {
                        s = subscId;
                    }
                    subscId = s;
                } catch (IOException e2) {
                    L.e("Error resolving IMSI using runtime, forgetting that");
                }
            }
        } else {
            subscId = subscId2;
            L.i("IMSI is simulated");
        }
        // An ID that starts with "000" is returned as null, whichever source it came from.
        if (subscId != null && subscId.startsWith(SIM_UNINITIALIZED_PREFIX)) {
            subscId = null;
        }
        return subscId;
    }

    public static final boolean isSubscriberIdValid(String subscriberId) {
        // More than MINIMAL_IMSI_LENGTH means 13 characters at least; a 12-character ID fails.
        return subscriberId != null && subscriberId.length() > MINIMAL_IMSI_LENGTH;
    }

    public static final String getPhoneNumber(Context context) {
        String phNumber = null;
        int res_id = context.getResources().getIdentifier("R.string.simulatedPhoneNumber", "String", context.getPackageName());
        if (res_id != 0) {
            phNumber = context.getString(res_id);
        }
        // The resource override applies unless it is missing or the text "null" in any case; an
        // empty override is returned as it is.
        if (phNumber == null || phNumber.toLowerCase().equals("null")) {
            return ((TelephonyManager) context.getSystemService("phone")).getLine1Number();
        }
        L.i("Phone number is simulated");
        return phNumber;
    }

    /**
     * True only when the package lists the permission among its requested permissions; an unknown
     * package or an empty list gives false, and whether the permission was granted is not checked.
     */
    public static final boolean hasPermission(Context ctx, String packageName, String permission) {
        PackageManager packageManager = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions == null) {
                return false;
            }
            for (String p : packageInfo.requestedPermissions) {
                if (p.equals(permission)) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private static String getMarketPackagePageUrl(Context context, boolean protocolHttpOnly) {
        String marketUrlPrefix = GOOGLE_PLAY_PACKAGE_PAGE_WEB_URI;
        PackageOrigin packageOrigin = getPackageOrigin(context, context.getPackageName());
        // Amazon and Google origins each get their store's app-scheme prefix when that store's app
        // is installed and protocolHttpOnly is false, and their web prefix otherwise.
        if (packageOrigin.getOrigin() == PackageOrigin.Origin.Amazon) {
            if (!isPackageInstalled(context, AMAZON_STORE_PACKAGE_NAME) || protocolHttpOnly) {
                return AMAZON_STORE_PACKAGE_PAGE_WEB_URI;
            }
            return AMAZON_STORE_PACKAGE_PAGE_URI;
        } else if (packageOrigin.getOrigin() != PackageOrigin.Origin.Google) {
            // Unknown and Unavailable origins always get the Google Play web prefix.
            return marketUrlPrefix;
        } else {
            if (!isPackageInstalled(context, GOOGLE_PLAY_PACKAGE_NAME) || protocolHttpOnly) {
                return GOOGLE_PLAY_PACKAGE_PAGE_WEB_URI;
            }
            return GOOGLE_PLAY_PACKAGE_PAGE_URI;
        }
    }

    public static String convertMarketUrl(Context context, String url) {
        return convertMarketUrl(context, url, false);
    }

    public static String convertMarketUrl(Context context, String url, boolean protocolHttpOnly) {
        PackageOrigin packageOrigin = getPackageOrigin(context, context.getPackageName());
        String newUrl = url.trim();
        String marketUrlPrefix = getMarketPackagePageUrl(context, protocolHttpOnly);
        Uri uri = Uri.parse(newUrl);
        boolean marketUrl = "market".equals(uri.getScheme().toLowerCase());
        boolean amazonUrl = "amzn".equals(uri.getScheme().toLowerCase());
        // rewrite links of the other store to the store this package came from
        if (packageOrigin.getOrigin() == PackageOrigin.Origin.Amazon) {
            if (marketUrl || uri.toString().toLowerCase().contains(GOOGLE_PLAY_PACKAGE_PAGE_WEB_URI) || uri.toString().toLowerCase().contains(GOOGLE_PLAY_PACKAGE_PAGE_WEB_URI.replace("https", "http"))) {
                // The package is taken from the id parameter of the Google link; other parameters
                // such as referrer are dropped in this branch.
                newUrl = usFormat("%s%s", new Object[]{marketUrlPrefix, Uri.encode(uri.getQueryParameter("id"))});
            } else if (amazonUrl || uri.toString().toLowerCase().contains(AMAZON_STORE_PACKAGE_PAGE_WEB_URI) || uri.toString().toLowerCase().contains("http://www.amazon.com/gp/mas/dl/android?p=".replace("http", "https"))) {
                // Amazon links carry the package in their p parameter.
                newUrl = usFormat("%s%s", new Object[]{marketUrlPrefix, Uri.encode(uri.getQueryParameter("p"))});
            }
        } else if (packageOrigin.getOrigin() == PackageOrigin.Origin.Google) {
            if (amazonUrl || uri.toString().toLowerCase().contains(AMAZON_STORE_PACKAGE_PAGE_WEB_URI) || uri.toString().toLowerCase().contains("http://www.amazon.com/gp/mas/dl/android?p=".replace("http", "https"))) {
                newUrl = usFormat("%s%s", new Object[]{marketUrlPrefix, Uri.encode(uri.getQueryParameter("p"))});
            } else if (marketUrl || uri.toString().toLowerCase().contains(GOOGLE_PLAY_PACKAGE_PAGE_WEB_URI) || uri.toString().toLowerCase().contains(GOOGLE_PLAY_PACKAGE_PAGE_WEB_URI.replace("https", "http"))) {
                String packageName = uri.getQueryParameter("id");
                String referrer = uri.getQueryParameter("referrer");
                // Google links are rebuilt so that they use the prefix chosen for this device,
                // keeping only id and, when present, referrer.
                newUrl = usFormat("%s%s", new Object[]{marketUrlPrefix, Uri.encode(packageName)});
                if (referrer != null) {
                    newUrl = usFormat("%s&referrer=%s", new Object[]{newUrl, Uri.encode(referrer)});
                }
            }
        }
        // If the origin is neither Amazon nor Google, or the link matches neither store, only the
        // trimmed input comes back.
        return newUrl;
    }

    public static String getMarketUrl(Context context, String packageName, String referrer) {
        return getMarketUrl(context, packageName, referrer, false);
    }

    public static String getMarketUrl(Context context, String packageName, String referrer, boolean protocolHttpOnly) {
        PackageOrigin packageOrigin = getPackageOrigin(context, context.getPackageName());
        String marketUrlPrefix = getMarketPackagePageUrl(context, protocolHttpOnly);
        String encodedPackageName = Uri.encode(packageName);
        // The referrer is dropped for the Amazon origin; in the other branch it is appended as
        // passed in, without Uri.encode.
        if (packageOrigin.getOrigin() == PackageOrigin.Origin.Amazon) {
            return usFormat("%s%s", new Object[]{marketUrlPrefix, encodedPackageName});
        } else if (referrer == null) {
            return usFormat("%s%s", new Object[]{marketUrlPrefix, encodedPackageName});
        } else {
            return usFormat("%s%s&referrer=%s", new Object[]{marketUrlPrefix, encodedPackageName, referrer});
        }
    }

    public static boolean isDebuggable(Context context) {
        if ((context.getApplicationInfo().flags & 2) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // A null argument gives false instead of an exception, and the app's own package is always
        // reported as installed without touching the cache.
        if (packageName == null || context == null) {
            L.es("isPackageInstalled() got packageName or null context: context= %s packageName= %s", context, packageName);
            return false;
        } else if (packageName.equals(context.getPackageName())) {
            return true;
        } else {
            boolean refreshPackagesList;
            // The whole check-refresh-search sequence runs under the list's lock, so a caller can
            // never see a list that is half cleared.
            synchronized (sInstalledPackagesListCache) {
                // the installed packages list is cached for a short while, debuggable builds always refresh it
                if (sInstalledPackagesListCache.size() == 0 || System.currentTimeMillis() - sLastTimeFetchedInstalledPackages >= IS_PACKAGE_INSTALLED_CACHE_LIFETIME_MS) {
                    // The timestamp is taken when a refresh is decided: a fetch at 0 ms serves
                    // calls up to 14,999 ms, and a call at 15,000 ms fetches again.
                    sLastTimeFetchedInstalledPackages = System.currentTimeMillis();
                    refreshPackagesList = true;
                } else {
                    refreshPackagesList = false;
                }
                if (isDebuggable(context) || refreshPackagesList) {
                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        // If no PackageManager is available, the old list is kept even though the
                        // timestamp was already moved forward.
                        sInstalledPackagesListCache.clear();
                        sInstalledPackagesListCache.addAll(pm.getInstalledPackages(0));
                    }
                }
                Iterator<PackageInfo> it = sInstalledPackagesListCache.iterator();
                while (it.hasNext()) {
                    if (packageName.equals(it.next().packageName)) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    public static int[] getMyVersion(Context context) {
        int[] versionCopy;
        // The null check is repeated inside the lock so that only the first thread to get the lock
        // builds the array.
        if (sMyVersion == null) {
            synchronized (sGetMyVersionLock) {
                if (sMyVersion == null) {
                    // The array is stored before it is filled, so a failed lookup leaves zeros
                    // that stay cached for the life of the process.
                    sMyVersion = new int[4];
                    try {
                        if (context.getPackageManager() != null) {
                            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            if (pi != null) {
                                String[] versionsNumbers = pi.versionName.split("\\.");
                                sMyVersion[3] = pi.versionCode;
                                // Only a name of exactly three dot-separated parts is parsed:
                                // "2.5.13" with code 40 gives {2,5,13,40}, while "2.5" gives
                                // {0,0,0,40}.
                                if (versionsNumbers.length == 3) {
                                    try {
                                        // The parts are parsed in order, so in "2.x.1" only the
                                        // major number is set before NumberFormatException stops
                                        // the rest.
                                        sMyVersion[0] = Integer.valueOf(versionsNumbers[0]).intValue();
                                        sMyVersion[1] = Integer.valueOf(versionsNumbers[1]).intValue();
                                        sMyVersion[2] = Integer.valueOf(versionsNumbers[2]).intValue();
                                    } catch (NumberFormatException e) {
                                        if (L.isEnabled()) {
                                            L.e("Failed formatting version name, make sure it's formatted major.minor.build, current value is: " + pi.versionName, e);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e2) {
                        if (L.isEnabled()) {
                            L.e("Dio Mio! Esta El Pollo Diablo!", e2);
                        }
                    }
                }
            }
        }
        // A copy is returned so that callers cannot change the cached version.
        versionCopy = new int[sMyVersion.length];
        System.arraycopy(sMyVersion, 0, versionCopy, 0, sMyVersion.length);
        return versionCopy;
    }

    public static void setOriginMode(OriginMode mode) {
        sOriginMode = mode;
    }

    public static OriginMode getOriginMode() {
        return sOriginMode;
    }

    public static PackageOrigin getPackageOrigin(Context context, String packageName) {
        String packageNameOrigin = AndroidUtils.GOOGLE_PLAY_PACKAGE_NAME;
        if (sOriginMode == OriginMode.Auto) {
            // In Auto mode the installer of the running package is used, which may be null and
            // then yields Origin.Unavailable.
            packageNameOrigin = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } else if (sOriginMode == OriginMode.AmazonStore) {
            packageNameOrigin = AMAZON_STORE_PACKAGE_NAME;
        }
        return new PackageOrigin(packageNameOrigin);
    }

    public static String getConnectivityReport(Context context) {
        switch (getConnectionType(context)) {
            case Wifi:
                return "Wifi";
            case Roaming:
            // Roaming is reported as "Mobile", so the roaming state does not appear in this
            // report.
            case Mobile:
                return "Mobile";
            default:
                return "Offline";
        }
    }
}
