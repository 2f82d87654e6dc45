package com.privavik.eclipse.core.ui.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Runs code on the display thread.
 */
public class PlatformSWTUtil {

	/**
	 * The workbench display while the workbench runs, else the default display.
	 */
	protected static Display getDisplay() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
	}

	/**
	 * Runs the runnable now: directly on the display thread, through syncExec from others.
	 */
	public static void invokeOnDisplayThread(Runnable theRunnable) {
		Display display = getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			theRunnable.run();
		} else {
			display.syncExec(theRunnable);
		}
	}
}
