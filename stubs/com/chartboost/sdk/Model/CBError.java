/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.Model.CBError: the kinds of error the SDK
 * reports, with the impression errors the kit's ChartboostAdapter switches on.
 */
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError {
        NO_AD_FOUND,
        INTERNET_UNAVAILABLE
    }

    public enum CBClickError {
    }
}
