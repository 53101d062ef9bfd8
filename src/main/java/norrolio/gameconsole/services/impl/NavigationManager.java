/*
 * Maps view names to Activity classes and starts them by intent; it also opens the package
 * installer for an APK and a market listing. All showView overloads funnel into the four-argument
 * form. With a current view given, it starts the target for a result from that activity; otherwise
 * it starts it from the stored Context in a new task. Extra data travels as a Bundle under
 * ExtraDataKey, which getLaunchData reads back. Every IView passed in is cast to Activity, so it
 * must be one.
 */
package norrolio.gameconsole.services.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import java.util.Hashtable;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IView;

public class NavigationManager implements INavigationManager {

    /**
     * The same key is used to write extras in showView and read them in getLaunchData.
     */
    public static final String ExtraDataKey = "KEY";

    private Context mContext;
    /**
     * Registering a name again replaces its class.
     */
    private Hashtable<String, Class<?>> mViews = new Hashtable<String, Class<?>>();

    @Inject
    public NavigationManager(Context context) {
        mContext = context;
    }

    @Override
    public void displayInstallationForm(IView view, Uri uri, int requestId) {
        Activity activity = (Activity)view;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // This is the standard APK MIME type, which the system package installer handles; its
        // result returns to the activity under requestId.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivityForResult(intent, requestId);
    }

    @Override
    public void displayPackageInMarket(String packageName) {
        // Build the URL and kick it off, with referrer fields that track how games are found.

        // When running inside a game:
        // utm_source - the shortened package name of the hosting application
        // utm_medium - PS2

        // When running as standalone arcade store:
        // utm_source - dalrodex
        // utm_medium - PS2_standalone

        // In both cases utm_content is "catalog" and utm_campaign is "DalroDexMarket".

        final String utm_medium = DalrodexSdk.isStandalone(mContext) ? "PS2_standalone" : "PS2";
        final String utm_source = DalrodexSdk.isStandalone(mContext) ? "dalrodex" : AndroidUtils.getShortenedPackageName(mContext.getPackageName()) ;
        final String utm_content = "catalog";
        final String utm_campaign = "DalroDexMarket";

        // The referrer is pre-encoded (%3D for '=', %26 for '&') so it fits in one query value.
        // Standalone gives
        // "utm_source%3Ddalrodex%26utm_medium%3DPS2_standalone%26utm_content%3Dcatalog%26utm_campaign%3DDalroDexMarket";
        // only source and medium are also passed through Uri.encode.
        String referrerField = "utm_source%3D" +
                Uri.encode(utm_source) + "%26utm_medium%3D" + Uri.encode(utm_medium) + "%26utm_content%3D" +
                utm_content + "%26utm_campaign%3D" +
                utm_campaign;

        String urlString = AndroidUtils.getMarketUrl(this.mContext, packageName, referrerField);

        Uri _Uri = Uri.parse(urlString);
        if (L.isEnabled()) {
            L.d("Opening market: %s", _Uri);
        }
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(_Uri);
        // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(marketIntent);
    }

    @Override
    public Bundle getLaunchData(IView view) {
        Activity activity = (Activity)view;
       // Gives null when the activity was started without a bundle under this key.
       return activity.getIntent().getBundleExtra(ExtraDataKey);
    }

    @Override
    public void registerView(String name, Class<?> clazz) {
        mViews.put(name, clazz);
    }

    @Override
    public void showView(int requestId, String name) {
        showView(null, requestId, name, null);
    }

    @Override
    public void showView(int requestId, String name, Bundle extraData) {
        showView(null, requestId, name, extraData);
    }

    @Override
    public void showView(IView currentView, int requestId, String name) {
        showView(currentView, requestId, name, null);
    }

    @Override
    public void showView(IView currentView, int requestId, String name, Bundle extraData) {
        // An unregistered name does nothing.
        if(mViews.containsKey(name)) {
            Class<?> cls = mViews.get(name);
            Intent intent = new Intent(mContext, cls);
            if(extraData != null) {
                intent.putExtra(ExtraDataKey, extraData);
            }

            if(currentView != null) {
                Activity activity = (Activity) currentView;
                activity.startActivityForResult(intent, requestId);
            } else {
                // In this branch requestId is unused and no result comes back.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }
}
