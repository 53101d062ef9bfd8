package com.dalrodex.utils.tools;

import android.text.TextUtils;

import java.lang.reflect.Field;

public final class ReflectionHelper {

	/**
	 * Returns a field from a class recursively using reflection. (Searching in class itself, super classes and interfaces)
	 * 
	 * @param aClass
	 *            the class to search the field in.
	 * @param aFieldName
	 *            the field name to search.
	 * @return a Field object or null if not found.
	 */
	public static final Field getFieldRecursive(final Class<?> aClass, final String aFieldName) {
		// Returns null for a null class or an empty name.
		Field foundField = null;

		if (aClass != null && !TextUtils.isEmpty(aFieldName)) {

			Field[] declaredFields = null;
			Class<?>[] interfaces = null;
			Class<?> curClass = aClass;

			// search the entire class hierarchy of the class
			while (curClass != null) {

				// Covers private fields too, walking from the class up to Object.
				declaredFields = curClass.getDeclaredFields();

				for (Field curField : declaredFields) {

					if (aFieldName.equals(curField.getName())) {

						foundField = curField;
						break;
					}
				}

				if (foundField != null) {
					break;
				}

				curClass = curClass.getSuperclass();
			}

			// didn't find a field, maybe a field will be found in the interfaces
			if (foundField == null) {

				// Only the first interface of the nearest class that declares any is searched,
				// recursively.
				Class<?> searchClass = aClass;

				// look on interfaces
				while (searchClass != null) {

					interfaces = searchClass.getInterfaces();

					if (interfaces.length > 0) {

						foundField = getFieldRecursive(interfaces[0], aFieldName);
						break;
					}

					searchClass = searchClass.getSuperclass();
				}
			}
		}

		return foundField;
	}

	/**
	 * Walks the cause chain of the given Throwable and sets the cause field to null where it still points at the throwable itself
	 * 
	 * @param aThrowable
	 *            the throwable to clean, may be null
	 * @return the given throwable
	 */
	public static final Throwable tryCleanThrowable(final Throwable aThrowable) {

		if (aThrowable != null) {

			Field fieldCause = null;
			Throwable cause = null;

			try {

				// Reads the private cause field directly, because getCause() gives null when cause
				// points at the throwable itself.
				fieldCause = Throwable.class.getDeclaredField("cause");
				fieldCause.setAccessible(true);

				cause = (Throwable) fieldCause.get(aThrowable);

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}

			// A self-referencing cause is cleared; otherwise the walk moves down the chain. The
			// recursion ends on null, which is also what a failed field lookup leaves.
			if (cause == aThrowable) {

				try {

					fieldCause.set(aThrowable, null);

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			} else {
				tryCleanThrowable(cause);
			}
		}

		return aThrowable;
	}
}
