/*
 * Callback that reads one typed value from a cursor column index.
 */
package com.dalrodex.utils;

import android.database.Cursor;

public interface CursorGetStrategy<T>
{
	public T get(Cursor cursor, int index);

}
