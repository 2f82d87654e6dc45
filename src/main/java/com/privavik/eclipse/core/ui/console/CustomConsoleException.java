package com.privavik.eclipse.core.ui.console;

/**
 * A custom console launch could not be set up.
 */
public class CustomConsoleException extends Exception {

	private static final long serialVersionUID = 1L;

	public CustomConsoleException(String message) {
		super(message);
	}
}
