package com.tellerix.android.util;

import java.lang.reflect.Field;

/**
 * A simple helper class that allows access by reflection to fields that are package private/protected or private.
 * Instances are caching the reflection fields for performance.
 * 
 * This class is not thread safe!
 * 
 * @param <T> type of the field
 */
public class ReflectionField<T> {
	
	/** The field which we want to access by reflection */
	private Field mField;
	
	/** The target of the field to set the field on */
	private Object mTarget;

	/**
	 * Constructs and instance.
	 * @param myClass the class declaring the field
	 * @param target the target on which the field should be set
	 * @param fieldName the name of the field to access
	 */
	public ReflectionField(Class myClass, Object target, String fieldName) {
		try {
			// getDeclaredField only finds fields declared on that exact class, not on its
			// superclasses.
			mField = myClass.getDeclaredField(fieldName);
			mField.setAccessible(true);
		} catch (Exception e) {
			// if fails let field null, so set and get will ignore
		}
		this.mTarget = target;
	}
	
	/** Sets the field to the target instance */
	@SuppressWarnings("unchecked")
	public void set(T value) {
		if (mField != null) {
			try {
				mField.set(mTarget, value);
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public T get() {
		if (mField != null) {
			try {
				// Null is returned both on failure and when the field really holds null, so
				// callers cannot tell the two apart. A value of the wrong type fails only where
				// the caller uses it.
				return (T) mField.get(mTarget);
			} catch (Exception e) {
				// ignore
			}
		}
		return null;
	}
	
}
