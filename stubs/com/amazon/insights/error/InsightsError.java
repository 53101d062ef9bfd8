/*
 * Stand-in for Amazon Insights' com.amazon.insights.error.InsightsError: why a request failed.
 */
package com.amazon.insights.error;

public class InsightsError {
    private final String mMessage;

    public InsightsError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
