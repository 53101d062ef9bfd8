/*
 * Decides whether a message may be shown, returning the Reason it is blocked or null when it is
 * allowed. The constructor reads the installed-app list once, and the repository supplies the
 * last-display and activation timestamps. checkMesageExecution runs the checks in a fixed order
 * and stops at the first Reason found, so a message that breaks several rules reports only the
 * earliest one.
 */
package com.dalrodex.utils.gcm.handlers;

import android.text.TextUtils;

import com.dalrodex.gcm.services.IAppProvider;
import com.dalrodex.gcm.services.IPushMsgReporisotry;
import com.dalrodex.utils.gcm.data.Message;
import com.dalrodex.utils.gcm.data.MessageExecution;
import com.dalrodex.utils.gcm.data.MessageExecutionConditions;
import com.dalrodex.utils.gcm.handlers.NotificationLogInfo.Reason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageExecutor {

    /**
     * The value is 3,600,000 ms. Because the constant is a long, hours * MILLISECONDS_IN_HOUR is
     * computed as a long product.
     */
    private static final long MILLISECONDS_IN_HOUR = 1000 * 60 * 60;

    private List<String> mInstalledAppList;
    private IPushMsgReporisotry mStorage;

    public MessageExecutor(IAppProvider appProvider, IPushMsgReporisotry storage) {
        mStorage = storage;
        // This snapshot is taken once, so apps installed or removed later are not seen by this
        // instance.
        mInstalledAppList = appProvider.getInstalledApps();
    }

    private Reason checkApps(List<String> mustBeInstalledApps, List<String> mustNotBeInstalledApps) {
        Reason reason;

        // Required apps are checked before forbidden ones, so APP_MISSING wins over APP_INSTALLED
        // when both apply.
        if (mustBeInstalledApps != null && !mustBeInstalledApps.isEmpty()) {
            if ((reason = checkInstalledApp(mustBeInstalledApps)) != null) {
                return reason;
            }
        }

        if (mustNotBeInstalledApps != null && !mustNotBeInstalledApps.isEmpty()) {
            if ((reason = checkNotInstalledApp(mustNotBeInstalledApps)) != null) {
                return reason;
            }
        }

        return null;
    }

    private Reason checkDelayBetweenNotificationsHours(int delayBetweenNotificationsHours) {

        long lastMessageDisplayed = mStorage.getLastDisplayedMsgDate();
        // A true value means enough time has passed. The comparison is strict: with a delay of 24
        // and the last display at T, a check at T + 86,400,000 ms is still rejected, and one
        // millisecond later it passes.
        boolean messageWasDisplayedBeforeTooSoon = (System.currentTimeMillis() > (lastMessageDisplayed + delayBetweenNotificationsHours * MILLISECONDS_IN_HOUR));

        if (! messageWasDisplayedBeforeTooSoon)
            return Reason.MIN_DELAY_FROM_NOTIFICATION;

        return null; //ALLOWED
    }

    private Reason checkInstalledApp(List<String> list) {
        // Counts every matching pair of required name and installed app, and passes only when the
        // count equals the size of the required list. For example, required [a, b] against
        // installed [a, b, c] gives 2 == 2 and passes, while required [a, d] gives 1 and returns
        // APP_MISSING.
        int i = 0;
        for(String name : list) {
            for (String installedApp: mInstalledAppList) {
                if (TextUtils.equals(name, installedApp))
                    i++;
            }
        }

        if  (i == list.size())
            return null; //allowed
        else
            return Reason.APP_MISSING;
    }

    private Reason checkMessageDestinationExecution(MessageExecution messageExecution) {

        if (messageExecution == null)
            return null; //do nothing

        // The destination is wrapped as a one-item list, so the check passes only if exactly that
        // package name is installed.
        return checkInstalledApp(new ArrayList<String>(Arrays.asList(messageExecution.getDestination())));
    }

    private Reason checkMinimumDelayHours(int minimumDelayHours) {
        long sessionStart = mStorage.getActivationTime();

        // The time must be strictly later than activation time plus the given hours; with 0 hours,
        // any time after activation passes.
        if (System.currentTimeMillis() > (sessionStart + minimumDelayHours * MILLISECONDS_IN_HOUR))
            return null; //allowed

        return Reason.MIN_DELAY_FROM_ACTIVATION;
    }

    private Reason checkNotInstalledApp(List<String> apps) {
        // Returns on the first forbidden app that is found installed; null means none of them is
        // installed.
        for(String name : apps) {
            for (String installedApp: mInstalledAppList) {
                if (TextUtils.equals(name, installedApp))
                    return Reason.APP_INSTALLED;
            }
        }

        return null; //is not installed, continue
    }

    /**
     *
     * @param message
     * @return the reason or null
     */
    public Reason checkMesageExecution(Message message) {

        MessageExecution execution = message.getExecution();
        if (execution == null)
            return null;

        MessageExecutionConditions conditions = execution.getExecutionConditions();
        // Without conditions the message is allowed outright, and even a launch action skips the
        // destination check below.
        if (conditions == null)
            return null;

        //launch actions require the destination app to be installed
        if (MessageExecution.ACTION_LAUNCH.equals(execution.getAction().toLowerCase())) {
            // The match ignores case because the action is lower-cased, and a missing destination
            // app returns APP_MISSING before any condition is checked.
            Reason destReason = checkMessageDestinationExecution(execution);
            if (destReason != null) {
                return destReason;
            }
        }

        Reason reason;

        if ((reason = checkApps(conditions.getInstalled(), conditions.getNotInstalled())) != null)
            return reason;

        // The time checks run after the app checks: the delay since the last displayed
        // notification first, then the delay since activation.
        if ((reason = checkDelayBetweenNotificationsHours(conditions.getDelayBetweenNotificationsHours())) != null)
            return reason;

        if ((reason = checkMinimumDelayHours(conditions.getMinimumDelayHours())) != null)
            return reason;

        return null;
    }
}
