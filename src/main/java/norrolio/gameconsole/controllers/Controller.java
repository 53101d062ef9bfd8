package norrolio.gameconsole.controllers;

/**
 * A controller of one of the game dialog's sub-dialogs; the game dialog drives whichever is active
 * through this type.
 */
public interface Controller<TView> extends IController<TView> {
}
