/*
 * Obtains a GCM registration ID and caches it in the "session" SharedPreferences together with the
 * app version it was issued for. getGCMId treats the cached ID as valid only while that stored
 * version matches mAppProvider's current version. registerIfNeeded starts RegisterGCMAppTask when
 * no valid ID exists. The task registers and stores the result on a background thread, then
 * reports it to the delegate on the main thread. setGCMDelegate must be called before
 * registerIfNeeded.
 */
package com.dalrodex.utils.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalrodex.gcm.services.IAppProvider;
import com.dalrodex.gcm.services.IGCMInitializer;
import com.dalrodex.utils.L;

import java.lang.ref.WeakReference;

public class GcmHelper implements IGCMInitializer {
    /**
     * Property name holding the GCM registration id.
     */
    private static final String PROPERTY_REG_ID         =   "registration_id";
    /**
     * Property name holding the App version id.
     */
    private static final String PROPERTY_APP_VERSION    =   "appVersion";
    private Context             mContext;
    private String              mSenderId;
    private IGCMDelegate        mDelegate;
    private SharedPreferences   mPreferences;
    private IAppProvider        mAppProvider;

    public GcmHelper(Context context, String senderId, IAppProvider appProvider) {
        mAppProvider    =   appProvider;
        // Keeps the application context, so a helper built from an Activity does not hold that
        // Activity.
        mContext        =   context.getApplicationContext();
        mSenderId       =   senderId;
        mPreferences    =   mContext.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * Registers with GCM on a background task; the result is stored and reported to the delegate.
     */
    private void registerInBackground(GoogleCloudMessaging gcm, IGCMDelegate delegate) {
        // The varargs order (gcm, prefs, version, sender ID) must match the casts in
        // doInBackground; the version is read now, at the time the task is queued.
        new RegisterGCMAppTask(delegate)
                .execute(gcm, mPreferences, Integer.valueOf(mAppProvider.getAppVersion()), mSenderId);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param prefs application's {@code SharedPreferences}.
     * @param regId registration ID
     */
    private static void storeRegistrationId(SharedPreferences prefs, String regId, int appVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable because this runs inside
        // doInBackground.
        editor.commit();
    }

    @Override
    public final String getGCMId() {
        final SharedPreferences     prefs           =   mPreferences;
        // Integer.MIN_VALUE stands for "no version stored", so a missing version counts as a
        // mismatch; for example an ID stored with version 5 while the app reports 6 yields null
        // and forces re-registration.
        final int                   registeredVersion   =   prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        final int                   currentVersion  =   mAppProvider.getAppVersion();
        String                      registrationId  =   prefs.getString(PROPERTY_REG_ID, null);
        return (TextUtils.isEmpty(registrationId) || (registeredVersion != currentVersion)) ? null :   registrationId;
    }

    @Override
    public void registerIfNeeded() {
        // Check device for Play Services APK.
        if (mAppProvider.checkPlayServices()) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);

            final String    gcmId =    getGCMId();
            // When a valid ID is cached, nothing happens and the delegate gets no callback.
            if (TextUtils.isEmpty(gcmId)) {
                // The delegate is captured now; a later setGCMDelegate does not reach a task that
                // is already running.
                registerInBackground(gcm, mDelegate);
            }
        } else {
            L.i("No valid Google Play Services APK found.");
            // Relies on setGCMDelegate having been called; with no delegate this call throws
            // NullPointerException.
            mDelegate.onErrorRegistration(true);
        }
    }

    @Override
    public void setGCMDelegate(IGCMDelegate delegate) {
        mDelegate   =   delegate;
    }

    private class RegisterGCMAppTask extends AsyncTask<Object, Void, String> {
        /**
         * Weak, so a pending task does not keep the delegate alive; if it is collected, the ID is
         * still stored but never reported.
         */
        WeakReference<IGCMDelegate> mListenerReference;

        RegisterGCMAppTask(IGCMDelegate listener) {
            mListenerReference  =   new WeakReference<IGCMDelegate>(listener);
        }

        @Override
        protected String doInBackground(Object... params) {
            GoogleCloudMessaging            gcm             =   (GoogleCloudMessaging)params[0];
            final SharedPreferences         sharedPrefs     =   (SharedPreferences)params[1];
            final Integer                   appVersion      =   (Integer)params[2];
            final String                    senderId        =   (String)params[3];
            String regId    =   null;

            try {
                // A blocking network call; if it throws, regId stays null and nothing is stored,
                // which onPostExecute reports as an error.
                regId = gcm.register(senderId);
                storeRegistrationId(sharedPrefs, regId, appVersion);
            } catch (Exception e) {
                L.e(e, "Error while getting the gcm reg id (senderId :%s)", senderId);
            }

            return regId;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground.
            IGCMDelegate    delegate    =   mListenerReference.get();
            if (delegate != null) {
                if (result != null) {
                    delegate.onNewGCMRegistration(result);
                } else {
                    delegate.onErrorRegistration(true);
                }
            }
        }
    }
}
