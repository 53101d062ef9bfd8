/*
 * Abstract base for handlers that run on a repeating alarm whose period is read from a long
 * setting. When listening, a change to the setting triggers reschedule. Each dispatch passes
 * straight to the subclass's handle.
 */
package com.dalrito.sdk.events;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import com.dalrito.sdk.AlarmScheduler;
import com.dalrito.sdk.ChangeListener;
import com.dalrito.sdk.ErrorCode;
import com.dalrito.sdk.LongSetting;
import com.dalrito.sdk.SchedulingException;
import com.dalrito.sdk.SdkApi;

public abstract class TimedEventHandler extends BaseEventComponent implements ChangeListener
{
    private boolean immediate;
    private int priority;
    
    public TimedEventHandler(Context context, ErrorCode errorCode, LongSetting setting, boolean immediate, boolean listen, boolean critical)
    {
        super(context, errorCode, setting);
        if(listen)
        {
            setting.addListener(this);
        }
        this.immediate = immediate;
        // Critical handlers use the wakeup alarm type, so they can fire while the device sleeps.
        priority = critical ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
    }
    
    @Override
    public void dispatch(SdkApi api, Bundle data) throws SchedulingException
    {
        this.handle(api, data);
    }

    @Override
    public void onChanged() throws SchedulingException
    {
        this.reschedule();
    }
    
    public abstract void handle(SdkApi api, Bundle data) throws SchedulingException;
    
    @Override
    protected void schedule() throws SchedulingException
    {
        long time = (Long)setting.getValue();
        // With immediate set, the first alarm fires at once; otherwise it waits one period. For
        // example, 60000 fires at 60000 and then every 60000.
        long delay = immediate ? 0 : time;
        AlarmScheduler.scheduleRepeating(this.context, this.type, delay, time, this.priority);
    }
}
