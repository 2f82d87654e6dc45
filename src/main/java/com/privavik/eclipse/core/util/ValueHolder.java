package com.privavik.eclipse.core.util;

/**
 * Holds one value, so that a runnable can hand a result back to its caller.
 */
public class ValueHolder<T> {

	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T theValue) {
		this.value = theValue;
	}
}
