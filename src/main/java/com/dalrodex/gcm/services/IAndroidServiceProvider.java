package com.dalrodex.gcm.services;

import com.dalrodex.utils.gcm.data.Message;

/**
 * The services of this class perform the actual Android calls for push messages.
 */
public interface IAndroidServiceProvider {

    /**
     * Starts the launch activity of the given package, if one exists.
     */
    public void openApp(String packageName);

    public void openMarket(Message message);

    public void openURL(String url);

    public void sendNotification(Message msg);
}
