/*
 * Keeps an ordered list of observers and passes each one a fixed source plus the event argument.
 * The source is this object by default, or an owner passed in so a wrapper can forward its
 * registrations here.
 */
package norrolio.common.mvc;

import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.common.EventArgs;

public class BaseObservable<T extends EventArgs> implements IObservable<T>
{
	private IObservable<T> m_observable = null;
	private List<IObserver<T>> mObservable = new ArrayList<IObserver<T>>();

	public BaseObservable()
	{
		super();

		m_observable = this;
	}

	public BaseObservable(IObservable<T> observable)
	{
		super();

		m_observable = observable;
	}

	public void notifyObservers(T arg)
	{
		for (int i = 0; i < mObservable.size(); i++)
		{
			mObservable.get(i).onChanged(m_observable, arg);
		}
	}

	@Override
	public void registerObserver(IObserver<T> observer)
	{
		// Duplicates, by equals, are ignored, so a registered observer is called once per event.
		if (!mObservable.contains(observer))
		{
			mObservable.add(observer);
		}
	}

	@Override
	public void unregisterObserver(IObserver<T> observer)
	{
		mObservable.remove(observer);
	}
}
