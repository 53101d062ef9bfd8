/*
 * Exercises the tracker's event database and alarm scheduler on the Robolectric app; events are
 * grouped by their first argument and alarms are keyed by an error code.
 */
package com.dalrito.sdk.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrito.sdk.AlarmScheduler;
import com.dalrito.sdk.ErrorCode;
import com.mirenix.dyl.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tracker's scheduling rules: pending alarms and the pending-event queries. */
@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {

    @Test
    public void pendingEventsAreFoundByTheirTimes() {
        EventDatabase db = EventDatabase.getInstance(Host.app());
        db.insertEvent(1, ErrorCode.CODE_10001, 100, 10, 0);
        db.insertEvent(1, ErrorCode.CODE_10001, 300, 30, 0);
        db.insertEvent(2, ErrorCode.CODE_10001, 50, 5, 0);

        // Of group 1's two events only the one at 300 triggers after 200, while both count as
        // created after 30.
        assertEquals(1, db.getEventsTriggeredAfter(1, 200).size());
        assertEquals(2, db.getEventsCreatedAfter(1, 30).size());
        assertEquals(100, db.getFirstTriggerTime(1));
        // The first trigger time is the group's smallest, 100; adding 60 to group 1 moves it to
        // 160 and leaves group 2 at 50.
        db.addTriggerTime(1, 60);
        assertEquals(160, db.getFirstTriggerTime(1));
        assertEquals(50, db.getFirstTriggerTime(2));
        db.deleteEvent((PendingEvent) db.getEvents(2).get(0));
        assertFalse(db.hasEvents(2));
        // Once its only event is deleted, group 2 reports no events and -1 as its first trigger
        // time.
        assertEquals(-1, db.getFirstTriggerTime(2));
    }

    @Test
    public void aScheduledReportIsPendingUntilCancelled() throws Exception {
        // Both resetAttempts and cancelSchedule are checked to clear the pending mark, each after
        // a fresh 60000 ms schedule.
        assertFalse(AlarmScheduler.isPending(Host.app(), ErrorCode.CODE_10001));
        AlarmScheduler.scheduleAfter(Host.app(), ErrorCode.CODE_10001, 60000);
        assertTrue(AlarmScheduler.isPending(Host.app(), ErrorCode.CODE_10001));
        AlarmScheduler.resetAttempts(Host.app(), ErrorCode.CODE_10001);
        assertFalse("a one-shot schedule's markers are reset", AlarmScheduler.isPending(Host.app(), ErrorCode.CODE_10001));
        AlarmScheduler.scheduleAfter(Host.app(), ErrorCode.CODE_10001, 60000);
        AlarmScheduler.cancelSchedule(Host.app(), ErrorCode.CODE_10001);
        assertFalse(AlarmScheduler.isPending(Host.app(), ErrorCode.CODE_10001));
    }
}
