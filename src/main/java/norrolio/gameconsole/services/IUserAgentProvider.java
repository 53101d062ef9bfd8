package norrolio.gameconsole.services;

/**
 * Gives the user agent the console's HTTP requests carry.
 */
public interface IUserAgentProvider {
	/**
	 * The string sent as the User-Agent of the console's HTTP requests.
	 */
	public String getUserAgent();
}
