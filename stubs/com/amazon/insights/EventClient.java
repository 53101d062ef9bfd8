/*
 * Stand-in for Amazon Insights' com.amazon.insights.EventClient, with no network: createEvent makes
 * an event of the given type, and recordEvent keeps it, in order, in recordedEvents, where the
 * game's side can read it.
 */
package com.amazon.insights;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventClient {
    /**
     * The type of every event recorded by any EventClient, in order.
     */
    public static final List<String> recordedEvents = Collections.synchronizedList(new ArrayList<String>());

    EventClient() {
    }

    public Event createEvent(String eventType) {
        return new Event(eventType);
    }

    public void recordEvent(Event event) {
        recordedEvents.add(event.mEventType);
    }
}
