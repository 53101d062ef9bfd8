package com.dalrito.sdk.events;

/**
 * The component that a retried event is handed back to.
 */
public interface Dispatcher {
}
