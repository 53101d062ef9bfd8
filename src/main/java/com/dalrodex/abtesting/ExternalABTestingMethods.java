package com.dalrodex.abtesting;

import com.dalrodex.utils.L;

/**
 * class summary:
 *
 * this class is the entry point of each game to request values of an AB Test
 * and to report experiment events. calls are forwarded to the ABTestingManager
 * set through setABTestingManager().
 */
public class ExternalABTestingMethods {

    /**
     * Must be set through setABTestingManager before either entry point is called, or those calls
     * throw NullPointerException.
     */
    private static ABTestingManager sABTestingManager;

    /**
     * method summary:
     *
     * the experiment will be returned asynchronously: the subscriber registered for the
     * experiment is notified, and delivers the data once it is available.
     */
    public static void getExperimentByNameAsync(String experimentName) {
        if (L.isEnabled()) {
            L.d("%s getExperimentByNameAsync() called with %s"
                    , ExternalABTestingMethods.class.getSimpleName(), experimentName);
        }

        // Returns immediately; the data reaches the game later through the experiment's
        // subscriber, or never if none is registered.
        sABTestingManager.NotifySubscribersOfExperiment(experimentName);
    }

    public static void reportExperimentEvent(String experimentName, String eventName) {
        if (L.isEnabled()) {
            L.d("%s reportExperimentEvent() called with name %s event %s",
                    ExternalABTestingMethods.class.getSimpleName(), experimentName, eventName);
        }

        // Forwarded without checking that the experiment name is configured.
        sABTestingManager.reportExperimentEvent(experimentName, eventName);
    }

    /**
     * method summary:
     *
     * this methods sets the internal abTestingManager
     */
    public static void setABTestingManager(ABTestingManager abTestingManager) {
        // Replaces any previous manager; its subscribers stay registered with the old one.
        sABTestingManager = abTestingManager;
        if (L.isEnabled()) {
            L.d("%s setABTestingManager() called",
                    ExternalABTestingMethods.class.getSimpleName());
        }
    }


}
