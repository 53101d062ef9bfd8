/*
 * Checks that a retry event's backoff grows and that its state survives a round trip through
 * toString.
 */
package com.dalrito.sdk.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrito.sdk.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryEventTest {

    @Test
    public void backoffDoublesWithJitterAndSurvivesStoring() {
        RetryEvent event = new RetryEvent(ErrorCode.CODE_10001, "payload", 1000);
        event.backoff();
        // From 1000 ms the interval doubles to 2000 and jitter adds under 1000, so it lands in
        // 2000 to 2999.
        assertTrue(event.interval >= 2000 && event.interval < 3000);
        event.backoff();
        // Rebuilding from toString must keep the retry count, now 2 after two backoffs, the
        // interval and the data.
        RetryEvent stored = new RetryEvent(event.toString());
        assertEquals(2, stored.retries);
        assertEquals(event.interval, stored.interval);
        assertEquals("payload", stored.data);
    }
}
