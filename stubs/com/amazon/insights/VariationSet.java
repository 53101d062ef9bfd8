/*
 * Stand-in for Amazon Insights' com.amazon.insights.VariationSet: the variation this device is in,
 * per project asked for.
 */
package com.amazon.insights;

import java.util.Map;

public class VariationSet {
    private final Map<String, Variation> mVariations;

    VariationSet(Map<String, Variation> variations) {
        mVariations = variations;
    }

    public Variation getVariation(String projectName) {
        return mVariations.get(projectName);
    }
}
