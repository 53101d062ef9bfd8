/*
 * Static helpers that map a list through a Selector, filter a list or set through a Predicate into
 * a new collection, and compare two collections. Both public filters fill their result through one
 * private loop, so a list result keeps order and duplicates while a set result drops duplicates.
 */
package com.dalrodex.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {

	
	public static <T, E> List<E> select(List<T> collection,
			Selector<T, E> selector) {
		List<E> selected = new ArrayList<E>();
		for (T item : collection) {
			selected.add(selector.select(item));
		}
		return selected;
	}

	public static <T> List<T> where(List<T> collection, Predicate<T> predicate) {
		List<T> filtered = new ArrayList<T>();
		where(collection, filtered, predicate);
		return filtered;
	}

	public static <T> Set<T> where(Set<T> collection, Predicate<T> predicate) {
		Set<T> filtered = new HashSet<T>();
		where(collection, filtered, predicate);
		return filtered;
	}

	private static <T> void where(Collection<T> collection,
			Collection<T> filtered, Predicate<T> predicate) {
		for (T item : collection) {
			if (predicate.accept(item)) {
				filtered.add(item);
			}
		}
	}

	public static <T> boolean collectionsEqual(Collection<T> collection1, Collection<T> collection2) {
		if (collection1 == null && collection2 == null) {
			return true;
		} else if (collection1 == null || collection2 == null) {
			return false;
		}
		// Order matters because toArray follows iteration order, so lists [1, 2] and [2, 1]
		// compare unequal.
		return Arrays.deepEquals(collection1.toArray(), collection2.toArray());
	}
	
	public static interface Predicate<T> {

		public boolean accept(T item);

	}

	public static interface Selector<T, E> {

		public E select(T item);

	}
}
