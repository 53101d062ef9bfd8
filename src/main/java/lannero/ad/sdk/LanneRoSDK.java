/*
 * Takes an install referrer broadcast, pulls a campaign code out of its query string and has a
 * background service send that code to a remote endpoint, along with the campaign id, user agent,
 * a package-prefixed device id, a local IP address and the SIM country. onReceive parses the
 * referrer into the static mRefererCode and then starts ProcessCode. ProcessCode reads that value
 * and the campaign id from static fields. It issues one HTTP GET unless a marker file for this
 * package already exists on external storage, and it writes that marker after a 2xx reply, so a
 * package reports once.
 */
package lannero.ad.sdk;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalrodex.utils.UserAgentStringGetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Receives the referrer broadcast, extracts the mob tag from it and
 * sends it together with device details via HTTP GET.
 */

public class LanneRoSDK extends BroadcastReceiver {

    private static final String tag = "LanneRoSDK";
    /**
     * The URL ends with "mobtag=", so the referrer code is appended directly and
     * constructOtherDetails supplies the rest of the query, starting with "&".
     */
    public static final String URL = "https://ws.lannero.com/v2/ws.php?mobtag=";
    public static final int HTTP_TIMEOUT = 30000;
    /**
     * getHttpClient creates this client once and reuses it. The two static strings below are
     * written by onReceive and setmCampainID and read by ProcessCode, which is how values reach
     * the service.
     */
    private static HttpClient mHttpClient = null;
    // mob tag
    private static String mRefererCode = "";
    // campaign id
    private static String mCampainID = "";



    /**
     * These are passed to String.split as regexes but hold no metacharacters, so they match
     * literally. The ALTER pair covers referrers whose separators are still percent-encoded.
     */
    private static final String KEY_SEPERATOR = "&";
    private static final String VALUE_SEPERATOR = "=";
    private static final String KEY_SEPERATOR_ALTER = "%26";
    private static final String VALUE_SEPERATOR_ALTER = "%3D";
    // expected utm_source value
    private static final String MOB_TAG = "lannero";
    private static final String UTM_CAMPAIGN = "utm_campaign";
    private static final String UTM_SOURCE = "utm_source";
    private static final String CAMPAIGNID = "campaign_action_id";
    private static final String USER_AGENT = "useragent";
    private static final String UNIQUEID = "order_id";
    private static final String IP = "ip";
    private static final String COUNTRY = "country";

    /**
     * Directory under external storage holding one empty marker file per package name.
     */
    private static final String DIRECTORY_NAME = "LanneRo";

    /**
     * Splits on "&" and then "=" into a map and returns utm_campaign only when utm_source is
     * "lannero". For example, "utm_source=lannero&utm_campaign=abc" returns "abc", while
     * "utm_source=other&utm_campaign=abc" logs and returns "".
     */
    private static String getRefererValue(String referrer) throws ArrayIndexOutOfBoundsException{
        String mob = "";
        String[] keyValuePairs = referrer.split(KEY_SEPERATOR);
        HashMap<String, String> map = new HashMap<String, String>();
        for(int i=0; i < keyValuePairs.length; i++) {
            // The limit of 2 keeps later "=" signs in the value, so "a=b=c" maps "a" to "b=c". A
            // pair without "=" yields a one-element array, and keyValue[1] then throws the
            // declared ArrayIndexOutOfBoundsException.
            String[] keyValue = keyValuePairs[i].split(VALUE_SEPERATOR, 2);
            map.put(keyValue[0], keyValue[1]);
        }

        // If the referrer has no utm_source key, map.get returns null and this call throws, and
        // the caller treats that as a failed parse.
        if((map.get(UTM_SOURCE)).equals(MOB_TAG)){
            mob = map.get(UTM_CAMPAIGN);
        }else{
            Log.e(tag, "Referer value not found");
        }

        return mob;

    }

    /**
     * Same parse with percent-encoded separators, e.g. "utm_source%3Dlannero%26utm_campaign%3Dabc"
     * yields "abc".
     */
    private static String getRefererValueAlternate(String referrer) throws ArrayIndexOutOfBoundsException{
        String mob = "";
        String[] keyValuePairs = referrer.split(KEY_SEPERATOR_ALTER);
        HashMap<String, String> map = new HashMap<String, String>();
        for(int i=0; i < keyValuePairs.length; i++) {
            String[] keyValue = keyValuePairs[i].split(VALUE_SEPERATOR_ALTER, 2);
            map.put(keyValue[0], keyValue[1]);
        }

        if((map.get(UTM_SOURCE)).equals(MOB_TAG)){
            mob = map.get(UTM_CAMPAIGN);
        }else{
            Log.e(tag, "Referer value not found");
        }

        return mob;

    }

    /**
     * Must run before ProcessCode handles its intent. Otherwise onHandleIntent sees an empty
     * campaign id and sends nothing.
     */
    public static void setmCampainID(String mCampainID) {
        LanneRoSDK.mCampainID = mCampainID;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        boolean noReferer = false;
        String referrer = null;
        try {
            referrer = intent.getExtras()
                    .getString("referrer");
            Log.d(tag, "Referrer is: " + referrer);
            // When getRefererValue throws, this assignment is skipped and mRefererCode keeps
            // whatever value it held before.
            mRefererCode = getRefererValue(referrer);
            Log.d(tag, mRefererCode);
        }catch (ArrayIndexOutOfBoundsException aie){
            Log.e(tag, "Please check URL format");
            noReferer = true;
        }catch (Exception e) {
            Log.e(tag, "failed to obtain referrer value");
            noReferer = true;
        }
        // A null referrer makes split throw in both attempts, so noReferer ends true and no
        // service starts.
        if(noReferer){
            // retry with URL-encoded separators
            noReferer = false;
            try {
                mRefererCode = getRefererValueAlternate(referrer);
                Log.d(tag, mRefererCode);
            }catch (ArrayIndexOutOfBoundsException aie){
                Log.e(tag, "Please check URL format");
                noReferer = true;
            }catch (Exception e) {
                Log.e(tag, "failed to obtain referrer value");
                noReferer = true;
            }
        }
        // A parse that succeeds but returns "" still starts the service, which then logs that the
        // mob tag was not found.
        if(!noReferer) {
            context.startService(new Intent(context, ProcessCode.class));
        }
    }

    /**
     * IntentService runs onHandleIntent on a worker thread, which lets the blocking network call
     * in executeHttpGet run off the main thread.
     */
    public static class ProcessCode extends IntentService {

        public ProcessCode() {
            super("LanneRo$ProcessCode");
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public void onHandleIntent(Intent intent) {
            try {
            // The campaign id is checked first, then the referrer code, then the marker file. Only
            // when all three pass is a request made.
            if(mCampainID.equals("")){
                Log.e("lannero","Error, no campaign id");
            }else if(!"".equals(mRefererCode)) {

                // mRefererCode is appended as is, while constructOtherDetails URL-encodes each of
                // its own values.
                String url = URL + mRefererCode
                        + constructOtherDetails(this);
                if(!checkFlagExists()){
                    executeHttpGet(url);
                    Log.i("lannero","sends request");
                }
            }else{
                Log.e(tag, "mob tag not found");
            }
            }catch (UnsupportedEncodingException uee){
                Log.e(tag, uee.toString());
            }catch (Exception e){
                Log.e(tag, e.toString());
            }
        }

        public boolean checkFlagExists(){
            // This resolves to the same path that writeFile creates, external
            // storage/LanneRo/<package name>, so a successful send blocks later ones.
            File lanneRoDir = new File(Environment.getExternalStorageDirectory() + "/" + DIRECTORY_NAME + "/" + getApplicationContext().getPackageName());
            return lanneRoDir.exists();
        }

        public boolean sdCardExists(){
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }

        /**
         * Returns false only when storage is neither mounted nor mounted read-only. Otherwise it
         * returns true whether or not the file creation succeeded.
         */
        public boolean writeFile(){
            if(!sdCardExists()) {
                return false;
            }
            // create new directory
            File lanneRoDir = new File(Environment.getExternalStorageDirectory(), DIRECTORY_NAME);
            if (!lanneRoDir.exists()) {
                lanneRoDir.mkdirs();
            }
            Log.i(MOB_TAG,this.getApplicationContext().getPackageName());

            // create new file
            File lanneRoFile = new File(lanneRoDir,this.getApplicationContext().getPackageName());
            try {
                lanneRoFile.createNewFile();
            } catch (Exception e) {
                Log.d(MOB_TAG, "New file creation failed.");

            }

            return true;
        }

        /**
         * Builds "&campaign_action_id=…&useragent=…&order_id=…&ip=…&country=…" with each value
         * UTF-8 URL-encoded. If any getter returns null, encode throws, and onHandleIntent's catch
         * logs it.
         */
        private String constructOtherDetails(Context context) throws UnsupportedEncodingException {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String ua = URLEncoder.encode(getUserAgent(context), "UTF-8");
            String ip = URLEncoder.encode(getLocalIpAddress(), "UTF-8");
            String uid = URLEncoder.encode(getDeviceID(context, tm), "UTF-8");
            String country = URLEncoder.encode(getCountry(context, tm), "UTF-8");
            String campaign = URLEncoder.encode(getCampaidID(), "UTF-8");

            String result = "&".concat(CAMPAIGNID).concat("=").concat(campaign)
                    .concat("&")
                    .concat(USER_AGENT).concat("=").concat(ua)
                    .concat("&")
                    .concat(UNIQUEID).concat("=").concat(uid)
                    .concat("&")
                    .concat(IP).concat("=").concat(ip)
                    .concat("&")
                    .concat(COUNTRY).concat("=").concat(country);
            Log.d("URL", result);
            return result;

        }

        /**
         * Reads the whole response body, appending the platform line separator after each line,
         * and returns it. Only a status from 200 to 299 writes the marker file, so a failed reply
         * leaves the send to be retried on a later broadcast.
         */
        private String executeHttpGet(String url) throws Exception {
            BufferedReader in = null;
            try {
                HttpClient client = getHttpClient();
                HttpGet request = new HttpGet();
                request.setURI(new URI(url));
                HttpResponse response = client.execute(request);
                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
                // The finally block closes the reader again, so a second close on this path is
                // harmless and the stream is still closed when an exception occurs.
                in.close();
                String result = sb.toString();
                Log.d(tag, "Send status " + result);
                int status = response.getStatusLine().getStatusCode();
                if (status >= 200 && status < 300) {
                    writeFile();
                }
                return result;

            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Lazily creates a shared client whose connect, socket-read and connection-manager waits
         * are each 30000 ms.
         */
        private HttpClient getHttpClient() {
            if (mHttpClient == null) {
                mHttpClient = new DefaultHttpClient();
                final HttpParams params = mHttpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
                ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
            }
            return mHttpClient;
        }

        private String getUserAgent(Context context) {
            UserAgentStringGetter.setup(context.getApplicationContext());
            return UserAgentStringGetter.get();
        }

        public String getCampaidID(){
            return LanneRoSDK.mCampainID;
        }

        public String getCountry(Context context, TelephonyManager tm){
            return tm.getSimCountryIso();
        }

        public String getDeviceID(Context context, TelephonyManager tm){
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Gives "<package>-<device id>", for example "com.example.app-123".
            return getPackageName() + "-" + telephonyManager.getDeviceId();
        }

        /**
         * Returns the first non-loopback address of the first interface that has one, which may be
         * IPv6. It returns "" when none is found or enumeration throws SocketException.
         */
        public String getLocalIpAddress() {
            try {
                for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = (NetworkInterface) en.nextElement();
                    for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            return inetAddress.getHostAddress().toString();
                        }
                    }
                }
            } catch (SocketException e) {
                Log.e(tag, e.toString());
            }
            return "";
        }
    }
}
