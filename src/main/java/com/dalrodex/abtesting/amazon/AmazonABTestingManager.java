/*
 * Fetches the assigned variation of each configured experiment from Amazon Insights and turns it
 * into ExperimentCustomData for that experiment's subscriber. The constructor lets the base class
 * load the experiment config list, then builds the Insights instance from the configured public
 * and private keys; both the variation requests and the event reports go through that instance.
 * Each experiment gets its own asynchronous request whose callback object carries the experiment
 * name and variable list, and on error the callback still publishes data filled with the local
 * default marker.
 */
package com.dalrodex.abtesting.amazon;

import android.content.Context;

import com.amazon.insights.ABTestClient;
import com.amazon.insights.AmazonInsights;
import com.amazon.insights.Event;
import com.amazon.insights.Variation;
import com.amazon.insights.VariationSet;
import com.amazon.insights.error.InsightsError;
import com.dalrodex.abtesting.ABTestingManager;
import com.dalrodex.abtesting.ExperimentCustomData;
import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.L;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AmazonABTestingManager extends ABTestingManager {

    private AmazonInsights insightsInstance;

    /**
     * super runs first, loading the experiment config list that getExperimentsNames and the
     * variable lookup read later.
     */
    public AmazonABTestingManager(Context context) {
        super();
        initAmazonABTestingSDK(context);
    }

    private void initAmazonABTestingSDK(Context context) {
        insightsInstance =
                AmazonInsights.newInstance(
                        AmazonInsights.newCredentials(DalrodexConfig.getInstance().getAmazonABTestingAppPublicKey(),
                                DalrodexConfig.getInstance().getAmazonABTestingAppPrivateKey()),
                        context);
    }

    @Override
    public void getExperimentsDataFromServerAsync() {
        if (L.isEnabled()) {
            L.d("%s - start loading data from amazon server AB Testing",TAG);
        }

        ABTestClient client = insightsInstance.getABTestClient();
        final String[] experimentNames = getExperimentsNames();

        // One getVariations request is issued per configured experiment name, and each callback
        // publishes only to that experiment's subscriber.
        for (int i = 0; i < experimentNames.length; ++i) {
            final String experimentName = experimentNames[i];
            // Takes the variables of the first config entry with this name; the names come from
            // the same config list, so a matching entry is found.
            final List<String> experimentVariables =
                    getExperimentVariablesByExperimentName(experimentNames[i]);
            client.getVariations(experimentNames[i])
                    .setCallback(new ExperimentInsightsCallback<VariationSet>(experimentName,
                            experimentVariables) {
                        @Override
                        public void onComplete(VariationSet variations) {
                            Variation assignedVariation = variations.getVariation(getExperimentName());

                            Map<String, String> experimentValuesMap = new HashMap<String, String>();

                            // Only variables listed in the config are copied, and any other
                            // variable in the variation is ignored. For config variables a and b
                            // where the variation defines only a, the map becomes a to the server
                            // value and b to EXPERIMENT_DEFAULT_VALUE.
                            for (Iterator<String> iterator = getExperimentVariables().iterator(); iterator.hasNext(); ) {
                                String variable = iterator.next();

                                //put the result of the experiment in the value map
                                if (assignedVariation.containsVariable(variable)) {
                                    experimentValuesMap.put(variable, assignedVariation.
                                            getVariableAsString(variable, EXPERIMENT_DEFAULT_VALUE));
                                } else {
                                    experimentValuesMap.put(variable, EXPERIMENT_DEFAULT_VALUE);
                                }
                            }

                            // The group reported to subscribers is the assigned variation's name.
                            String group = variations.getVariation(getExperimentName()).getName();
                            ExperimentCustomData experimentCustomData =
                                    new ExperimentCustomData(getExperimentName(), group, experimentValuesMap);
                            // publishExperimentDataToSubscribers hands the subscriber a clone and
                            // does nothing when no subscriber is registered under this name.
                            publishExperimentDataToSubscribers(getExperimentName(), experimentCustomData);
                        }

                        // On error every configured variable, and the group, get the local default
                        // marker, so a pending Unity request still receives data.
                        @Override
                        public void onError(InsightsError insightsError) {
                            Map<String, String> experimentValuesMap = new HashMap<String, String>();
                            for (String variable : getExperimentVariables()) {
                                experimentValuesMap.put(variable, EXPERIMENT_DEFAULT_VALUE);
                            }
                            publishExperimentDataToSubscribers(getExperimentName(),
                                    new ExperimentCustomData(getExperimentName(), EXPERIMENT_DEFAULT_VALUE, experimentValuesMap));
                        }
                    });
        }
    }

    /**
     * The experiment name is not used; the event is created and recorded under eventName alone.
     */
    @Override
    public void reportExperimentEvent(String experimentName, String eventName) {
        //uses the basic Amazon Insights Event API.
        Event event = insightsInstance.getEventClient().createEvent(eventName);
        insightsInstance.getEventClient().recordEvent(event);
    }
}
