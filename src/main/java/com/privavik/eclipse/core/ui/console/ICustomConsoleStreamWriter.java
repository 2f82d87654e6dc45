package com.privavik.eclipse.core.ui.console;

/**
 * Takes text that is to appear in a console stream.
 */
public interface ICustomConsoleStreamWriter {

	void appendText(String text);
}
