package com.dalrodex.utils;

/**
 * Receives the outcome of AndroidDownloader.asyncDownloadFileAsString; exactly one method is
 * called per download, on a background thread.
 */
public interface AndroidDownloaderCallback {

    /**
     * This callback will be invoked upon download completion
     */
    void downloadCompleted(String result);

    /**
     * This callback will be invoked if a download failure occurs.
     * The download failure will either provide the return code or zero
     * if its not related to the request.
     */
	void downloadFailed(int retCode);

}
