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
	 * A CustomConsoleProcess gets its console, fed by the provider of this launch's factory.
	 */
	public void addProcess(IProcess process) {
		super.addProcess(process);
		if (process instanceof CustomConsoleProcess) {
			CustomConsoleProcessFactory.openConsole((CustomConsoleProcess) process);
		}
	}
}
