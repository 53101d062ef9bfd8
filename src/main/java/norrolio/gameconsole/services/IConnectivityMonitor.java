package norrolio.gameconsole.services;

/**
 * Tells the state of the device's network connection.
 */
public interface IConnectivityMonitor {
	public boolean isConnected();

	/**
	 * Connected over the mobile network.
	 */
	public boolean isMobileInternetConnected();

	public boolean isRoaming();

	public boolean isWiFiConnected();
}
