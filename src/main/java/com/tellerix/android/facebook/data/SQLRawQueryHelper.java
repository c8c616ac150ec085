/*
 * Accumulates a raw SQL fragment in a StringBuilder through chained append calls, each of which
 * writes the current separator before its own text. toString returns the text built so far.
 */
package com.tellerix.android.facebook.data;

import android.text.TextUtils;

public class SQLRawQueryHelper {
	
	private final StringBuilder mSB = new StringBuilder();
	
	private String mSeparator;
	
	public SQLRawQueryHelper() {
		
	}
	
	public SQLRawQueryHelper setSeparator(String sep) {
		mSeparator = sep;
		return this;
	}
	
	/**
	 * The separator is written before every piece, including the first. With separator ", ",
	 * appending "a" then "b" yields ", a, b"; with no separator set, the pieces run together.
	 */
	public SQLRawQueryHelper append(String text) {
		appendSeparator();
		mSB.append(text);
		return this;
	}

	public SQLRawQueryHelper append(char ch) {
		appendSeparator();
		mSB.append(ch);
		return this;
	}
	
	public SQLRawQueryHelper append(long value) {
		appendSeparator();
		mSB.append(value);
		return this;
	}
	
	public SQLRawQueryHelper append(double value) {
		appendSeparator();
		mSB.append(value);
		return this;
	}
	
	public SQLRawQueryHelper append(Object value) {
		appendSeparator();
		mSB.append(value.toString());
		return this;
	}
	
	/**
	 * Produces "prefix.column as alias", dropping the prefix or alias part when it is empty. For
	 * example, ("u", "name", null) gives "u.name".
	 */
	public SQLRawQueryHelper append(String prefix, String column, String alias) {
		appendSeparator();
		if (!TextUtils.isEmpty(prefix)) {
			mSB.append(prefix).append('.');
		}
		mSB.append(column);
		if (!TextUtils.isEmpty(alias)) {
			mSB.append(" as ").append(alias);
		}
		return this;
	}
	
	public SQLRawQueryHelper append(String prefix, String column) {
		appendSeparator();
		if (!TextUtils.isEmpty(prefix)) {
			mSB.append(prefix).append('.');
		}
		mSB.append(column);
		return this;
	}
	
	public SQLRawQueryHelper appendSeparator() {
		if (!TextUtils.isEmpty(mSeparator)) {
			mSB.append(mSeparator);
		}
		return this;
	}

	@Override
	public String toString() {
		return mSB.toString();
	}
}
