package com.dalrodex.abtesting;

/**
 * implements the observer pattern for AB Testing provider's callbacks
 */
public interface IABTestingSubscriber {

    /**
     * should be an async request.
     */
    void notifyAsync();

    /**
     * Receives a clone owned by the subscriber, which may keep or modify it.
     */
    void onExperimentDataArrived(ExperimentCustomData experimentCustomData);
}
