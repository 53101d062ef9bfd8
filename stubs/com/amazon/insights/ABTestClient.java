/*
 * Stand-in for Amazon Insights' com.amazon.insights.ABTestClient. getVariations answers, through
 * the InsightsCallback set on its result and on the main looper, for the experiments (projects) the
 * app names: with no Amazon server to allocate this device to a variation, each project puts it in
 * its default variation, which sets none of the project's variables. Without both credential keys
 * the answer is an error.
 */
package com.amazon.insights;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amazon.insights.error.InsightsError;

import java.util.HashMap;
import java.util.Map;

public class ABTestClient {
    private static final String DEFAULT_VARIATION_NAME = "Default";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AmazonInsights.Credentials mCredentials;

    ABTestClient(AmazonInsights.Credentials credentials) {
        mCredentials = credentials;
    }

    public InsightsHandler<VariationSet> getVariations(final String... projectNames) {
        return new InsightsHandler<VariationSet>() {
            @Override
            public void setCallback(final InsightsCallback<VariationSet> callback) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(mCredentials.mPublicKey) || TextUtils.isEmpty(mCredentials.mPrivateKey)) {
                            callback.onError(new InsightsError("No application credentials"));
                            return;
                        }
                        Map<String, Variation> variations = new HashMap<String, Variation>();
                        for (String projectName : projectNames) {
                            variations.put(projectName,
                                    new Variation(DEFAULT_VARIATION_NAME, new HashMap<String, String>()));
                        }
                        callback.onComplete(new VariationSet(variations));
                    }
                });
            }
        };
    }
}
