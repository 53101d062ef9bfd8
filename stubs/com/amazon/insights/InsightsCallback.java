/*
 * Stand-in for Amazon Insights' com.amazon.insights.InsightsCallback: receives a request's answer or
 * its error.
 */
package com.amazon.insights;

import com.amazon.insights.error.InsightsError;

public abstract class InsightsCallback<T> {
    public abstract void onComplete(T result);

    public abstract void onError(InsightsError error);
}
