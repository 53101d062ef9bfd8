/*
 * Starts the local HTTP server and calls AndroidDownloader.asyncDownloadFileAsString. A latch of
 * one lets the test wait for whichever callback fires, completion or failure. The test then checks
 * the body or the status code that was passed to downloadFailed.
 */
package com.dalrodex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidDownloaderTest {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private String mResult;
    /**
     * -1 marks that downloadFailed was never called, and the success test asserts that it stays
     * -1.
     */
    private int mFailure = -1;

    private final AndroidDownloaderCallback mCallback = new AndroidDownloaderCallback() {
        @Override
        public void downloadCompleted(String result) {
            mResult = result;
            mDone.countDown();
        }

        @Override
        public void downloadFailed(int retCode) {
            mFailure = retCode;
            mDone.countDown();
        }
    };

    @After
    public void tearDown() {
        // Paths set to fail with failPath are cleared after each test, so the next test gets the
        // normal answer.
        StandInServer.clearFailures();
    }

    @Test
    public void downloadsTheFileFromTheServer() throws Exception {
        StandInServer.start();
        AndroidDownloader.asyncDownloadFileAsString("http://127.0.0.1:18089/ads/config", 5000, mCallback);

        // The wait is bounded at ten seconds, so a callback that never fires fails the test
        // instead of hanging it.
        assertTrue(mDone.await(10, TimeUnit.SECONDS));
        assertTrue(mResult, mResult.contains("\"Providers\""));
        assertEquals(-1, mFailure);
    }

    @Test
    public void reportsTheStatusWhenTheServerRefuses() throws Exception {
        StandInServer.start();
        StandInServer.failPath("/ads/", 503);
        AndroidDownloader.asyncDownloadFileAsString("http://127.0.0.1:18089/ads/config", 5000, mCallback);

        assertTrue(mDone.await(10, TimeUnit.SECONDS));
        assertEquals(503, mFailure);
    }
}
