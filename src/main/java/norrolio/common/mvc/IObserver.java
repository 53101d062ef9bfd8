/*
 * Receives change callbacks carrying the sending observable and an EventArgs payload.
 */
package norrolio.common.mvc;

import norrolio.gameconsole.common.EventArgs;

public interface IObserver<T extends EventArgs>
{
	void onChanged(IObservable<T> sender, T args);
}
