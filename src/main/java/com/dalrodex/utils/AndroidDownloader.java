package com.dalrodex.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpResponseException;

/**
 * This class is responsible for downloads that should be initialized using the
 * utility methods, it will create a thread pool for this particular purpose.
 */
public class AndroidDownloader {

    /**
     * One worker thread, so downloads run strictly one at a time in submission order.
     */
    private static final int POOL_SIZE = 1;
    private static final Executor sDownloadExecutor;

    static {
        sDownloadExecutor = Executors.newFixedThreadPool(POOL_SIZE);
    }

    /**
     * This method will invoke the provided callback once the download completes or fails, upon download failure
     * the return code of the request will be provided, if it fails due to some other reason then 0 is provided.
     *
     * @param downloadUrl   The URL for the content, must not be null.
     * @param timeout       The timeout in ms.
     * @param callback      The call back for the download, not null.
     */
    public static void asyncDownloadFileAsString(final String downloadUrl,
                                                 final int timeout, final AndroidDownloaderCallback callback) {

        if (downloadUrl == null) {
            // Checked on the caller's thread so a bad call fails at once instead of inside the
            // pool.
            throw new IllegalStateException("Download URL must not be null!");
        }

        sDownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {

                if (L.isEnabled()) {
                    L.d("Starting the download of: %s Timeout: %dms", downloadUrl, timeout);
                }

                HttpUtils.HttpDownloadResult<String> result = null;
                // Stays 0 unless the server answered with an HTTP error status, matching the
                // callback's contract.
                int downloadFailureStatus = 0;
                try {
                    result = HttpUtils.downloadDataAsString(downloadUrl, null, HttpUtils.HttpRequestType.GET, null,
                            null, null, null, timeout, false);
                } catch (HttpResponseException e) {
                    downloadFailureStatus = e.getStatusCode();
                } catch (Exception e) {
                    if (L.isEnabled()) {
                        L.e(e, "Download of %s failed", downloadUrl);
                    }
                }

                // Callbacks run on the download thread, not the main thread; callers must hand off
                // UI work themselves.
                if (result == null) {
                    if (L.isEnabled()) {
                        L.e("Download of %s failed, see errors above.", downloadUrl);
                    }
                    callback.downloadFailed(downloadFailureStatus);
                } else {
                    callback.downloadCompleted(result.getResult());
                }
            }
        });

    }
}
