package norrolio.gameconsole.common;

import norrolio.common.mvc.IObserver;

/**
 * Tells its observers when a package is installed or removed.
 */
public interface IPackageStateReceiverObservable {
	/**
	 * Works like IObservable<PackageStateEventArgs>, though it is not declared as one.
	 */
	public void registerObserver(IObserver<PackageStateEventArgs> observer);

	public void unregisterObserver(IObserver<PackageStateEventArgs> observer);
}
