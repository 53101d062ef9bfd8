package com.dalrito.sdk.scheduling;

import com.dalrito.sdk.ErrorCode;

/**
 * A row of table PM: an event waiting for its condition.
 */
public class PendingEvent {
    private final int id;
    private final int condition;
    private final long time;

    /**
     * @param id the row id
     * @param condition the code of the message to send when released (mc)
     * @param time the elapsed-realtime deadline after which it is sent anyway (mt)
     * @param createdTime when it was queued (mct)
     * @param delay the wait it was queued with (mtd)
     */
    public PendingEvent(int id, int condition, long time, long createdTime, long delay) {
        // createdTime and delay are not kept.
        this.id = id;
        this.condition = condition;
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public ErrorCode getCondition() {
        // Null for a code that has no ErrorCode.
        return ErrorCode.fromCode(condition);
    }

    public long getTime() {
        return time;
    }
}
