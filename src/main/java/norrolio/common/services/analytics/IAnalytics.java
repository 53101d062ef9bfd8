/*
 * Contract for sending analytics JSON and priority-tagged log messages, optionally to a server.
 */
package norrolio.common.services.analytics;

public interface IAnalytics {
	public void logAnalytics(String json);
	public void log(int priority, String tag, String msg, boolean sendToServer);
}
