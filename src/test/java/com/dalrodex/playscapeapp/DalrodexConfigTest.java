/*
 * Reads the config shipped with the test app through the DalrodexConfig singleton, which is given
 * a context before its getters are called. It checks the ads config URL, the analytics tracking id
 * and the one declared experiment, with its subscriber type and its two variables in order.
 */
package com.dalrodex.playscapeapp;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DalrodexConfigTest {

    @Test
    public void readsTheShippedConfig() {
        DalrodexConfig config = DalrodexConfig.getInstance();
        config.setContext(RuntimeEnvironment.getApplication());

        assertEquals("http://127.0.0.1:18089/ads/config", config.getAdsConfigUrl());
        // user_ga_trackingId overrides ga_trackingId
        assertEquals("UA-00000000-2", config.getGATrackingId());

        List<ExperimentConfigElement> experiments = config.getAllExperimentsConfig();
        assertEquals(1, experiments.size());
        ExperimentConfigElement experiment = experiments.get(0);
        assertEquals("MainMenuLayout", experiment.getExperimentName());
        assertEquals("com.dalrodex.abtesting.UnityABTestingCustomSubscriber", experiment.getExperimentType());
        // Equality of Arrays.asList lists depends on order, so the variables must come back in
        // exactly this order.
        assertEquals(Arrays.asList("ButtonColor", "StartCoins"), experiment.getExperimentVars());
    }
}
