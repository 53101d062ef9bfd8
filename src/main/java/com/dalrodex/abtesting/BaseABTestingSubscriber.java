/*
 * Holds one subscriber's most recent experiment data and a flag recording that a request came in
 * before any data did; the Unity subclass reads both to decide whether to send at once or wait.
 */
package com.dalrodex.abtesting;

public abstract class BaseABTestingSubscriber implements IABTestingSubscriber {
    private ExperimentCustomData mExperimentCustomData = null;

    private boolean mIsCallBackWaiting = false;

    public void cacheExperimentData(ExperimentCustomData customData) {
        mExperimentCustomData = customData;
    }

    public ExperimentCustomData getCachedExperimentData() {
        return mExperimentCustomData;
    }

    public boolean getIsCallabckWating() {
        return mIsCallBackWaiting;
    }

    public boolean hasCachedExperimentData() {
        return (mExperimentCustomData != null);
    }

    public void setIsCallabckWating(boolean isCallBackWaiting) {
        mIsCallBackWaiting = isCallBackWaiting;
    }
}
