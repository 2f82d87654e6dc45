package com.privavik.eclipse.core.ui.console;

import java.util.Map;

import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.internal.ui.views.console.ProcessConsole;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

/**
 * The process factory that launch configurations name in "process_factory_id": makes a
 * CustomConsoleProcess and opens its console.
 */
public class CustomConsoleProcessFactory implements IProcessFactory {

	public IProcess newProcess(ILaunch launch, Process process, String label, Map attributes) {
		CustomConsoleProcess result = new CustomConsoleProcess(launch, process, label, attributes);
		openConsole(result);
		return result;
	}

	/**
	 * Opens the console of a CustomConsoleProcess, fed by CustomConsoleColorProviderProxy. The
	 * debug console manager opens none itself, since the process gives no streams proxy while it
	 * has no console.
	 */
	static void openConsole(CustomConsoleProcess process) {
		if (DebugUITools.getConsole(process) == null) {
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(
					new IConsole[] { new ProcessConsole(process, new CustomConsoleColorProviderProxy()) });
		}
	}
}
