/*
 * Describes one change to a list for observers: what kind of change, where it happened, how many
 * items and which items.
 */
package norrolio.common.mvc;

import java.util.Arrays;
import java.util.Collection;

import norrolio.gameconsole.common.EventArgs;

public class ListChangedEventArgs extends EventArgs
{
	public static enum Action
	{
		Add, Remove, Update, Clear, Refresh
	}

	private int mPosition;
	private Action mAction;
	private int mCount;
	private Collection<?> mAffectedObject;

	/**
	 * Position and count are stored as given; for a Clear event ObservableList passes position -1.
	 */
	public <T> ListChangedEventArgs(Action action, int position, int count, Collection<T> affectedObject)
	{
		mPosition = position;
		mAction = action;
		mCount = count;
		mAffectedObject = affectedObject;
	}

	public <T> ListChangedEventArgs(Action action, int position, T affectedObject)
	{
		// Wraps one item in a one-element list with count 1. A null item gives a list holding
		// null, so getFirstAffected then returns null.
		this(action, position, 1, Arrays.asList(affectedObject));
	}

	public Action getAction()
	{
		return mAction;
	}

	/**
	 * The cast is unchecked; a wrong element type fails only where the caller uses the items.
	 */
	public <T> Collection<T> getAffected()
	{
		return (Collection<T>) mAffectedObject;
	}

	public int getCount()
	{
		return mCount;
	}

	public <T> T getFirstAffected()
	{
		return (T) mAffectedObject.iterator().next();
	}

	public int getPosition()
	{
		return mPosition;
	}
}
