/*
 * Base for controllers that opens named views through a navigation manager and publishes EventArgs
 * to registered observers by handing registration and notification to a BaseObservable.
 */
package norrolio.common.mvc;

import norrolio.gameconsole.common.EventArgs;

public class BaseController implements IObservable<EventArgs>
{
	private INavigationManager mNavMgr = null;
	private BaseObservable<EventArgs> mObservable = new BaseObservable<EventArgs>();

	public BaseController(INavigationManager NavMgr)
	{
		mNavMgr = NavMgr;
		// Replaces the initializer's observable with one whose source is this controller, so
		// observers get the controller, not the helper, as the sender in onChanged.
		mObservable = new BaseObservable<EventArgs>(this);
	}

	public void displayAwardDialog()
	{
		mNavMgr.showView(0, "AwardDialog");
	}

	public void displayPersonalBarDialog()
	{
		mNavMgr.showView(0, "PersonalBar");
	}

	protected INavigationManager getNavigation()
	{
		return mNavMgr;
	}

	protected void notifyObservers(EventArgs eventArgs)
	{
		mObservable.notifyObservers(eventArgs);
	}

	@Override
	public void registerObserver(IObserver<EventArgs> observer)
	{
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterObserver(IObserver<EventArgs> observer)
	{
		mObservable.unregisterObserver(observer);
	}
}
