/*
 * Base broadcast receiver that waits for a device condition in one of two modes chosen by
 * RemoteConfig's maxBatchSize. With value 0 it registers itself for the subclass's IntentFilter;
 * otherwise it schedules a one-shot wakeCondition alarm using intervalSetting. It listens to
 * maxBatchSize and re-arms in the new mode when the value changes. Broadcasts go to the callback,
 * and a handled wakeCondition either reaches handleTrigger or arms the receiver again.
 */
package com.dalrito.sdk.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import com.dalrito.sdk.AlarmScheduler;
import com.dalrito.sdk.ChangeListener;
import com.dalrito.sdk.ErrorCode;
import com.dalrito.sdk.LongSetting;
import com.dalrito.sdk.RemoteConfig;
import com.dalrito.sdk.SchedulingException;
import com.dalrito.sdk.storage.Logger;

public abstract class TriggerReceiver extends BroadcastReceiver implements ChangeListener {
    protected final ReceiverCallback callback;
    protected final ErrorCode primaryCondition;
    protected final int primaryId;
    protected final ErrorCode secondaryCondition;
    protected final int secondaryId;
    protected final Context context;
    protected final LongSetting intervalSetting;
    protected final ErrorCode wakeCondition;
    /**
     * Tracks whether this object is registered with the context, which prevents double
     * registration and unregistering when not registered.
     */
    private boolean registered;

    public abstract void applyState(boolean sendIfFailed, long updateTime) throws SchedulingException;

    protected abstract IntentFilter createFilter();

    public abstract void handleTrigger(Intent intent) throws SchedulingException;

    public abstract boolean isConditionMet();

    public abstract int getLogCode();

    public TriggerReceiver(Context context, ReceiverCallback callback, ErrorCode primaryCondition, ErrorCode secondaryCondition, ErrorCode wakeCondition, LongSetting intervalSetting) {
        this.context = context;
        this.callback = callback;
        this.primaryCondition = primaryCondition;
        this.primaryId = this.primaryCondition.getCode();
        this.secondaryCondition = secondaryCondition;
        this.secondaryId = this.secondaryCondition.getCode();
        this.wakeCondition = wakeCondition;
        this.intervalSetting = intervalSetting;
        this.registered = false;
        // Subscribes to maxBatchSize so onChanged can switch modes. The receiver is not armed yet.
        RemoteConfig.getInstance().maxBatchSize.addListener(this);
    }

    /**
     * Maps all three condition codes to this receiver so one dispatch table routes them here. A
     * code already mapped to another receiver is overwritten.
     */
    public void register(SparseArray conditions) {
        conditions.put(this.primaryId, this);
        conditions.put(this.secondaryId, this);
        conditions.put(this.wakeCondition.getCode(), this);
    }

    public boolean handleCondition(ErrorCode condition) throws SchedulingException {
        if (condition != this.wakeCondition) {
            return false;
        }
        // When the condition already holds, handleTrigger gets a null intent; otherwise the
        // receiver waits again.
        if (isConditionMet()) {
            handleTrigger(null);
        } else {
            arm();
        }
        return true;
    }

    @Override
    public void onChanged() throws SchedulingException {
        // Re-arms only when armed in either mode, so an idle receiver stays idle after the setting
        // changes.
        if (this.registered || AlarmScheduler.isPending(this.context, this.wakeCondition)) {
            cancel();
            arm();
        }
    }

    /**
     * Undoes both modes, because maxBatchSize may have changed since arm ran.
     */
    public void cancel() throws SchedulingException {
        if (this.registered) {
            Logger.debug(getLogCode(), 2);
            this.context.unregisterReceiver(this);
            this.registered = false;
        }
        if (AlarmScheduler.isPending(this.context, this.wakeCondition)) {
            AlarmScheduler.cancelSchedule(this.context, this.wakeCondition);
        }
    }

    protected void arm() throws SchedulingException {
        // Does nothing when the receiver is already armed in the current mode.
        if (((Integer) RemoteConfig.getInstance().maxBatchSize.getValue()).intValue() == 0) {
            if (!this.registered) {
                Logger.debug(getLogCode(), 3);
                this.context.registerReceiver(this, createFilter());
                this.registered = true;
            }
        } else if (!AlarmScheduler.isPending(this.context, this.wakeCondition)) {
            AlarmScheduler.scheduleOnce(this.context, this.wakeCondition, ((Long) this.intervalSetting.getValue()).longValue(), 2);
        }
    }

    /**
     * For a receiver registered without a handler, this runs on the main thread.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        Logger.debug(getLogCode(), 1);
        this.callback.onTrigger(this, intent);
    }
}
