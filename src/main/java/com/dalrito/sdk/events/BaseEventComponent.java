/*
 * Base for components that their own ErrorCode wakes on a schedule governed by a LongSetting.
 * Subclasses handle the wake in dispatch and set their alarm in schedule.
 */
package com.dalrito.sdk.events;

import android.content.Context;
import android.os.Bundle;

import com.dalrito.sdk.AlarmScheduler;
import com.dalrito.sdk.ErrorCode;
import com.dalrito.sdk.LongSetting;
import com.dalrito.sdk.SchedulingException;
import com.dalrito.sdk.SdkApi;

/**
 * A part of the SDK woken by its own ErrorCode on a schedule that a setting governs.
 */
public abstract class BaseEventComponent
{
    protected final Context context;
    protected final ErrorCode type;
    protected final LongSetting setting;

    public BaseEventComponent(Context context, ErrorCode type, LongSetting setting)
    {
        this.context = context;
        this.type = type;
        this.setting = setting;
    }

    public abstract void dispatch(SdkApi api, Bundle data) throws SchedulingException;

    protected abstract void schedule() throws SchedulingException;

    public void reschedule() throws SchedulingException
    {
        // The type's existing alarm is cancelled first, so schedule always starts from a cleared
        // alarm for this ErrorCode.
        AlarmScheduler.cancelSchedule(context, type);
        schedule();
    }
}
