/*
 * Implements IAnalytics by passing each call, with its arguments unchanged, to the logger that the
 * RemoteLogger factory returns.
 */
package norrolio.common.services.analytics;

import com.norrolio.logger.PlatformRemoteLogger;
import com.norrolio.logger.RemoteLogger;

public class RemoteLoggerAnalytics implements IAnalytics {
	@Override
	public void log(int priority, String tag, String msg, boolean sendToServer) {
		// The logger is fetched from the factory on every call instead of being kept in a field,
		// so this class holds no state.
		PlatformRemoteLogger remoteLogger = RemoteLogger.getFactory().getRemoteLogger();
		remoteLogger.log(priority, tag, msg, sendToServer);
	}

	@Override
	public void logAnalytics(String json) {
		PlatformRemoteLogger remoteLogger = RemoteLogger.getFactory().getRemoteLogger();
		remoteLogger.logAnalytics(json);
	}

}
