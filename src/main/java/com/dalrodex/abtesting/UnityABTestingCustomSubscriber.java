package com.dalrodex.abtesting;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Map;

public class UnityABTestingCustomSubscriber extends BaseABTestingSubscriber {

    /**
     * Key and value text containing this separator would break decoding on the C# side.
     */
    private final static String UNITY_PAYLOAD_SEPARATOR = "___:";

    private final static String UNITY_GAME_OBJECT_NAME = "DalrodexManager";

    private final static String UNITY_ON_EXPERIMENT_DATA_ARRIVED = "OnExperimentDataArrived";

    /**
     * encode the payload so it would be easily decoded in unity's C# layer.
     * also creates the must-present experiment name & group at the 0,1 index of the payload.
     * the Name is in the 0 index, group in the 1st.
     */
    private String encodeUnityExperimentParam(ExperimentCustomData experimentCustomData) {
        // Layout example: name "exp", group "B", values {color=red} gives
        // "exp___:B___:color___:red". Pairs after index 1 follow the map's iteration order, which
        // a HashMap does not fix.
        StringBuilder builder = new StringBuilder(experimentCustomData.getExperimentName());

        //appneding group as the second info in the payload
        builder.append(UNITY_PAYLOAD_SEPARATOR)
                .append(experimentCustomData.getExperimentGroup());

        //appending rest of the payload
        for (Iterator<Map.Entry<String, String>> iter =
                experimentCustomData.getExperimentValues().entrySet().iterator();
             iter.hasNext(); ) {
            Map.Entry<String, String> entry = iter.next();
            builder.append(UNITY_PAYLOAD_SEPARATOR);
            builder.append(entry.getKey());
            builder.append(UNITY_PAYLOAD_SEPARATOR);
            builder.append(entry.getValue());
        }
        return builder.toString();
    }

    @Override
    public void notifyAsync() {
        //in case a function has been called, 2 cases can occur:
        //1) data has been arrived, and unity will get the data.
        //2) unity callback is requested, and will be called when we obtain said data.
        if (hasCachedExperimentData()) {
            // Cached data is sent again on every request; the pending flag is not touched.
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, UNITY_ON_EXPERIMENT_DATA_ARRIVED,
                    encodeUnityExperimentParam(getCachedExperimentData()));

        } else {
            // Only one pending request is remembered; repeated calls before data arrives produce a
            // single message.
            setIsCallabckWating(true);
        }
    }

    @Override
    public void onExperimentDataArrived(ExperimentCustomData experimentCustomData) {
        //if we are waiting for a callback from data, the data has been just arrived,
        //and we can now notify unity's side.
        if (getIsCallabckWating()) {
            //insure that no future calls will call with useless data unless asked explicitly.
            setIsCallabckWating(false);

            // Sent only when a request is pending, so unsolicited data is cached silently.
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, UNITY_ON_EXPERIMENT_DATA_ARRIVED,
                    encodeUnityExperimentParam(experimentCustomData));
        }
        //cache the data for later requests.
        cacheExperimentData(experimentCustomData);
    }
}
