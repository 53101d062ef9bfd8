/*
 * Turns package broadcasts into PackageStateEventArgs and passes them to observers. The observable
 * is static, so observers registered through any instance get events from broadcasts received by
 * any instance.
 */
package norrolio.gameconsole.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.Ln;

import norrolio.common.mvc.BaseObservable;
import norrolio.common.mvc.IObserver;

public class PackageStateReceiverObservable extends BroadcastReceiver implements IPackageStateReceiverObservable
{
	/**
	 * Static, so it is shared by every receiver instance and outlives each one.
	 */
	private static BaseObservable<PackageStateEventArgs> mObservable = new BaseObservable<PackageStateEventArgs>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any action other than ACTION_PACKAGE_REMOVED, such as a replace, is reported as ADDED.
		PackageStateEventArgs.PackageState packageState = PackageStateEventArgs.PackageState.ADDED;
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
		{
			packageState = PackageStateEventArgs.PackageState.REMOVED;
		}
		// For the data URI "package:com.example.game", getSchemeSpecificPart yields
		// "com.example.game".
		PackageStateEventArgs eventArgs = new PackageStateEventArgs(intent.getData().getSchemeSpecificPart(), packageState);
		mObservable.notifyObservers(eventArgs);
		Ln.d("Received intent: %s package: %s",intent.getAction(), eventArgs.getPackageName());
	}

	@Override
	public void registerObserver(IObserver<PackageStateEventArgs> observer) {
		Ln.d("Registered: %s", observer.getClass().toString());
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterObserver(IObserver<PackageStateEventArgs> observer) {
		Ln.d("Unregistered: %s", observer.getClass().toString());
		mObservable.unregisterObserver(observer);
	}
}
