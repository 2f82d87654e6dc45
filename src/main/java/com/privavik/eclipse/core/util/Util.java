package com.privavik.eclipse.core.util;

import com.privavik.eclipse.core.CommonCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IActivity;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * General helpers shared by the plug-in's classes.
 */
public final class Util {

	private Util() {
	}

	public static boolean isNullOrEmpty(String theString) {
		return PlatformUtil.isNullOrEmpty(theString);
	}

	public static boolean isNullOrEmpty(Object[] theArray) {
		return PlatformUtil.isNullOrEmpty(theArray);
	}

	public static boolean isNullOrEmpty(Collection theCollection) {
		return theCollection == null || theCollection.isEmpty();
	}

	/**
	 * Splits the string on the separator; empty tokens are skipped. Null gives an empty array.
	 */
	public static String[] parseString(String theString, char theSeparator) {
		ArrayList result = new ArrayList();
		if (theString != null) {
			StringTokenizer toker = new StringTokenizer(theString, String.valueOf(theSeparator));
			while (toker.hasMoreTokens()) {
				result.add(toker.nextToken());
			}
		}
		return (String[]) result.toArray(new String[result.size()]);
	}

	public static String flipPathSeparatorsForward(String thePath) {
		return thePath == null ? null : thePath.replace('\\', '/');
	}

	public static IStatus getOKStatus() {
		return Status.OK_STATUS;
	}

	public static IStatus mostSevere(IStatus theStatus1, IStatus theStatus2) {
		return theStatus1.getSeverity() >= theStatus2.getSeverity() ? theStatus1 : theStatus2;
	}

	/**
	 * Whether a version such as "1.6.0_45" or "17.0.15" is at least major.minor.micro. A missing
	 * part counts as 0; a null version fails.
	 */
	public static boolean testVMVersion(String theVersion, int major, int minor, int micro) {
		if (theVersion == null) {
			return false;
		}
		int[] wanted = new int[] { major, minor, micro };
		String[] parts = theVersion.split("[._\\-+]"); //$NON-NLS-1$
		for (int i = 0; i < wanted.length; i++) {
			int value = 0;
			if (i < parts.length) {
				String digits = parts[i].replaceAll("\\D.*", ""); //$NON-NLS-1$ //$NON-NLS-2$
				value = digits.length() == 0 ? 0 : Integer.parseInt(digits);
			}
			if (value != wanted[i]) {
				return value > wanted[i];
			}
		}
		return true;
	}

	public static boolean isMacPlatform() {
		return Platform.OS_MACOSX.equals(Platform.getOS());
	}

	public static Shell getActiveShell() {
		return PlatformUIUtil.getActiveShell();
	}

	/**
	 * Whether the workbench activity with this id is enabled.
	 */
	public static boolean isCapabilityEnabled(String theActivityId) {
		IActivity activity = PlatformUI.getWorkbench().getActivitySupport().getActivityManager().getActivity(theActivityId);
		return activity.isDefined() && activity.isEnabled();
	}

	/**
	 * Writes the text to the console of each process of the launch that has one, also after the
	 * process ended (its own streams are closed then).
	 */
	public static void appendToConsole(ILaunch theLaunch, String theText) {
		if (theLaunch == null || isNullOrEmpty(theText)) {
			return;
		}
		IProcess[] processes = theLaunch.getProcesses();
		for (int i = 0; i < processes.length; i++) {
			Object console = DebugUITools.getConsole(processes[i]);
			if (console instanceof IOConsole) {
				IOConsoleOutputStream stream = ((IOConsole) console).newOutputStream();
				try {
					stream.write(theText);
					stream.close();
				} catch (IOException e) {
					CommonCore.getDefault().log(e);
				}
			}
		}
	}
}
