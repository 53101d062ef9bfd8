/*
 * List wrapper over an ArrayList that sends ListChangedEventArgs to observers for single-item add,
 * remove, set and clear. Reads and bulk calls go straight to the backing list. Observers get
 * either this list or the owner passed to the constructor as the source.
 */
package norrolio.common.mvc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ObservableList<T> extends BaseObservable<ListChangedEventArgs> implements List<T>
{

	List<T> mList = new ArrayList<T>();

	public ObservableList()
	{
		super();
	}

	public ObservableList(IObservable<ListChangedEventArgs> obj)
	{
		super(obj);
	}

	private void onAdd(int position, T added)
	{
		notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Add, position, added));
	}

	private void onAddRange(int index, Collection<? extends T> collection)
	{
	}

	private void onClear()
	{
		notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Clear, -1, null));
	}

	private void onRemove(int position, T removed)
	{
		notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Remove, position, removed));
	}

	private void onRemoveRange(Collection<T> rangeRemoved)
	{
	}

	private void onSet(int position, T set)
	{
		notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Update, position, set));
	}

	// retain == true keeps only the items in the collection; false removes them
	private boolean removeOrRetainRange(Collection<?> collection, boolean retain)
	{
		Collection<T> removed = new ArrayList<T>();
		// Loops over a copy so removing from mList cannot break the iteration; each duplicate
		// appears in the copy, so every equal occurrence is visited and removed.
		for (T item : new ArrayList<T>(mList))
		{
			// The XOR picks the items to drop: with retain false the items in the collection go,
			// with retain true the ones outside it go. For [a, b, c] and {b}, removeAll drops b
			// and retainAll drops a and c.
			if (collection.contains(item) ^ retain)
			{
				if (mList.remove(item))
				{
					removed.add(item);
				}
			}
		}

		onRemoveRange(removed);

		// True when at least one element was removed, as the List contract requires.
		return removed.size() > 0;
	}

	@Override
	public void add(int location, T object)
	{
		mList.add(location, object);
		onAdd(location, object);
	}

	@Override
	public boolean add(T object)
	{
		boolean result = mList.add(object);

		if (result)
		{
			// The new element sits at the end, so with three items before the call the event
			// reports position 3.
			onAdd(mList.size() - 1, object);
		}

		return result;
	}

	@Override
	public boolean addAll(int location, Collection<? extends T> collection)
	{
		boolean result = mList.addAll(location, collection);

		if (result)
		{
			onAddRange(location, collection);
		}

		return result;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection)
	{
		int index = mList.size();
		boolean result = mList.addAll(collection);

		if (result)
		{
			onAddRange(index, collection);
		}

		return result;
	}

	@Override
	public void clear()
	{
		mList.clear();
		onClear();
	}

	@Override
	public Object clone()
	{
		// The copy is built with the default constructor, so it is its own source and starts with
		// no observers; only the elements are copied.
		ObservableList<T> result = new ObservableList<T>();
		for (T item : mList)
		{
			result.add(item);
		}

		return result;
	}

	@Override
	public boolean contains(Object object)
	{
		return mList.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection)
	{
		return mList.containsAll(collection);
	}

	@Override
	public T get(int location)
	{
		return mList.get(location);
	}

	/**
	 * Gives subclasses the backing list; changes made through it send no events.
	 */
	protected List<T> getList()
	{
		return mList;
	}

	@Override
	public int indexOf(Object object)
	{
		return mList.indexOf(object);
	}

	@Override
	public boolean isEmpty()
	{
		return mList.isEmpty();
	}

	@Override
	public Iterator<T> iterator()
	{
		// Returns the backing list's iterator, so removals through it reach mList without any
		// event. listIterator and subList behave the same way.
		return mList.iterator();
	}

	@Override
	public int lastIndexOf(Object object)
	{
		return mList.lastIndexOf(object);
	}

	@Override
	public ListIterator<T> listIterator()
	{
		return mList.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int location)
	{
		return mList.listIterator(location);
	}

	@Override
	public T remove(int location)
	{
		T removed = mList.remove(location);
		onRemove(location, removed);

		return removed;
	}

	@Override
	public boolean remove(Object object)
	{
		// The index is read before removing because it is gone afterwards; both calls act on the
		// first element equal to the argument.
		int location = mList.indexOf(object);
		boolean found = mList.remove(object);

		if (found)
		{
			onRemove(location, (T) object);
		}

		return found;
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		return removeOrRetainRange(collection, false);
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		return removeOrRetainRange(collection, true);
	}

	@Override
	public T set(int location, T object)
	{
		// Returns the element that was replaced, while the Update event carries the new one.
		T set = mList.set(location, object);
		onSet(location, object);

		return set;
	}

	@Override
	public int size()
	{
		return mList.size();
	}

	@Override
	public List<T> subList(int start, int end)
	{
		return mList.subList(start, end);
	}

	@Override
	public Object[] toArray()
	{
		return mList.toArray();
	}

	@Override
	public <K> K[] toArray(K[] array)
	{
		return mList.toArray(array);
	}
}
