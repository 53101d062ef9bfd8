/*
 * Carries an experiment's name and configured variable list into an asynchronous Insights
 * callback, so its onComplete and onError handlers know which experiment the result belongs to.
 */
package com.dalrodex.abtesting.amazon;

import com.amazon.insights.InsightsCallback;

import java.util.List;

public abstract class ExperimentInsightsCallback<T> extends InsightsCallback<T> {

    private String mExperimentName;

    private List<String> mExperimentVariables;

    public ExperimentInsightsCallback(String experimentName, List<String> experimentVariables) {
        mExperimentName = experimentName;
        mExperimentVariables = experimentVariables;
    }

    protected String getExperimentName() {
        return mExperimentName;
    }

    protected List<String> getExperimentVariables() {
        return mExperimentVariables;
    }
}
