package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.IGamePageView;

/**
 * Controls the page of one game and hears its buttons.
 */
public interface IGamePageController extends IController<IGamePageView>, IGamePageView.Listener {
}
