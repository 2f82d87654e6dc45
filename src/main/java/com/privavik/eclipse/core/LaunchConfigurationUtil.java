package com.privavik.eclipse.core;

import com.privavik.eclipse.core.ui.console.CustomConsoleLaunch;
import com.privavik.eclipse.core.ui.console.CustomConsoleProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public class LaunchConfigurationUtil {
	public static final String ME_LAUNCH_CONFIG_TYPE_ID = "com.privavik.eclipse.wdt.jsp.debug.localServer"; //$NON-NLS-1$
	public static final String REMOTE_JAVA_LAUNCH_CONFIG_TYPE_ID = "org.eclipse.jdt.launching.remoteJavaApplication"; //$NON-NLS-1$
	public static final String CUSTOM_CONSOLE_PROCESS_FACTORY_ID = "com.privavik.eclipse.core.ui.console.CustomConsoleProcessFactory"; //$NON-NLS-1$

	public static ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}

	/**
	 * A null configuration, a missing type, or a CoreException while reading the type all give
	 * false.
	 */
	public static boolean isLaunchConfigServerType(ILaunchConfiguration configuration) {
		if (configuration == null) {
			return false;
		}
		boolean isServerLaunchTypeFlag = false;
		try {
			ILaunchConfigurationType launchConfigurationType = configuration.getType();
			if (launchConfigurationType != null
					&& launchConfigurationType.getIdentifier().equals(ME_LAUNCH_CONFIG_TYPE_ID)) {
				isServerLaunchTypeFlag = true;
			}
		} catch (CoreException e) {
			isServerLaunchTypeFlag = false;
			Trace.trace(3, "Error occured while checking launch configuration type", e); //$NON-NLS-1$
		}
		return isServerLaunchTypeFlag;
	}

	/**
	 * Never returns null. On failure the list is empty.
	 */
	public static List<ILaunchConfiguration> getMEServerLaunchConfigurations() {
		List<ILaunchConfiguration> serverLaunchConfigurations = new ArrayList<ILaunchConfiguration>();
		try {
			serverLaunchConfigurations.addAll(Arrays.asList(getLaunchManager()
					.getLaunchConfigurations(getMEServerLaunchConfigurationType())));
		} catch (CoreException e) {
			Trace.trace(3, "Error occured while getting MEServer launch configurations ", e); //$NON-NLS-1$
		}
		return serverLaunchConfigurations;
	}

	/**
	 * Returns null if the type is not registered or any exception is thrown.
	 */
	public static ILaunchConfigurationType getMEServerLaunchConfigurationType() {
		ILaunchConfigurationType launchConfigType = null;
		try {
			launchConfigType = getLaunchManager().getLaunchConfigurationType(ME_LAUNCH_CONFIG_TYPE_ID);
		} catch (Exception e) {
			Trace.trace(3, "Error occured while getting launch configuration type", e); //$NON-NLS-1$
		}
		return launchConfigType;
	}

	/**
	 * Replaces each listed character with ':'. For example, "my.server/1" becomes "my:server:1".
	 * Null or empty input gives "".
	 */
	public static String generateLaunchConfigServerId(String configName) {
		// The following chars can't be in Server IDs
		final char[] INVALID_CHAR_LIST = new char[] {
				'\\', '/', ':', '*', '?', '"', '<', '>', '|', '\0', '@', '&', 
				'.', ';' };

		if (configName == null || configName.length() == 0)
			return ""; //$NON-NLS-1$

		for (int i = 0; i < INVALID_CHAR_LIST.length; i++) {
			configName = configName.replace(String.valueOf(INVALID_CHAR_LIST[i]), ":"); //$NON-NLS-1$
		}

		return configName;
	}

	/**
	 * Writes into a fresh HashMap built from the stored map, so the map read from the
	 * configuration is not changed in place. The whole map is then written back. A CoreException
	 * is swallowed, leaving the attribute as it was.
	 */
	private static void setDebugArgument(ILaunchConfigurationWorkingCopy config, String attribKey, String key,
			String value) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> args = config.getAttribute(attribKey, (Map) null);
			if (args != null) {
				args = new HashMap<String, String>(args);
			} else {
				args = new HashMap<String, String>();
			}
			args.put(key, String.valueOf(value));
			config.setAttribute(attribKey, args);
		} catch (CoreException e) {
		}
	}

	/**
	 * Returns null when the remote Java application type is unavailable. The null container makes
	 * the configuration local. Flags are stored as strings such as "true".
	 */
	public static ILaunchConfigurationWorkingCopy getRemoteLaunchConfiguration(String theServerType,
			boolean theIsShutdownFlag) throws CoreException {
		ILaunchConfigurationWorkingCopy config = null;
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType remoteJavaLaunchConfigType = launchManager
				.getLaunchConfigurationType(REMOTE_JAVA_LAUNCH_CONFIG_TYPE_ID);
		if (remoteJavaLaunchConfigType != null) {
			config = remoteJavaLaunchConfigType.newInstance(null, theServerType);

			config.setAttribute(JavaVMUtility.SERVER_TYPE_ID_ATTR, theServerType);
			config.setAttribute(JavaVMUtility.LAUNCH_IS_TEMPORARY, "true"); //$NON-NLS-1$
			config.setAttribute(JavaVMUtility.LAUNCH_IS_SHUTDOWN, String.valueOf(theIsShutdownFlag));
		}
		return config;
	}

	/**
	 * Port defaults to "7896" and host to "localhost" when unset. An empty port skips the launch
	 * entirely. The connect map is changed only on the working copy, which this method never
	 * saves.
	 */
	public static void startDebugging(ILaunchConfiguration configuration, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();

		String port = configuration.getAttribute(JavaVMUtility.SERVER_DEBUG_PORT, "7896"); //$NON-NLS-1$
		String host = configuration.getAttribute(JavaVMUtility.SERVER_HOST_NAME, "localhost"); //$NON-NLS-1$
		if (!(port == null || port.length() <= 0)) {
			Trace.trace(1, "DebugPort " + port + " at " + host); //$NON-NLS-1$ //$NON-NLS-2$
			
			setDebugArgument(wc, IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, "port", port); //$NON-NLS-1$
			setDebugArgument(wc, IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, "hostname", host); //$NON-NLS-1$

			ExternalDebugLaunchConfigurationDelegate debuggingDelegate = new ExternalDebugLaunchConfigurationDelegate();
			Trace.trace(5, "Starting debugging");
			debuggingDelegate.launch(wc, mode, launch, monitor);
		}
	}

	/**
	 * Blocks the caller until the external process exits. Any exception, including an interrupt,
	 * is traced and not rethrown. CustomConsoleLaunch launches get a CustomConsoleProcess.
	 */
	public static void runCommandLauncher(ILaunchConfiguration config, ILaunch launch, String launchName, String[] theProgramArgs,
	        File theWorkingDirectory) {		
		try {
		    Process process = DebugPlugin.exec(theProgramArgs, theWorkingDirectory);
			RuntimeProcess runtimeProcess = null;
			if (launch instanceof CustomConsoleLaunch) {
				runtimeProcess = new CustomConsoleProcess(launch, process, launchName, null);
			} else {
				runtimeProcess = new RuntimeProcess(launch, process, launchName, null);
			}
			launch.addProcess(runtimeProcess);

			JavaVMUtility.showInDebugger(launch);

			process.waitFor(); // We have to wait for java process to exit before launch is terminated
		} catch (Exception e) {
			Trace.trace(3, "Error occured while getting running commandline launcher", e); //$NON-NLS-1$
		}
	}
}
