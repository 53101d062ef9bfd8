/*
 * Keeps a welcome message, its server version and a new-message flag in private shared
 * preferences, and refreshes them from a JSON document fetched over HTTP. configure must run
 * first: it stores the URL and loads state, falling back to a bundled asset when no message was
 * ever saved. checkForNewNotification downloads the JSON, compares its version with the stored one
 * and persists the result, while deprecateMessage clears the flag once the message has been shown.
 * Every write of the three state fields happens under mLockObj, and saveState relies on its
 * callers holding that lock.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.ISharedPreferencesHelper;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.FileNotFoundException;
import java.util.concurrent.Executor;

import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.ProgressEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IWelcomeNotificationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation class for IWelcomeNotificationManager. Uses http request to download welcome message
 * updates. In case message is needed and no update was received, previous message (string) will be received.

 */
public class WelcomeNotificationManager implements IWelcomeNotificationManager {

    private static final String PREFERENCES_WELCOME_NOTIFICATION = "welcome_notifications";

    /**
     * Record keys carry the preferences file name as a prefix; loadState reads and saveState
     * writes these same three names.
     */
    private static final String RECORD_NAME_LATEST_NOTIFICATION_VERSION =
            PREFERENCES_WELCOME_NOTIFICATION + ".last_version";
    private static final String RECORD_NAME_HAS_NEW_MESSAGE =
            PREFERENCES_WELCOME_NOTIFICATION + ".has_new_message";
    private static final String RECORD_NAME_MESSAGE_TEXT =
            PREFERENCES_WELCOME_NOTIFICATION + ".message_text";
    public static final String ASSET_NAME_FIRST_NOTIFICATION = "WelcomeMessage";
    private static final String KEY__NOTIFICATION_MESSAGE = "messageText";
    private static final String KEY__VERSION_CODE = "version";
    /**
     * The largest int is passed as the timeout both to the client factory and to the download
     * call.
     */
    private static final int DEFAULT_TIMEOUT = Integer.MAX_VALUE;

    private IConnectivityMonitor mConnectivityMonitor;
    private Object mLockObj = new Object();
    private Context mContext;
    private IHttpClientFactory mHttpFactory;
    private Executor mExecutor;
    private IResourceHelper mResourceHelper;
    private String mUrl;

    //state - consists of current notification id, and a flag indicating whether we
    //show new notification (false means you can't show new notifications, i.e. display the last one).
    private long mCurrentNotificationVer;
    private boolean mHasNewMessage;
    private String mMessage;

    private final ISharedPreferencesHelper mPrefHelper;

    @Inject
    public WelcomeNotificationManager(
            Context context,
            IHttpClientFactory httpFactory,
            Executor executor,
            IResourceHelper resourceHelper,
            IConnectivityMonitor connectivityMonitor,
            ISharedPreferencesHelper helper) {
        mHttpFactory = httpFactory;
        mContext = context;
        mExecutor = executor;
        mResourceHelper = resourceHelper;
        mConnectivityMonitor = connectivityMonitor;
        mPrefHelper = helper;
    }

    /**
     * Reads the three state fields under the lock. The defaults are version -1 and a raised flag,
     * so on a fresh install any server version of zero or more counts as new.
     */
    private void loadState() {
        synchronized (mLockObj) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_WELCOME_NOTIFICATION,
                    Context.MODE_PRIVATE);
            mCurrentNotificationVer = prefs.getLong(RECORD_NAME_LATEST_NOTIFICATION_VERSION, -1);
            mHasNewMessage = prefs.getBoolean(RECORD_NAME_HAS_NEW_MESSAGE, true);
            mMessage = prefs.getString(RECORD_NAME_MESSAGE_TEXT, "");

            // The null default tells a never-saved message apart from a saved empty one, and only
            // the never-saved case falls back to the asset.
            mMessage = prefs.getString(RECORD_NAME_MESSAGE_TEXT, null);
            if (mMessage == null) {
                //no notification was previously sent. show default notification instead
                try {
                    mMessage = mResourceHelper.readAsset(ASSET_NAME_FIRST_NOTIFICATION);
                }
                catch (FileNotFoundException e) {
                    // With no asset there is no message, so the empty check below lowers the flag
                    // through deprecateMessage, which re-enters the same lock.
                    mMessage = null;
                }
            }
            if (StringUtils.isNullOrEmpty(mMessage)) {
                deprecateMessage(); //to make sure message won't be shown after it was closed
            }

        }
    }

    /**
     * Writes all three fields to the same preferences file through the helper's apply. It takes no
     * lock itself, so each caller invokes it inside mLockObj and the saved values belong together.
     */
    private void saveState() {

        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_WELCOME_NOTIFICATION,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(RECORD_NAME_LATEST_NOTIFICATION_VERSION, mCurrentNotificationVer);
        editor.putBoolean(RECORD_NAME_HAS_NEW_MESSAGE, mHasNewMessage);
        assert(mMessage != null);
        editor.putString(RECORD_NAME_MESSAGE_TEXT, mMessage);
        mPrefHelper.apply(editor);
    }

    @Override
    public void checkForNewNotification(final IProcessListener<ProgressEventArgs> listener)
    {
        // Runs the check on the injected executor and brackets it with start (0) and end (100)
        // progress events. The boolean result is dropped, so listeners read
        // isNewNotificationAvailable afterwards.
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if(listener != null) {
                    listener.onStart(WelcomeNotificationManager.this,
                            new ProgressEventArgs(0));
                }
                checkForNewNotification();
                if(listener != null) {
                    listener.onEnd(WelcomeNotificationManager.this,
                            new ProgressEventArgs(100));
                }
            }
        });
    }

    @Override
    public boolean checkForNewNotification()
    {
        boolean retValue = false;
        assert(mUrl != null);
        assert(!mUrl.isEmpty());
        // When offline, or when the URL is null or empty, this returns false without touching
        // stored state.
        if(mConnectivityMonitor.isConnected() && mUrl != null && !mUrl.isEmpty()) {
            try
            {

                JSONObject json;
                HttpUtils.HttpDownloadResult<String> result = HttpUtils.downloadDataAsString(
                        mUrl,
                        mHttpFactory.create(DEFAULT_TIMEOUT),
                        HttpUtils.HttpRequestType.GET,
                        null, null,
                        null, null,
                        DEFAULT_TIMEOUT);
                String jsonString = null;
                // A null result or a null body is treated as a download failure.
                if (result != null)
                {
                    jsonString = result.getResult();
                }
                if (jsonString != null)
                {
                    json = new JSONObject(jsonString);
                    if(json.has(KEY__VERSION_CODE) && json.has(KEY__NOTIFICATION_MESSAGE)) {
                        synchronized (mLockObj) {
                            long newNotificationVer = json.getLong(KEY__VERSION_CODE);
                            mMessage = json.getString(KEY__NOTIFICATION_MESSAGE);
                            // Only a version strictly higher than the stored one raises the flag.
                            // For example, stored 3 and received 4 gives true, while receiving 3
                            // again gives false. The received version and message are stored
                            // either way, even when the version is lower.
                            mHasNewMessage = mCurrentNotificationVer < newNotificationVer;
                            mCurrentNotificationVer = newNotificationVer;
                            saveState();
                            retValue = mHasNewMessage;
                        }
                    }
                    else
                    {
                        Ln.e("Invalid json format - a field is missing");
                        //TODO: decide if we're allowed to throw exception
                        return false;
                    }
                }
                else
                {
                    Ln.v("error downloading json notification string");
                    return false;
                }
            }
            catch (JSONException e)
            {
                Ln.w("Invalid Json received while reading new notification data", e);
                e.printStackTrace();
            }
            catch (Exception e) {
                Ln.w("An unknown exception was detected", e);
                e.printStackTrace();
            }
            // on failure the previously known state is reported
            retValue = mHasNewMessage;
        }
        return retValue;
    }

    /**
     * This needs to be invoked at class initialization after its creation, to make sure initial values
     * were loaded properly.
     * @param url
     */
    public void configure(String url){
        // The URL is set before loadState so that later checks can use it. Calling configure again
        // replaces the URL and reloads state from preferences.
        mUrl = url;
        loadState();
    }

    @Override
    public boolean isNewNotificationAvailable() {
        // Reflects the last value set by loadState, a completed check or deprecateMessage.
        return mHasNewMessage;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public void deprecateMessage() {
        // Only the flag changes, so getMessage still returns the last text. A later check raises
        // the flag again only for a strictly higher version.
        synchronized (mLockObj) {
            mHasNewMessage = false;
            saveState();
        }
    }
}
