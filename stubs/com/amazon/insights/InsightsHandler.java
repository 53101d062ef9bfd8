/*
 * Stand-in for the result type of Amazon Insights' requests (com.amazon.insights): the app sets the
 * InsightsCallback that receives the answer.
 */
package com.amazon.insights;

public abstract class InsightsHandler<T> {
    public abstract void setCallback(InsightsCallback<T> callback);
}
