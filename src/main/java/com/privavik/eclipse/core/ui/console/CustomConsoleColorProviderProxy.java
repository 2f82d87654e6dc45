package com.privavik.eclipse.core.ui.console;

import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.console.IConsole;
import org.eclipse.debug.ui.console.IConsoleColorProvider;
import org.eclipse.swt.graphics.Color;

/**
 * The color provider of a CustomConsoleProcess's console: it hands the console to the provider
 * made by the factory of the process's CustomConsoleLaunch, or to a DefaultConsoleColorProvider.
 */
public class CustomConsoleColorProviderProxy implements IConsoleColorProvider {

	private CustomConsoleColorProvider provider;

	public void connect(IProcess process, IConsole console) {
		if (process.getLaunch() instanceof CustomConsoleLaunch) {
			provider = ((CustomConsoleLaunch) process.getLaunch()).getConsoleColorProviderFactory().createConsoleColorProvider();
		}
		if (provider == null) {
			provider = new DefaultConsoleColorProvider();
		}
		provider.connect(process, console);
	}

	public void disconnect() {
		provider.disconnect();
	}

	public Color getColor(String streamIdentifer) {
		return provider.getColor(streamIdentifer);
	}

	public boolean isReadOnly() {
		return provider.isReadOnly();
	}
}
