package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.impl.MissionWallAdapter;

/**
 * Controls a mission wall: it hears the wall's selections and sort requests and gives the icons
 * of its missions.
 */
public interface IMissionWallController extends IController<IMissionWallView>, IMissionWallView.Listener,
		MissionWallAdapter.MissionIconProviderFactory {
}
