package com.dalrodex.utils.tools;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.dalrodex.utils.L;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Class holding serialization\deserialization tools
 */
public final class MetadataAdapterTool {

	public static final String BUNDLE_CONVERTING_CLASS_NAME = "BundleConverting_className";

	public static final String[] EMPTY_STRING_ARRAY = {};

	/**
	 * One shared Gson instance is used by all the static helpers.
	 */
	private static MetadataAdapterTool INSTANCE = new MetadataAdapterTool();

	private Gson mGson;

	private MetadataAdapterTool() {
		mGson = new Gson();
	}

	/**
	 * The bundle holds two entries: the class name under BUNDLE_CONVERTING_CLASS_NAME, and the
	 * JSON under that class name.
	 */
	public static Bundle bundleFromObject(final Object bObject) {

		final Bundle bundle = new Bundle(2);
		bundle.putString(BUNDLE_CONVERTING_CLASS_NAME, bObject.getClass().getName());
		try {
			bundle.putString(bObject.getClass().getName(), INSTANCE.mGson.toJson(bObject));
		} catch (final StackOverflowError e) {
			L.e("StackOverflowError %s", bObject.getClass().getName());
		}

		return bundle;
	}

	/**
	 * Count the occurrences the specified character.
	 * 
	 * @param str
	 *            The string to check, must not be null
	 * @param ch
	 *            The character to count
	 * @return The number of occurrences, 0 if the string is empty
	 */
	public static final int countOccurrencesOf(CharSequence str, char ch) {
		int count = 0;

		// Throws on a null str; an empty one gives 0.
		for (int i = 0; i < str.length(); i++)
			if (str.charAt(i) == ch)
				count++;
		return count;
	}

	/**
	 * Create an empty object with no specific defaults.
	 * 
	 * @param aClass
	 *            the class to instantiate.
	 * @return new instance.
	 */
	public static final <T> T createEmtyObject(final Class<T> aClass) {
		// Needs a public no-argument constructor; every reflection failure is rethrown as
		// JsonParseException.
		T emptyObject;

		try {
			final Constructor<T> constructor = aClass.getConstructor();

			emptyObject = constructor.newInstance();

		} catch (final java.lang.InstantiationException e) {
			throw new JsonParseException(e);
		} catch (final IllegalAccessException e) {
			throw new JsonParseException(e);
		} catch (final IllegalArgumentException e) {
			throw new JsonParseException(e);
		} catch (final InvocationTargetException e) {
			throw new JsonParseException(e);
		} catch (final NoSuchMethodException e) {
			throw new JsonParseException(e);
		}

		return emptyObject;
	}

	/**
	 * Returns the drawable resources id from it's name.<br>
	 * <p>
	 * Note: this method is should not be used on performance critical sections<br>
	 * Note: returns 0 if the resource can not be found
	 * </p>
	 * 
	 * @param aContext
	 *            the context
	 * @param aResourceName
	 *            the drawable resource name
	 */
	public static int getDrawableResource(final Context aContext, final String aResourceName) {
		// Looks the name up at run time, so it is slow, and it returns 0 when the resource is
		// missing.
		return aContext.getResources().getIdentifier(aResourceName, "drawable", aContext.getPackageName());
	}

	/**
	 * Creates a new Set from the given map. Changes made in each set are reflected on each other. Similarly changes in the map are reflected on the set.
	 * 
	 * E Element of the calling set
	 * 
	 * @param map
	 *            The map to create set from. It should be empty and the set and map will depend on each other.
	 * 
	 * @return A Set which will be of the type of the calling element E
	 */
	public static <E> Set<E> newSetFromMap(Map<E, Boolean> map) {
		// Only an empty map is accepted, because the set and map share state from the start.
		if (map.isEmpty()) {
			return new MetadataAdapterTool.SetFromMap<E>(map);
		} else {
			throw new IllegalArgumentException("map not empty");
		}
	}

	/**
	 * Returns null if the bundle is null, the class name is missing or unknown, or the JSON is
	 * malformed; the cast is unchecked.
	 */
	public static <T> T objectFromBundle(final Bundle bBundle) {
		T data = null;
		try {
			final String clazz = bBundle.getString(BUNDLE_CONVERTING_CLASS_NAME);
			// The JSON is looked up using the stored class name as its key, which mirrors
			// bundleFromObject.
			data = (T) INSTANCE.mGson.fromJson(bBundle.getString(clazz), Class.forName(clazz));
		} catch (final NullPointerException e) {
			// return null as data is initialised by null
		} catch (final JsonSyntaxException e) {
			// return null as data is initialised by null
		} catch (final ClassNotFoundException e) {
			// return null as data is initialised by null
		}
		return data;
	}

	/**
	 * Returns an object instance from a JSON
	 * 
	 * @param aJsonObject
	 *            the JSON object to extract
	 * @param aObjectClazz
	 *            the object class
	 * @return an object instance from his JSON representation or NULL if no JSON object is found
	 */
	public static final <T> T objectFromJson(final JSONObject aJsonObject, final Class<T> aObjectClazz) {

		// A null JSON object gives null; malformed content still throws from Gson.
		return aJsonObject == null ? null : INSTANCE.mGson.fromJson(aJsonObject.toString(), aObjectClazz);
	}

	public static String toJson(final Object bObject) {
		String graphResponseJson = null;
		try {
			// Any Gson failure becomes a null result instead of an exception.
			graphResponseJson = INSTANCE.mGson.toJson(bObject);
		} catch (Exception e) {
			graphResponseJson = null;
		}
		return graphResponseJson;
	}

	public static <T> T toObject(final String notification, Class<T> tClass) {
		T data;
		try {
			// Bad input is logged and turned into null; callers must check the result for null.
			data = INSTANCE.mGson.fromJson(notification, tClass);
		} catch (final Exception e) {
			L.e("Wrong notification data has been received: %s", notification);
			data = null;
		}
		return data;
	}

	/**
	 * Set view whose membership is the key set of the map; every value stored is Boolean.TRUE.
	 */
	private static class SetFromMap<E> extends AbstractSet<E> implements Serializable {

		private static final long serialVersionUID = 2454657854757543876L;
		private final Map<E, Boolean> map;
		/**
		 * Transient, so readObject must rebuild it after deserialization.
		 */
		private transient Set<E> backingSet;

		SetFromMap(Map<E, Boolean> map) {
			this.map = map;
			this.backingSet = map.keySet();
		}

		private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
			ois.defaultReadObject();
			// Restores the key-set view from the map once it has been read back.
			backingSet = map.keySet();
		}

		@Override
		public boolean add(E e) {
			// Returns true only if the element was not present before.
			return map.put(e, Boolean.TRUE) == null;
		}

		@Override
		public void clear() {
			map.clear();
		}

		@Override
		public boolean contains(Object o) {
			return backingSet.contains(o);
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			return backingSet.containsAll(c);
		}

		@Override
		public boolean equals(Object o) {
			return backingSet.equals(o);
		}

		@Override
		public int hashCode() {
			return backingSet.hashCode();
		}

		@Override
		public boolean isEmpty() {
			return map.isEmpty();
		}

		@Override
		public Iterator<E> iterator() {
			return backingSet.iterator();
		}

		@Override
		public boolean remove(Object o) {
			return map.remove(o) != null;
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			return backingSet.retainAll(c);
		}

		@Override
		public int size() {
			return map.size();
		}

		@Override
		public Object[] toArray() {
			return backingSet.toArray();
		}

		@Override
		public <T> T[] toArray(T[] a) {
			return backingSet.toArray(a);
		}

		@Override
		public String toString() {
			return backingSet.toString();
		}
	}
}
