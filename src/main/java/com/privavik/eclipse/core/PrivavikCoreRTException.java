package com.privavik.eclipse.core;

/**
 * An unchecked failure of the core plug-in, such as a missing VM connector.
 */
public class PrivavikCoreRTException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PrivavikCoreRTException(String message) {
		super(message);
	}
}
