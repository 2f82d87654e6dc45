package com.privavik.eclipse.core.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Platform helpers that need no plug-in instance.
 */
public class PlatformUtil {

	public static boolean isNullOrEmpty(String theString) {
		return theString == null || theString.length() == 0;
	}

	public static boolean isNullOrEmpty(Object[] theArray) {
		return theArray == null || theArray.length == 0;
	}

	public static boolean isWindowsPlatform() {
		return Platform.OS_WIN32.equals(Platform.getOS());
	}

	/**
	 * Sleeps the current thread; an interrupt ends the sleep early and is kept on the thread.
	 */
	public static void sleep(long theMillis) {
		try {
			Thread.sleep(theMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static IWorkbench getWorkbench() {
		return PlatformUI.getWorkbench();
	}

	/**
	 * Replaces each space by %20.
	 */
	public static String urlEncodeForSpaces(char[] theChars) {
		StringBuffer buf = new StringBuffer(theChars.length);
		for (int i = 0; i < theChars.length; i++) {
			if (theChars[i] == ' ') {
				buf.append("%20"); //$NON-NLS-1$
			} else {
				buf.append(theChars[i]);
			}
		}
		return buf.toString();
	}
}
