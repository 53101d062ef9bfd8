package com.dalrodex.abtesting;

import com.dalrodex.playscapeapp.ExperimentConfigElement;
import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.L;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * base manager for all ab testing providers. has generic logic which can be consumed by base class
 * and also abstract methods to be implement by the specific provider's sdk.
 */
public abstract class ABTestingManager {

    protected static final String TAG = "AB_Testing";

    // the default experiment value used for variables the server sent nothing for.
    protected final String EXPERIMENT_DEFAULT_VALUE = "__DalrodexLocalDefault__";

    /**
     * Keyed by experiment name; holds at most one subscriber per experiment, so registering the
     * same name twice throws.
     */
    private Map<String, IABTestingSubscriber> mExpiremntNameToSubscribers;

    private List<ExperimentConfigElement> mExperimentsConfigElements;

    public ABTestingManager() {
        if (L.isEnabled()) {
            L.d("%s - Initializing AB Testing", TAG);
        }
        mExpiremntNameToSubscribers = new HashMap<String, IABTestingSubscriber>();
        // Read once at construction, so experiments added to the config later are not seen by this
        // manager.
        mExperimentsConfigElements = DalrodexConfig.getInstance().getAllExperimentsConfig();
    }

    /**
     * A missing subscriber is only logged, never thrown, so a game asking for an unconfigured
     * experiment keeps running.
     */
    public void NotifySubscribersOfExperiment(String experimentName) {
        IABTestingSubscriber subscriber = getSubscriberByExpirementName(experimentName);

        if (subscriber != null) {
            subscriber.notifyAsync();
        } else {
            if (L.isEnabled()) {
                L.e("could not find subscriber for experiment %s. probably config error",
                        experimentName);
            }
        }
    }

    public void RegisterABTestingSubscriber(String experimentName,
                                            IABTestingSubscriber subscriber) {
        //TODO only one subscriber per experiment is supported.
        if (mExpiremntNameToSubscribers.containsKey(experimentName)) {
            // Thrown as an Error rather than an Exception, so ordinary catch (Exception) blocks
            // will not swallow a duplicate registration.
            throw new ExceptionInInitializerError(
                    String.format("Already have subscriber for experiment %s", experimentName));
        }
        mExpiremntNameToSubscribers.put(experimentName, subscriber);
    }

    /**
     * The subscriber argument is not compared; whatever subscriber is stored under the name is
     * removed. Returns false when the name was never registered.
     */
    public boolean UnRegisterABTestingSubscriber(String experimentName,
                                                 IABTestingSubscriber subscriber) {
        //just need to make sure we have the experiment name on our list
        return mExpiremntNameToSubscribers.containsKey(experimentName) &&
                (mExpiremntNameToSubscribers.remove(experimentName) != null);
    }

    /**
     * Returns the variables of the first config element whose name matches, or null when none
     * does; callers iterating the result must handle null.
     */
    protected List<String> getExperimentVariablesByExperimentName(String experimentName) {
        List<String> list = null;
        for (ExperimentConfigElement experimentConfigElement :
                mExperimentsConfigElements) {
            if (experimentConfigElement.getExperimentName().equals(experimentName)) {
                list = experimentConfigElement.getExperimentVars();
                break;
            }
        }
        return list;
    }

    /**
     * pull experiments data from abtesting provider server
     */
    public abstract void getExperimentsDataFromServerAsync();

    /**
     * report that an event occurred for the given experiment.
     */
    public abstract void reportExperimentEvent(String experimentName, String eventName);

    /**
     * Names come back in config order, one per element; duplicated names in the config appear
     * twice.
     */
    protected String[] getExperimentsNames() {
        int numOfNames = mExperimentsConfigElements.size();
        String [] names = new String[numOfNames];

        for (int i = 0; i < numOfNames; i++) {
            names[i] = mExperimentsConfigElements.get(i).getExperimentName();
        }
        return names;
    }

    protected IABTestingSubscriber getSubscriberByExpirementName(String experimentName) {
        return mExpiremntNameToSubscribers.containsKey(experimentName) ? mExpiremntNameToSubscribers
                .get(experimentName) : null;
    }

    /**
     * Data for an experiment with no registered subscriber is dropped silently.
     */
    protected void publishExperimentDataToSubscribers(String expermintName,
                                                      ExperimentCustomData experimentCustomData) {
        IABTestingSubscriber subscriber = getSubscriberByExpirementName(expermintName);

        if (subscriber != null) {
            //this must be cloned as we dont want the callback client to be able to override it.
            subscriber.onExperimentDataArrived((ExperimentCustomData) experimentCustomData.clone());
        }

    }
}
