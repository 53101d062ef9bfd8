/*
 * Lets IObserver instances subscribe to and unsubscribe from EventArgs-typed events.
 */
package norrolio.common.mvc;

import norrolio.gameconsole.common.EventArgs;

public interface IObservable<T extends EventArgs>
{
	void registerObserver(IObserver<T> observer);

	void unregisterObserver(IObserver<T> observer);
}
