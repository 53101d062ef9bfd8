package com.dalrodex.utils.gcm.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.gcm.data.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Class can build a valid market uri for desired application based on utm arguments
 *
 *  The referrer metadata is an utm-tracked string with the following components:
 *
 *      utm_source: the last part of the application's package name
 *      utm_medium: always "notification"
 *      utm_content: the campaign name
 *      utm_campaign: the campaign id
 */
public class MarketLink {

    /**
     * Factory method for building a link
     * must be closed by build() method
     * @param context media context
     */
    public static Builder buildUpon(Context context) {
        return new Builder(context);
    }

    @Override
    public String toString() {
        return mMarketUrl;
    }

    private String mMarketUrl;

    private MarketLink() { }

    public static class Builder {

        private Context mContext;
        private NotificationLogInfo.Campaign mCampaign;
        private Message mMessage;

        public Builder(Context context) {

            // Keeps the application context so the builder does not hold on to an Activity.
            mContext = context.getApplicationContext();
        }

        /**
         * setMessage must be called before build, because the execution destination is read from
         * the message without a check.
         */
        public MarketLink build() {

            //check input leastways
            StringBuilder sb = new StringBuilder();
            if (mCampaign == null || mCampaign.isEmpty())
                sb.append("Package campaign == null\n");
            if (mMessage.getExecution() == null || TextUtils.isEmpty(mMessage.getExecution().getDestination()))
                sb.append("Package name destination == null");

            // utm_source is the last segment of the app's package name, e.g. "com.example.app"
            // gives "app".
            final String[] packageNameParts = mContext.getPackageName().split("\\.");
            final String packageName = packageNameParts[packageNameParts.length - 1];

            String utm = null;

            // UTF-8 is always available in Java, so the catch does not fire in practice. If it
            // did, utm would stay null.
            try {
                // The whole query string is URL-encoded once more, so '=' and '&' become %3D and
                // %26 and the referrer travels as a single value. A null campaign name or id is
                // written as "null".
                utm = URLEncoder.encode(String.format("utm_source=%s&utm_medium=notification&utm_content=%s&utm_campaign=%s",
                        packageName, mCampaign.mName, mCampaign.mID), "UTF-8");
            } catch (UnsupportedEncodingException ignore) {  }

            MarketLink result = new MarketLink();
            result.mMarketUrl = AndroidUtils.getMarketUrl(mContext, mMessage.getExecution().getDestination(), utm);

            return result;
        }

        public Builder setCampaign(NotificationLogInfo.Campaign campaign) {
            mCampaign = campaign;
            return this;
        }

        /**
         * Setting a message replaces any campaign set earlier with one built from the message's
         * name and id. To override it, call setCampaign afterwards.
         */
        public Builder setMessage(Message message) {

            this.mMessage = message;
            if (mMessage != null) {
                setCampaign(new NotificationLogInfo.Campaign(mMessage.getCampaignName(), mMessage.getCampaignId()));
            }
            return this;
        }

    }

}
