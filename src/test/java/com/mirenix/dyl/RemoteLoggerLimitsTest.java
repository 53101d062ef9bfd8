/*
 * Checks the remote logger's size limits on its active log file. A 3000-character entry is cut to
 * 2048 characters. The test then logs 2000-character lines until the deferred-dump alarm appears,
 * which must happen once the log passes 51200 bytes and before it passes that by 5000. Finally,
 * lines are added until the file passes 524288 bytes, after which a further line is not written.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrolio.logger.PlatformRemoteLogger;
import com.norrolio.logger.RemoteLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norrolio.common.logger.LoggingService;
import norrolio.common.logger.OnLogAlarmReceiver;

/**
 * The remote logger's size limits (config: entries 2048, dump past 51200, file 524288 bytes): a long entry is
 * chopped, a log past the dump threshold asks for a dump, a full log takes no more lines.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerLimitsTest {

    private static String repeat(char c, int count) {
        // new char[count] holds count '\0' characters, so replacing them gives count copies of c.
        return new String(new char[count]).replace('\0', c);
    }

    @Test
    public void entriesAreChoppedAndAFullLogTakesNoMore() {
        // Waits for the start-up upload to finish, so the lines below go into a log the upload no
        // longer works on.
        Host.await(() -> Requests.has("POST", "/logger/upload") && Host.idle(LoggingService.class));
        RemoteLogger.log(PlatformRemoteLogger.LOG_LEVEL_INFO, "Game", "long " + repeat('x', 3000));
        // "long " is 5 characters, so 2043 x's bring the kept text to 2048 before the " (chopped)"
        // mark.
        assertTrue(Requests.remoteLog().contains("{\"MS\":\"long " + repeat('x', 2043) + " (chopped)\","));

        // Each pass also checks that the log has not gone more than 5000 past the 51200 threshold
        // without an alarm.
        while (Host.alarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP) == null) {
            assertTrue(Requests.remoteLog().length() < 51200 + 5000);
            RemoteLogger.log(PlatformRemoteLogger.LOG_LEVEL_INFO, "Game", repeat('y', 2000));
        }
        assertTrue(Requests.remoteLog().length() > 51200);

        // Lines are added until the file is past the 524288-byte limit.
        while (Requests.remoteLog().length() <= 524288) {
            RemoteLogger.log(PlatformRemoteLogger.LOG_LEVEL_INFO, "Game", repeat('y', 2000));
        }
        RemoteLogger.log(PlatformRemoteLogger.LOG_LEVEL_INFO, "Game", "past the limit");
        assertFalse(Requests.remoteLog().contains("past the limit"));
    }
}
