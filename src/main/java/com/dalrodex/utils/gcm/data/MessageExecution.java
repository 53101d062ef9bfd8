/*
 * Describes what a click on a message does: an action keyword, its destination, optional display
 * conditions and a referrer. MessageExecutor and NotificationLogInfo compare the ACTION_ constants
 * with the action after lower-casing it.
 */
package com.dalrodex.utils.gcm.data;

import com.google.gson.annotations.Expose;

public class MessageExecution {

    public static final String ACTION_LAUNCH = "launch";
    public static final String ACTION_MARKET = "market";
    public static final String ACTION_OPEN_URL = "open_url";

    @Expose private String action;

    @Expose private String destination;
    private MessageExecutionConditions conditions;

    @Expose private String referrer;

    public String getAction() {
        return action;
    }

    public String getDestination() {
        return destination;
    }

    public MessageExecutionConditions getExecutionConditions() {
        return conditions;
    }

    public String getReferrer() {
        return referrer;
    }

    /**
     * Only action and destination are required; conditions and referrer may be null without making
     * the execution empty.
     */
    public boolean isEmpty() {
        return action == null || destination == null || action.length() == 0 ||
                destination.length() == 0;
    }
}
