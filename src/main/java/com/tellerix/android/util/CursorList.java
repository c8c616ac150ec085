/*
 * Exposes the rows of a database Cursor as a List, turning the row at each index into an element
 * through the subclass's createElement. Every method is synchronized on the list, so moving the
 * shared cursor and reading its row happen together.
 */
package com.tellerix.android.util;

import android.database.Cursor;

import com.tellerix.android.facebook.util.JSONCursor;

import java.util.AbstractList;

import org.json.JSONArray;

/**
 * A list view over a {@link Cursor}.
 *
 */
abstract public class CursorList<E> extends AbstractList<E> {
    private final Cursor cursor;

    public CursorList(Cursor cursor) {
    	// A null cursor is replaced by a JSONCursor over an empty JSONArray, so the field is never
    	// null.
    	if (cursor != null) {
    		this.cursor = cursor;
    	} else {
    		this.cursor = new JSONCursor(new JSONArray());
    	}
    }
    
    public synchronized Cursor getCursor() {
        return cursor;
    }

	@Override
	public synchronized E get(int location) {
        if (cursor == null) {
            throw new IndexOutOfBoundsException("cursor is null");
        }
        if (cursor.isClosed()) {
            throw new IndexOutOfBoundsException("cursor was already closed");
        }
        // For example, get(3) moves to row 3 before createElement reads it; a position past the
        // end fails here.
        if (!cursor.moveToPosition(location)) {
            throw new IndexOutOfBoundsException("location is out of range");
        }
        return createElement(cursor);
    }

	@Override
	public synchronized int size() {
	    return cursor != null && !cursor.isClosed()
	        ? cursor.getCount() : 0;
	}

	public synchronized void close() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public synchronized boolean isClosed() {
		return cursor.isClosed();
	}

	public synchronized boolean requery() {
		return cursor.requery();
	}

	/** Create a new element instance from the cursor. */
	protected abstract E createElement(Cursor cursor);

}
