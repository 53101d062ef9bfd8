package norrolio.gameconsole.services;

import norrolio.gameconsole.core.models.Application;

/**
 * Launches an app the way the hosting screen wants (market, install or start).
 */
public interface IAppLaunchProvider {
	/**
	 * How the app is launched is left to the hosting screen.
	 */
	public void launchApp(Application app);
}
