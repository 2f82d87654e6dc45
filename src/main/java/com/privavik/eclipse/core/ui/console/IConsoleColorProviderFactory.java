package com.privavik.eclipse.core.ui.console;

/**
 * Supplied by the caller of a custom console launch: makes the color provider that feeds the
 * launch's console.
 */
public interface IConsoleColorProviderFactory {

	CustomConsoleColorProvider createConsoleColorProvider();
}
