package com.privavik.eclipse.core;

import org.eclipse.core.runtime.Platform;

/**
 * Trace output of the plug-in: written to standard output while the plug-in's debug option
 * "com.privavik.eclipse.core.common/debug" is on.
 */
class Trace {

	static void trace(int level, String msg) {
		trace(level, msg, null);
	}

	static void trace(int level, String msg, Throwable t) {
		if (!"true".equalsIgnoreCase(Platform.getDebugOption(CommonCore.PLUGIN_ID + "/debug"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		System.out.println(CommonCore.PLUGIN_ID + " [" + level + "] " + msg); //$NON-NLS-1$ //$NON-NLS-2$
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
