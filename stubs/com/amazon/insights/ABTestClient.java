/*
 * Stand-in for Amazon Insights' com.amazon.insights.ABTestClient. getVariations answers, through
 * the InsightsCallback set on its result and on the main looper, for the experiments (projects) the
 * app names: each project puts this device in the variation that Amazon's console allocates it (set
 * with setVariation, which a test calls in the console's place), with the variables that variation
 * sets; a project with none allocated keeps the device in its default variation, which sets none of
 * the project's variables. Without both credential keys the answer is an error.
 */
package com.amazon.insights;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amazon.insights.error.InsightsError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ABTestClient {
    private static final String DEFAULT_VARIATION_NAME = "Default";

    /**
     * The variation the console allocates, per project.
     */
    private static final Map<String, Variation> sAllocations = new ConcurrentHashMap<String, Variation>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AmazonInsights.Credentials mCredentials;

    ABTestClient(AmazonInsights.Credentials credentials) {
        mCredentials = credentials;
    }

    /**
     * Amazon's console: allocates the project's devices to the named variation, which sets the
     * given variables.
     */
    public static void setVariation(String projectName, String variationName, Map<String, String> variables) {
        sAllocations.put(projectName, new Variation(variationName, new HashMap<String, String>(variables)));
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
                            Variation allocated = sAllocations.get(projectName);
                            variations.put(projectName, allocated != null ? allocated
                                    : new Variation(DEFAULT_VARIATION_NAME, new HashMap<String, String>()));
                        }
                        callback.onComplete(new VariationSet(variations));
                    }
                });
            }
        };
    }
}
