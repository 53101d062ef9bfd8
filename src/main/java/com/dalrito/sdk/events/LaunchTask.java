package com.dalrito.sdk.events;

import android.content.Context;

import com.dalrito.sdk.AlarmScheduler;
import com.dalrito.sdk.ErrorCode;
import com.dalrito.sdk.SchedulingException;

/**
 * Once per process, when the service first starts, asks it to send the events kept from before.
 */
public class LaunchTask
{
    private static boolean sent = false;

    public static synchronized void sendOnce(Context context) throws SchedulingException
    {
        if (!sent)
        {
            AlarmScheduler.sendToService(context, ErrorCode.CODE_10001, null);
            // The flag is set only after the send returns, so a throw lets a later call try again.
            sent = true;
        }
    }
}
