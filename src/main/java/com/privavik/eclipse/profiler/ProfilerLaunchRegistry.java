/*
 * Tracks which debug launches run in profile mode and keeps a map from server ids to profiler
 * settings files. One lazily created instance registers itself with the launch manager, so
 * launches added before the first call that creates it are never seen. launchesAdded records
 * profile-mode launches that are not marked as shutdown launches; launchesTerminated and
 * launchesRemoved drop them. profilerAvailable reads that set and, when it is not empty, asks the
 * user whether to end the running session.
 */
package com.privavik.eclipse.profiler;

import com.privavik.eclipse.core.CommonCore;
import com.privavik.eclipse.core.JavaVMUtility;
import com.privavik.eclipse.core.Messages;
import com.privavik.eclipse.core.ui.util.PlatformSWTUtil;
import com.privavik.eclipse.core.util.ValueHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.jface.dialogs.MessageDialog;

public class ProfilerLaunchRegistry implements ILaunchesListener2 {
	public static final String PROFILING_MODE = "myeclipse.profiling.mode"; //$NON-NLS-1$
	/**
	 * Server id to settings file, filled by enableProfiler; getProfilerId returns that stored
	 * settings file, or null when none was enabled for the id.
	 */
	private HashMap<String, String> serverProfileMap = new HashMap<String, String>();
	/**
	 * Live profile-mode launches; being a HashSet, its iteration order in profilerAvailable is
	 * unspecified.
	 */
	private HashSet<ILaunch> profileLaunchSet = new HashSet<ILaunch>();

	private static ProfilerLaunchRegistry instance;

	public void launchesChanged(ILaunch[] launches) {
	}

	/**
	 * A launch removed from the manager is handled like a terminated one, so it leaves the set
	 * even if it never reported termination.
	 */
	public void launchesRemoved(ILaunch[] launches) {
		launchesTerminated(launches);
	}

	/**
	 * Registering here ties launch tracking to the first getInstance call.
	 */
	private ProfilerLaunchRegistry() {
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
	}

	public static ProfilerLaunchRegistry getInstance() {
		if (instance == null) {
			instance = new ProfilerLaunchRegistry();
		}
		return instance;
	}

	public static void enableProfiler(String id, String settingsFile) {
		getInstance().serverProfileMap.put(id, settingsFile);
	}

	public static void disableProfiler(String id) {
		getInstance().serverProfileMap.remove(id);
	}

	public static String getProfilerId(String serverId) {
		return getInstance().serverProfileMap.get(serverId);
	}

	public void launchesAdded(ILaunch[] launches) {
		for (int i = 0; i < launches.length; i++) {
			ILaunch curLaunch = launches[i];
			boolean shutdownLaunch = false;
			try {
				// A missing attribute defaults to false, and a CoreException while reading it is
				// ignored, so such a launch is still tracked when it runs in profile mode.
				shutdownLaunch = Boolean.valueOf(
						curLaunch.getLaunchConfiguration().getAttribute(
								JavaVMUtility.LAUNCH_IS_SHUTDOWN, "false")) //$NON-NLS-1$
						.booleanValue();
			} catch (CoreException e) { }
			if (shutdownLaunch) {
				// shutdown launches are not tracked
				continue;
			}
			String mode = curLaunch.getLaunchMode();
			if (ILaunchManager.PROFILE_MODE.equals(mode)) {
				profileLaunchSet.add(curLaunch);
			}
		}
	}

	public void launchesTerminated(ILaunch[] launches) {
		for (int i = 0; i < launches.length; i++) {
			profileLaunchSet.remove(launches[i]);
		}
	}

	/**
	 * Returns false and logs when terminate throws DebugException, and true otherwise.
	 */
	public static boolean terminateLaunch(ILaunch launch) {
		try {
			launch.terminate();
		} catch (DebugException ex) {
			CommonCore.getDefault().log(ex);
			return false;
		}
		return true;
	}

	public static boolean profilerAvailable() {
		HashSet<ILaunch> set = getInstance().profileLaunchSet;
		boolean available = set.isEmpty();
		if (!available) {
			final ValueHolder<Boolean> valueHolder = new ValueHolder<Boolean>();
			PlatformSWTUtil.invokeOnDisplayThread(new Runnable() {
				public void run() {
					boolean start = MessageDialog
							.openQuestion(
									null,
									Messages.ProfilerLaunchRegistry_dialog_profiling_active_title,
									Messages.ProfilerLaunchRegistry_dialog_profling_session_message);
					valueHolder.setValue(start);
				}
			});
			// On yes, only the first launch the iterator yields is terminated. Availability
			// becomes true when that terminate succeeds, even if other profile launches remain.
			// The set itself is emptied through launchesTerminated, not here.
			if (valueHolder.getValue()) {
				Iterator<ILaunch> iter = set.iterator();
				ILaunch tLaunch = iter.next();
				if (terminateLaunch(tLaunch))
					available = true;
			}
		}
		return available;
	}

}
