package com.privavik.eclipse.core.ui.console;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;

/**
 * The process factory that launch configurations name in "process_factory_id": makes a
 * CustomConsoleProcess of the custom console's process type.
 */
public class CustomConsoleProcessFactory implements IProcessFactory {

	public static final String PROCESS_TYPE = "com.privavik.eclipse.core.ui.console.customConsole"; //$NON-NLS-1$

	public IProcess newProcess(ILaunch launch, Process process, String label, Map attributes) {
		Map processAttributes = attributes == null ? new HashMap() : new HashMap(attributes);
		processAttributes.put(IProcess.ATTR_PROCESS_TYPE, PROCESS_TYPE);
		return new CustomConsoleProcess(launch, process, label, processAttributes);
	}
}
