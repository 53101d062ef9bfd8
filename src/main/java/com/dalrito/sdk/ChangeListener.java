/*
 * Callback run by a Setting after a changed value is committed.
 */
package com.dalrito.sdk;

public interface ChangeListener {
    void onChanged() throws SchedulingException;
}
