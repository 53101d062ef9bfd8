/*
 * Hooks for trigger receivers: checkCondition accepts or refuses delivery, and onTrigger receives
 * broadcast intents.
 */
package com.dalrito.sdk.scheduling;

import android.content.Intent;

import com.dalrito.sdk.ErrorCode;
import com.dalrito.sdk.SchedulingException;

public interface ReceiverCallback {
    boolean checkCondition(ErrorCode errorCode, boolean conditionMet) throws SchedulingException;

    void onTrigger(TriggerReceiver triggerReceiver, Intent intent);
}
