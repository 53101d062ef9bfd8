/*
 * Turns banner provider callbacks into remote log records. Each click, failed request and received
 * ad becomes a slash-separated string built by sendAnalytics. That string is sent through the
 * remote logger at level 2 under the Ads_Management activity name.
 */
package com.dalrodex.ads.adapters.base;

import android.content.Context;

import com.norrolio.logger.RemoteLogger;
import com.dalrodex.utils.AndroidUtils;

public class AdsReporter implements BannersProvider.Listener {

    private static final String ACTIVITY_NAME = "Ads_Management";
    private static final String APP_NAME="ad";
    private static final String EVENT_NAME_CLICK = "Click";
    private static final String EVENT_NAME_IMPRESSION = "Impression";
    private static final String EVENT_NAME_REQUEST = "Request";

    private Context mContext;

    public AdsReporter(Context context) {
        mContext = context;
    }

    private void sendAnalytics(BannersProvider provider, String event) {
        sendAnalytics(provider, event, null);
    }

    /**
     * Builds a record such as
     * ad:Banner/event:Impression/impression_type:Paid/sdk:name/unitid:id/conn:type/room:-1, where
     * impression_type appears only when a non-null type is passed.
     */
    private void sendAnalytics(BannersProvider provider, String event, String impressionType) {

        StringBuilder sb = new StringBuilder();
        sb.append(APP_NAME)
                .append(":Banner")
                .append("/event:").append(event);

        if(impressionType != null) {
            sb.append("/impression_type:" + impressionType);
        }

        // The connection type is looked up from the stored context at send time, and room is
        // always written as -1.
        sb.append("/sdk:").append(provider.getProviderName())
                .append("/unitid:").append(provider.getUnitId())
                .append("/conn:").append(AndroidUtils.getConnectionType(mContext).toString())
                .append("/room:").append(-1);

        RemoteLogger.getFactory().getRemoteLogger().log(2, ACTIVITY_NAME, sb.toString(),true);
    }

    @Override
    public void onAdClicked(BannersProvider provider) {
        sendAnalytics(provider, EVENT_NAME_CLICK);
    }

    @Override
    public void onAdReceiveFailed(BannersProvider provider) {
        // A failed receive is logged with the same Request event as a successful one, so request
        // counts include failures.
        sendAnalytics(provider, EVENT_NAME_REQUEST);
    }

    @Override
    public void onAdReceived(BannersProvider provider, BannersProvider.AdType type) {
        sendAnalytics(provider, EVENT_NAME_REQUEST);
        // A received ad yields two records: a Request, then an Impression tagged with the AdType
        // name.
        sendAnalytics(provider, EVENT_NAME_IMPRESSION, type.toString());
    }

    /**
     * Shown callbacks produce no record.
     */
    @Override
    public void onAdShown(BannersProvider provider) {
    }
}
