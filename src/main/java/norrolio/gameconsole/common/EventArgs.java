package norrolio.gameconsole.common;

/**
 * Base of the data that an observable hands its observers.
 */
public class EventArgs {
}
