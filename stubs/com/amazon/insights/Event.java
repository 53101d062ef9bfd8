/*
 * Stand-in for Amazon Insights' com.amazon.insights.Event: an event of one type, made by
 * EventClient.createEvent.
 */
package com.amazon.insights;

public class Event {
    final String mEventType;

    Event(String eventType) {
        mEventType = eventType;
    }
}
