/*
 * Stand-in for Amazon Insights' com.amazon.insights.AmazonInsights, the A/B testing and events SDK:
 * an instance made with the app's credentials (its public and private keys) gives the app's
 * ABTestClient and EventClient. There is no Amazon server here.
 */
package com.amazon.insights;

import android.content.Context;

public class AmazonInsights {
    private final ABTestClient mABTestClient;
    private final EventClient mEventClient;

    private AmazonInsights(Credentials credentials) {
        mABTestClient = new ABTestClient(credentials);
        mEventClient = new EventClient();
    }

    public static Credentials newCredentials(String publicKey, String privateKey) {
        return new Credentials(publicKey, privateKey);
    }

    public static AmazonInsights newInstance(Credentials credentials, Context context) {
        return new AmazonInsights(credentials);
    }

    public ABTestClient getABTestClient() {
        return mABTestClient;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }

    /**
     * The app's keys, as given to newCredentials.
     */
    public static final class Credentials {
        final String mPublicKey;
        final String mPrivateKey;

        Credentials(String publicKey, String privateKey) {
            mPublicKey = publicKey;
            mPrivateKey = privateKey;
        }
    }
}
