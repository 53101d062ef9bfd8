/*
 * Adds persistent deferral to TriggerReceiver. Events that cannot go out now are stored in
 * EventDatabase under primaryId and later moved into MessageStore, either when their time comes or
 * when the receiver's condition holds. The CM count row for primaryId acts as a state marker: no
 * row (-1), -2 after a failure or fresh arming, or an elapsedRealtime stamp taken when
 * handleTrigger saw the condition hold. Primary alarms flush due events, secondary alarms send
 * relative to that stamp, and the base class handles wakeCondition.
 */
package com.dalrito.sdk.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dalrito.sdk.AlarmScheduler;
import com.dalrito.sdk.ErrorCode;
import com.dalrito.sdk.LongSetting;
import com.dalrito.sdk.MessageStore;
import com.dalrito.sdk.RemoteConfig;
import com.dalrito.sdk.SchedulingException;
import com.dalrito.sdk.storage.Logger;

import java.util.List;

public abstract class ScheduledReceiver extends TriggerReceiver {
    protected abstract boolean checkState(boolean requireNew, Intent intent);

    public ScheduledReceiver(Context context, ReceiverCallback callback, ErrorCode primaryPending, ErrorCode secondaryPending, ErrorCode wakeTrigger, LongSetting intervalSetting) {
        super(context, callback, primaryPending, secondaryPending, wakeTrigger, intervalSetting);
    }

    /**
     * Sends events whose mct is at most the time since the stamp, and stops at the first one the
     * callback refuses. For example, with stamp 10000 and now 25000, msSinceRecord is 15000, so
     * events with mct up to 15000 go out. If the earliest event left has mct 20000, the secondary
     * alarm is set 5000 ms ahead.
     */
    private void sendPendingEvents() throws SchedulingException {
        EventDatabase eventDb = EventDatabase.getInstance(this.context);
        long recordRealtime = eventDb.getCount(this.primaryId);
        // With no stamp (no row, or the -2 marker) there is nothing to measure against.
        if (recordRealtime == -2 || recordRealtime == -1) {
            return;
        }
        MessageStore store = MessageStore.getInstance(this.context);
        long msSinceRecord = SystemClock.elapsedRealtime() - recordRealtime;
        for (PendingEvent event : (List<PendingEvent>) eventDb.getEventsCreatedAfter(this.primaryId, msSinceRecord)) {
            ErrorCode condition = event.getCondition();
            Logger.debug(getLogCode(), 7, condition.getTag());
            if (this.callback.checkCondition(condition, true)) {
                store.insertMessageWait(condition, event.getTime());
                eventDb.deleteEvent(event);
            } else {
                markFailed();
                return;
            }
        }
        long nextTimeFromRecord = eventDb.getFirstCreatedTime(this.primaryId);
        // Nothing is left, so listening stops and the count row and primary alarm are dropped.
        if (nextTimeFromRecord == -1) {
            stopPending();
            AlarmScheduler.cancelSchedule(this.context, this.primaryCondition);
            return;
        }
        AlarmScheduler.scheduleAfter(this.context, this.secondaryCondition, nextTimeFromRecord - msSinceRecord);
    }

    /**
     * Once no events remain after the due ones are flushed, listening stops and the secondary
     * alarm is cancelled.
     */
    private void handleFallback() throws SchedulingException {
        if (!sendTriggered()) {
            stopPending();
            AlarmScheduler.cancelSchedule(this.context, this.secondaryCondition);
        }
    }

    /**
     * Delivers every event whose mt has passed, telling the callback with conditionMet false. It
     * then sets the primary alarm for the earliest remaining mt unless one is already pending, and
     * returns true while events remain.
     */
    private boolean sendTriggered() throws SchedulingException {
        EventDatabase eventDb = EventDatabase.getInstance(this.context);
        MessageStore store = MessageStore.getInstance(this.context);
        for (PendingEvent event : (List<PendingEvent>) eventDb.getEventsTriggeredAfter(this.primaryId, SystemClock.elapsedRealtime())) {
            ErrorCode condition = event.getCondition();
            Logger.debug(getLogCode(), 8, condition.getTag());
            store.insertMessageWait(condition, event.getTime());
            this.callback.checkCondition(condition, false);
            eventDb.deleteEvent(event);
        }
        long triggerTime = eventDb.getFirstTriggerTime(this.primaryId);
        if (triggerTime == -1) {
            return false;
        }
        if (!AlarmScheduler.isPending(this.context, this.primaryCondition)) {
            AlarmScheduler.scheduleAfter(this.context, this.primaryCondition, triggerTime - SystemClock.elapsedRealtime());
        }
        return true;
    }

    /**
     * Sets the -2 marker and drops the secondary alarm, so the next trigger starts over from a
     * fresh stamp.
     */
    private void markFailed() throws SchedulingException {
        EventDatabase.getInstance(this.context).setCount(this.primaryId, -2);
        AlarmScheduler.cancelSchedule(this.context, this.secondaryCondition);
    }

    /**
     * Clears the count row first, then sends events while the callback accepts them. The first
     * refusal returns false and leaves that event and the rest stored. An empty table returns
     * true.
     */
    private boolean sendConditional() throws SchedulingException {
        EventDatabase eventDb = EventDatabase.getInstance(this.context);
        MessageStore store = MessageStore.getInstance(this.context);
        eventDb.clearCount(this.primaryId);
        for (PendingEvent event : (List<PendingEvent>) eventDb.getEvents(this.primaryId)) {
            ErrorCode condition = event.getCondition();
            Logger.debug(getLogCode(), 9, event.getCondition().getTag());
            if (this.callback.checkCondition(condition, true)) {
                store.insertMessageWait(condition, event.getTime());
                eventDb.deleteEvent(event);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores -2 and arms the receiver, so the next trigger takes the fresh-stamp branch of
     * handleTrigger.
     */
    private void retryLater() throws SchedulingException {
        EventDatabase.getInstance(this.context).setCount(this.primaryId, -2);
        arm();
    }

    private void stopPending() throws SchedulingException {
        cancel();
        EventDatabase.getInstance(this.context).clearCount(this.primaryId);
    }

    /**
     * With the -2 marker and the condition holding, it stamps the current elapsed time and sets
     * the secondary alarm, or stops if no events remain. With a stored stamp, a failing check
     * returns to -2.
     */
    @Override
    public void handleTrigger(Intent intent) throws SchedulingException {
        EventDatabase db = EventDatabase.getInstance(this.context);
        long countValue = db.getCount(this.primaryId);
        // No row means nothing is deferred, so the trigger is ignored.
        if (countValue != -1) {
            // True when the row holds a stamp rather than the -2 marker. It is passed to
            // checkState as requireNew.
            boolean alreadyFailed = countValue != -2;
            if (checkState(alreadyFailed, intent)) {
                if (!alreadyFailed) {
                    long nextTimeFromRecord = db.getFirstCreatedTime(this.primaryId);
                    if (nextTimeFromRecord == -1) {
                        AlarmScheduler.cancelSchedule(this.context, this.primaryCondition);
                        stopPending();
                        return;
                    }
                    long elapsed = SystemClock.elapsedRealtime();
                    db.setCount(this.primaryId, elapsed);
                    // The delay passed is the earliest mct itself, measured from the stamp just
                    // stored.
                    AlarmScheduler.scheduleAfter(this.context, this.secondaryCondition, nextTimeFromRecord);
                    return;
                }
                return;
            } else if (alreadyFailed) {
                markFailed();
            }
        }
    }

    /**
     * Delivers at once with time 0 when the condition holds and the callback accepts. Otherwise it
     * stores the event due delay ms from now. For example, now 1000 and delay 500 give mt 1500,
     * and if the earliest stored mt is 2000 the primary alarm moves to 500 ms ahead.
     */
    public void storeEvent(ErrorCode condition, long delay, long createdTime) throws SchedulingException {
        if (!isConditionMet() || !this.callback.checkCondition(condition, true)) {
            EventDatabase eventDb = EventDatabase.getInstance(this.context);
            long eventTime = SystemClock.elapsedRealtime() + delay;
            // Read before the insert, because afterwards the new row would itself count as the
            // earliest.
            long firstEvent = eventDb.getFirstTriggerTime(this.primaryId);
            // mct keeps createdTime only when maxBatchSize is 0, which is the broadcast mode of
            // arm; otherwise it stores 0.
            long createTime = ((Integer) RemoteConfig.getInstance().maxBatchSize.getValue()).intValue() == 0 ? createdTime : 0;
            eventDb.insertEvent(this.primaryId, condition, eventTime, createTime, delay);
            // The first stored event sets the primary alarm and the -2 marker through retryLater.
            if (firstEvent == -1) {
                AlarmScheduler.scheduleAfter(this.context, this.primaryCondition, delay);
                retryLater();
            } else if (eventTime < firstEvent) {
                AlarmScheduler.scheduleAfter(this.context, this.primaryCondition, delay);
            }
        } else {
            MessageStore.getInstance(this.context).insertMessageWait(condition, 0);
        }
    }

    /**
     * Runs only when events are stored and no wake alarm is pending. If sending is refused or the
     * condition fails, the count row is dropped. With sendIfFailed, every mt is first shifted by
     * the time since updateTime (now 9000 and updateTime 6000 add 3000). Due events are then
     * flushed, and the receiver arms again if any remain.
     */
    @Override
    public void applyState(boolean sendIfFailed, long updateTime) throws SchedulingException {
        EventDatabase eventDb = EventDatabase.getInstance(this.context);
        if (eventDb.hasEvents(this.primaryId) && !AlarmScheduler.isPending(this.context, this.wakeCondition)) {
            if (!sendIfFailed) {
                AlarmScheduler.cancelSchedule(this.context, this.primaryCondition);
                AlarmScheduler.cancelSchedule(this.context, this.secondaryCondition);
            }
            boolean sendIfEnabled = isConditionMet();
            // sendConditional runs only when the condition holds; otherwise sent is false.
            boolean sent = !sendIfEnabled ? sendIfEnabled : sendConditional();
            if (!sent) {
                eventDb.clearCount(this.primaryId);
                if (sendIfFailed) {
                    eventDb.addTriggerTime(this.primaryId, SystemClock.elapsedRealtime() - updateTime);
                }
                if (sendTriggered()) {
                    retryLater();
                }
            }
        }
    }

    /**
     * The base class takes wakeCondition. Primary alarms flush due events, and secondary alarms
     * send against the stored stamp.
     */
    @Override
    public boolean handleCondition(ErrorCode condition) throws SchedulingException {
        if (super.handleCondition(condition)) {
            return true;
        }
        if (condition == this.primaryCondition) {
            handleFallback();
            return true;
        } else if (condition != this.secondaryCondition) {
            return false;
        } else {
            sendPendingEvents();
            return true;
        }
    }
}
