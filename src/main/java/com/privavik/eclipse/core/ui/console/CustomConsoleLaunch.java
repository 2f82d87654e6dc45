package com.privavik.eclipse.core.ui.console;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;

/**
 * A launch whose processes show their output through a color provider made by the caller's
 * factory.
 */
public class CustomConsoleLaunch extends Launch {

	private final IConsoleColorProviderFactory factory;

	public CustomConsoleLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator,
			IConsoleColorProviderFactory theFactory) throws CustomConsoleException {
		super(configuration, mode, locator);
		if (theFactory == null) {
			throw new CustomConsoleException("A custom console launch needs a color provider factory"); //$NON-NLS-1$
		}
		this.factory = theFactory;
	}

	public IConsoleColorProviderFactory getConsoleColorProviderFactory() {
		return factory;
	}

	/**
	 * Marks the process as one of the custom console, so the console uses the custom provider.
	 */
	public void addProcess(IProcess process) {
		process.setAttribute(IProcess.ATTR_PROCESS_TYPE, CustomConsoleProcessFactory.PROCESS_TYPE);
		super.addProcess(process);
	}
}
