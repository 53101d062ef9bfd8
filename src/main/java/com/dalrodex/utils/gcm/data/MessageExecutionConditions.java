/*
 * Holds the rules MessageExecutor applies before a message is shown: apps that must or must not be
 * installed, hours since the last displayed notification, and hours since activation.
 */
package com.dalrodex.utils.gcm.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MessageExecutionConditions {
    @Expose private int delayBetweenNotificationsHours;
    /**
     * The lists start empty rather than null, and checkApps skips a list that is null or empty
     * alike.
     */
    @Expose private List<String> installed = new ArrayList<String>(0);
    @Expose
    @SerializedName("not_installed") private List<String> notInstalled =
            new ArrayList<String>(0);
    @Expose private int minimumDelayHours;

    public int getDelayBetweenNotificationsHours() {
        return delayBetweenNotificationsHours;
    }

    public List<String> getInstalled() {
        return installed;
    }

    public int getMinimumDelayHours() {
        return minimumDelayHours;
    }

    public List<String> getNotInstalled() {
        return notInstalled;
    }
}
