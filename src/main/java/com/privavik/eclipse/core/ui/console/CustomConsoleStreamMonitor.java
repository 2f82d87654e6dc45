/*
 * A stream monitor fed by appendText. It keeps every appended text in contents, which is never
 * cleared, and passes each append to the listeners registered at that moment.
 */
package com.privavik.eclipse.core.ui.console;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;

/**
 * A stream monitor the console reads: it holds the text appended to it and tells its listeners of
 * each append.
 */
public class CustomConsoleStreamMonitor implements IStreamMonitor, ICustomConsoleStreamWriter {

	private final StringBuffer contents = new StringBuffer();

	private final List listeners = new ArrayList();

	public synchronized void addListener(IStreamListener listener) {
		// The same listener is registered only once, so it never receives an append twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized String getContents() {
		return contents.toString();
	}

	public synchronized void removeListener(IStreamListener listener) {
		listeners.remove(listener);
	}

	public void appendText(String text) {
		IStreamListener[] current;
		synchronized (this) {
			contents.append(text);
			// The listeners are copied under the lock and notified outside it. A listener can then
			// add or remove listeners, or append, without a concurrent modification or waiting on
			// this monitor.
			current = (IStreamListener[]) listeners.toArray(new IStreamListener[listeners.size()]);
		}
		for (int i = 0; i < current.length; i++) {
			current[i].streamAppended(text, this);
		}
	}
}
