package norrolio.common.logger;

import java.io.File;

/**
 * Ships a log file to the log server on the calling thread; returns whether the server took it.
 */
public interface ISyncLogUploader {
	/**
	 * Blocks on network I/O, so it must not be called on the main thread.
	 */
	public boolean upload(File shippableLog);
}
