package com.privavik.eclipse.core;

import com.privavik.eclipse.core.ui.console.CustomConsoleException;
import com.privavik.eclipse.core.ui.console.CustomConsoleLaunch;
import com.privavik.eclipse.core.ui.console.IConsoleColorProviderFactory;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.util.UIUtil;
import com.privavik.eclipse.core.util.Util;
import com.privavik.eclipse.profiler.ProfilerLaunchRegistry;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.jdt.internal.launching.LaunchingMessages;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IVMConnector;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.IVMInstall3;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Helper class that deals with various management tasks involving local VM
 * installations.
 * 
 */
public final class JavaVMUtility {

	/** Attribute for getting the preference server type associated with a launch config. */
	public static final String SERVER_TYPE_ID_ATTR = "SERVER_TYPE_ID";

	/** Attribute for getting the formal name of the content's origin server type. */
	public static final String SERVER_TYPE_NAME_ATTR = "SERVER_TYPE_NAME";

	/** Attribute for getting the global path to an image that can be used as the server type's icon. */
	public static final String SERVER_ICON_PATH_ATTR = "SERVER_ICON_PATH";

	/** Attribute for getting the symbolic name of the bundle where the application server is being developed */
	public static final String SERVER_BUNDLE_NAME_ATTR = "SERVER_BUNDLE_NAME_ATTR";

	/** Attribute for getting the class name (not package name) of the application server launcher */
	public static final String SERVER_CLASS_NAME_ATTR = "SERVER_CLASS_NAME_ATTR";

	/** Attribute for getting path to the base directory from which application will be deployed. */
	public static final String SERVER_DEPLOY_BASE_DIR_ATTR = "SERVER_DEPLOY_BASE_DIR_ATTR";
	
	/** Attribute for storing the debug port of a command-line server launch. */
	public static final String SERVER_DEBUG_PORT = "SERVER_DEBUG_PORT_ATTR";
	
	/** Attribute for storing the host name of a command-line server launch. */
	public static final String SERVER_HOST_NAME  = "SERVER_HOST_NAME_ATTR";
	
	/** Attribute marking a launch config as a command-line server launch. */
	public static final String SERVER_IS_COMMAND_LINE = "SERVER_IS_COMMAND_LINE_ATTR";
	

	/** Attribute indicating that this launch config was auto-generated */
	public static final String IS_LAUNCH_CONFIG_SERVER_TYPE = "IS_LAUNCH_CONFIG_SERVER_TYPE";

	/** Attribute indicating whether the launch config is temporary. */
	public static final String LAUNCH_IS_TEMPORARY = "LAUNCH_IS_TEMPORARY";
	
	/**
	 * Generic attribute for storing whether launch is for shutdown(kill) server only.
	 * Used by Privavik implementation.
	 */
	public static final String LAUNCH_IS_SHUTDOWN = "LAUNCH_IS_SHUTDOWN";	

	public static final String SUN_ARCH_DATA_MODEL = "sun.arch.data.model"; //$NON-NLS-1$
	public static final String ARCH_64 = "64"; //$NON-NLS-1$
	public static final String ARCH_32 = "32"; //$NON-NLS-1$

	public static final int NONE = -1;

	/**
	 * Returns the default VM installation.
	 */
	public static IVMInstall getVMInstall() {
		return JavaRuntime.getDefaultVMInstall();
	}

	/**
	 * Returns the VM install located at the passed root directory.
	 * 
	 * @param theRootDirectory
	 * @return
	 */
	public static IVMInstall getVMInstall(File theRootDirectory) {

		IVMInstallType[] types = JavaRuntime.getVMInstallTypes();

		for (int curTypeLoop = 0, max = types.length; curTypeLoop < max; curTypeLoop++) {
			IVMInstallType curType = types[curTypeLoop];
			IVMInstall[] installs = curType.getVMInstalls();
			for (int curVMLoop = 0, jmax = installs.length; curVMLoop < jmax; curVMLoop++) {
				IVMInstall curInstall = installs[curVMLoop];
				// File.equals compares path strings, so the same directory spelled differently,
				// for example with a trailing separator or a different case on some systems, does
				// not match.
				if (theRootDirectory.equals(curInstall.getInstallLocation())) {
					return curInstall;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the VM install having the passed name.
	 * 
	 * @param theName
	 * @return
	 */
	public static IVMInstall getVMInstall(String theName) {

		IVMInstallType[] types = JavaRuntime.getVMInstallTypes();

		for (int curTypeLoop = 0, max = types.length; curTypeLoop < max; curTypeLoop++) {
			IVMInstallType curType = types[curTypeLoop];
			IVMInstall[] installs = curType.getVMInstalls();

			for (int curVMLoop = 0, jmax = installs.length; curVMLoop < jmax; curVMLoop++) {
				IVMInstall curInstall = installs[curVMLoop];
				if (theName.equals(curInstall.getName())) {
					return curInstall;
				}
			}
		}

		// Every lookup of an unknown name logs a warning, including the ones made by the
		// validation methods below.
		ResourcesPlugin.getPlugin().getLog().log(
				new Status(IStatus.WARNING, ResourcesPlugin.getPlugin().getDescriptor().getUniqueIdentifier(),
						IStatus.WARNING, "EASIE CORE: VMInstall named '" + theName + "' could not be found.", null));
		return null;
	}

	/**
	 * Returns the install location of the default VM.
	 * 
	 * @return
	 */
	public static File getVMInstallLocation() {

		return getVMInstall() != null ? getVMInstall().getInstallLocation() : null;
	}

	/**
	 * Returns the install location of the VM having the passed name.
	 * 
	 * @param theVMName
	 * @return
	 */
	public static File getVMInstallLocation(String theVMName) {

		IVMInstall vmInstall = getVMInstall(theVMName);
		return vmInstall != null ? vmInstall.getInstallLocation() : null;
	}

	/**
	 * Executes the passed class using the passed classpath and arguments hidden from the end
	 * user. This method is a wrapper around the full
	 * {@link #execute(String, String[], String[], String[], String, IVMInstall, boolean, String, String, ISourceLocator, boolean, Map, IConsoleColorProviderFactory)}
	 * method.
	 * 
	 * @param theClassToLaunch the class to launch
	 * @param theProgramArgs the program arguments to use
	 * @param theClasspath the classpath needed to run the class
	 * @param theVMArgs the VM arguments to apply
	 * @param theWorkingDirectory the working directory
	 * @param theVMInstallation the VM installation to apply the run to
	 * @param theIsDebugFlag whether the class should be launched in debug mode
	 * @throws CoreException
	 */
	public static Launch execute(String theClassToLaunch, String[] theClasspath, String[] theVMArgs, 	String[] theProgramArgs,
									String theWorkingDirectory,	IVMInstall theVMInstallation, boolean theIsDebugFlag, String theServerType, String launchName, 
									ISourceLocator theSourceLocator, boolean theIsShutdownFlag)
																						throws CoreException {
		return execute(theClassToLaunch, theClasspath, theVMArgs, theProgramArgs, theWorkingDirectory, theVMInstallation,
								theIsDebugFlag, theServerType, launchName, theSourceLocator, theIsShutdownFlag,
								null/*no env vars being set*/, null);
	}
	
	
	/**
	 * Executes the passed class using the passed classpath and arguments hidden from the end
	 * user.
	 * 
	 * @param theClassToLaunch the class to launch
	 * @param theProgramArgs the program arguments to use
	 * @param theClasspath the classpath needed to run the class
	 * @param theVMArgs the VM arguments to apply
	 * @param theWorkingDirectory the working directory
	 * @param theVMInstallation the VM installation to apply the run to
	 * @param theIsDebugFlag whether the class should be launched in debug mode
	 * @throws CoreException
	 */
	public static Launch execute(String theClassToLaunch, String[] theClasspath, String[] theVMArgs, 	String[] theProgramArgs,
									String theWorkingDirectory,	IVMInstall theVMInstallation, boolean theIsDebugFlag, String theServerType, String launchName, 
									ISourceLocator theSourceLocator, boolean theIsShutDownFlag, 
									Map<String, String> envVarMap, IConsoleColorProviderFactory consoleColorProviderFactory)
																					throws CoreException {
		
		// A null install falls back to the workspace default. If there is no default either, the
		// method returns null without launching.
		theVMInstallation = theVMInstallation == null ? getVMInstall() : theVMInstallation;

		ILaunchConfigurationWorkingCopy config = LaunchConfigurationUtil.getRemoteLaunchConfiguration(
																					theServerType, theIsShutDownFlag);

		if(envVarMap != null){
			// The variables are stored on the config so that getEnvironment can merge them when
			// the VM configuration is built below.
			config.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, envVarMap);
		}

		boolean profileMode = false;
		if(theServerType != null && !theIsShutDownFlag) {
			String settingsFile = ProfilerLaunchRegistry.getProfilerId(theServerType); 
			// check whether we have profiler attached for the server
			if(settingsFile != null) {
				profileMode = true;
				// and append the settings for the profiler in the thread - one thread, one launch
				ProfilerLaunchRegistry.disableProfiler(theServerType);

				// This copy assumes theVMArgs is non-null whenever a profiler is registered for
				// the server type. A null array here throws before any launch is created, and the
				// profiler entry has already been disabled.
				String[] newVMArgs = new String[theVMArgs.length + 1];
				System.arraycopy(theVMArgs, 0, newVMArgs, 0, theVMArgs.length);
				if(PlatformUtil.isWindowsPlatform())
					newVMArgs[theVMArgs.length] = "\"-Dmeprofiler.settings="+settingsFile+"\"";
				else
					newVMArgs[theVMArgs.length] = "-Dmeprofiler.settings="+settingsFile;
				
				theVMArgs = newVMArgs;
			}
		}
		
		Launch launch = null;	
		if (theVMInstallation != null) {
			// The runner mode follows only the debug flag. Profiling is expressed through the
			// Launch mode and the added VM argument.
			IVMRunner vmRunner = theVMInstallation.getVMRunner(!theIsDebugFlag ? ILaunchManager.RUN_MODE : ILaunchManager.DEBUG_MODE);

			if (vmRunner != null) {
				VMRunnerConfiguration vmConfig = new VMRunnerConfiguration(theClassToLaunch, theClasspath);

				// add our args that won't show in the UI
				if (theVMArgs != null) {
					vmConfig.setVMArguments(theVMArgs);

				}

				if (theProgramArgs != null) {
					vmConfig.setProgramArguments(theProgramArgs);
				}
				
				if (theWorkingDirectory != null) {
					vmConfig.setWorkingDirectory(theWorkingDirectory);
				}
				
				
				if(theSourceLocator instanceof ISourceLookupDirector) {
					ISourceLookupDirector sourceLookup = (ISourceLookupDirector)theSourceLocator;
					// Only a source lookup director gets its defaults from this config. Other
					// locators are passed to the launch as they are.
					sourceLookup.initializeDefaults(config);
				}
				
				if( consoleColorProviderFactory != null){
					// the VM runner's process is then made by the custom console process factory
					config.setAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, LaunchConfigurationUtil.CUSTOM_CONSOLE_PROCESS_FACTORY_ID);
					try {
						// Profile mode takes precedence over the debug flag, so a profiled launch
						// is never created in debug mode. If the custom console cannot be created,
						// the error is logged and the plain Launch below is used instead.
						launch = new CustomConsoleLaunch(config, !profileMode ? (theIsDebugFlag ? ILaunchManager.DEBUG_MODE : ILaunchManager.RUN_MODE)
									: ILaunchManager.PROFILE_MODE, theSourceLocator, consoleColorProviderFactory);
					} catch (CustomConsoleException ex){
						CommonCore.getDefault().log(ex);
					}
				}

				if(launch == null) {
					launch = new Launch(config, !profileMode ? (theIsDebugFlag ? ILaunchManager.DEBUG_MODE : ILaunchManager.RUN_MODE)
							: ILaunchManager.PROFILE_MODE, theSourceLocator);
				}


				// The environment is read back from config, so it includes the map stored on
				// config earlier in this method. Moving that setAttribute after this call would
				// launch without the passed variables.
				if(envVarMap != null){
				   String [] envp = DebugPlugin.getDefault().getLaunchManager().getEnvironment(config);
				   vmConfig.setEnvironment(envp);
				}
				
				vmRunner.run(vmConfig, launch, null);
			}
		}
		// This is null when no VM install is available, not even the default, or when the install
		// has no runner for the requested mode. In that case nothing was started.
		return launch;
	}

	/**
	 * Creates a launch configuration having the passed attributes.
	 * 
	 * @param theClassToLaunch the class to launch
	 * @param theProgramArgs the program arguments to use
	 * @param theClasspath the classpath needed to run the class
	 * @param theVMArgs the VM arguments to apply
	 * @param theWorkingDirectory the working directory
	 * @param theVMInstallation the VM installation to apply the run to
	 * @param theIsDebugFlag whether the class should be launched in debug mode
	 * @param theSourceLocator the source locator to use for the launch
	 * @param theServerId the server id (not used)
	 * @param theServerName the human readable launch config name
	 * @param bundleName the symbolic name of the bundle where server class is
	 * @param serverClassName the class of the class launching and controlling the application server
	 * @param imageURL the path to the server type's icon
	 * @throws CoreException
	 */
	public static ILaunchConfigurationWorkingCopy createLaunchConfiguration( String theClassToLaunch, 
																			String[] theClasspath, 
																			String[] theVMArgs, 
																			String[] theProgramArgs, 
																			String theWorkingDirectory,
																			IVMInstall theVMInstallation, 
																			boolean theIsDebugFlag,
																			ISourceLocator theSourceLocator,
																			String theServerId,
																			String theServerName,
																			String bundleName,
																			String serverClassName,
																			String imageURL,
																			String deploymentbaseDir)
																										throws CoreException {
		
		return createLaunchConfiguration(theClassToLaunch,
										theClasspath,theVMArgs,
										theProgramArgs,
										theWorkingDirectory,
										theVMInstallation,
										theIsDebugFlag,
										theSourceLocator,
										theServerId,
										theServerName,
										bundleName,
										serverClassName,
										imageURL, deploymentbaseDir, false);
	}
	
	/**
	 * Creates a launch configuration having the passed attributes.
	 * 
	 * @param theClassToLaunch the class to launch
	 * @param theProgramArgs the program arguments to use
	 * @param theClasspath the classpath needed to run the class
	 * @param theVMArgs the VM arguments to apply
	 * @param theWorkingDirectory the working directory
	 * @param theVMInstallation the VM installation to apply the run to
	 * @param theIsDebugFlag whether the class should be launched in debug mode
	 * @param theSourceLocator the source locator to use for the launch
	 * @param theServerId the server id (not used)
	 * @param theServerName the human readable launch config name
	 * @param bundleName the symbolic name of the bundle where server class is
	 * @param serverClassName the class of the class launching and controlling the application server
	 * @param imageURL the path to the server type's icon
	 * @throws CoreException
	 */
	public static ILaunchConfigurationWorkingCopy createLaunchConfiguration( String theClassToLaunch, 
			String[] theClasspath, 
			String[] theVMArgs, 
			String[] theProgramArgs, 
			String theWorkingDirectory,
			IVMInstall theVMInstallation, 
			boolean theIsDebugFlag,
			ISourceLocator theSourceLocator,
			String theServerId,
			String theServerName,
			String bundleName,
			String serverClassName,
			String imageURL,
			String deploymentbaseDir, 
			boolean hasCustomConsole)
			throws CoreException {

		theVMInstallation = theVMInstallation == null ? getVMInstall() : theVMInstallation;

		String launchName = LaunchConfigurationUtil.getLaunchManager().generateUniqueLaunchConfigurationNameFrom(theServerName);
		ILaunchConfigurationType launchType = LaunchConfigurationUtil.getMEServerLaunchConfigurationType();
		// A null container stores the configuration locally in workspace metadata rather than in a
		// project file.
		ILaunchConfigurationWorkingCopy workingCopy = launchType.newInstance(null, launchName);

		// The server id is derived from the generated unique launch name. theServerId is never
		// consulted, so two configs made from the same server name still get distinct ids.
		workingCopy.setAttribute(SERVER_TYPE_ID_ATTR, LaunchConfigurationUtil.generateLaunchConfigServerId(launchName));
		workingCopy.setAttribute(SERVER_TYPE_NAME_ATTR, launchName);
		workingCopy.setAttribute(SERVER_CLASS_NAME_ATTR, serverClassName);
		workingCopy.setAttribute(SERVER_BUNDLE_NAME_ATTR, bundleName);
		workingCopy.setAttribute(SERVER_DEPLOY_BASE_DIR_ATTR, Util.flipPathSeparatorsForward(deploymentbaseDir));
		workingCopy.setAttribute(IS_LAUNCH_CONFIG_SERVER_TYPE, true);
		workingCopy.setAttribute(SERVER_ICON_PATH_ATTR, imageURL);
		// This attribute is stored as the string "false", not as a boolean. Readers must use the
		// String overload of getAttribute, because a type mismatch makes getAttribute throw.
		workingCopy.setAttribute(LAUNCH_IS_TEMPORARY , "false"); //$NON-NLS-1$
		
		if( !Util.isNullOrEmpty(theClassToLaunch) ) {
			workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, theClassToLaunch);
		}

		if (theVMInstallation != null){

			IPath path = JavaRuntime.newJREContainerPath(theVMInstallation);
			workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, path.toPortableString());
		}

		// This must run on the unsaved working copy before doSave. The passed classpath goes
		// first, and whatever JDT computes for the copy is appended after it.
		setupLaunchClasspath(workingCopy, theVMInstallation, theClasspath);

		if( !Util.isNullOrEmpty(theWorkingDirectory) ) {
			workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, Util.flipPathSeparatorsForward(theWorkingDirectory));
		}

		if( !Util.isNullOrEmpty(theProgramArgs) ) {

			// The separator flip is applied to the whole joined string, so every argument passes
			// through it, not only path-valued ones.
			workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, Util.flipPathSeparatorsForward(stringArrayToString(theProgramArgs)));
		}

		if (!Util.isNullOrEmpty(theVMArgs)){

			workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, Util.flipPathSeparatorsForward(stringArrayToString(theVMArgs)));
		}

		if(hasCustomConsole){
		    //see CustomConsoleProcessFactory
		    workingCopy.setAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, LaunchConfigurationUtil.CUSTOM_CONSOLE_PROCESS_FACTORY_ID);
		}
		
		// Saving persists the config, and the returned working copy belongs to the saved
		// configuration, so callers can keep setting attributes and save again.
		return workingCopy.doSave().getWorkingCopy();
	}

	/**
	 * Registers the passed launch with the launch manager so it shows in the "Debug" view.
	 * @param theLaunch the launch used to show the debugging
	 * @exception CoreException
	 */
	public static void showInDebugger(ILaunch theLaunch) throws CoreException {

		DebugPlugin.getDefault().getLaunchManager().addLaunch(theLaunch);
	}

	/**
	 * Returns whether the install is a JDK or JRE 
	 * @param install the install
	 * @return `true` if a JDK or `false` if a JRE.
	 */
	public static boolean isJDK(IVMInstall install) {
		if (install != null) {
			// JRE: org.eclipse.jdt.internal.launching.macosx.MacOSXType
			// JRE: org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType
			// JDK: org.eclipse.jdt.internal.debug.ui.launcher.WorkbenchVMType
			if (install.getVMInstallType().getId().equals("org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType")) { //$NON-NLS-1$
				// For the standard VM type, the install counts as a JDK only when lib/tools.jar
				// exists under the install location, for example /opt/jvm/lib/tools.jar. Every
				// other install type is reported as a JDK without any check.
				File file = new File(install.getInstallLocation().toString(), "lib/tools.jar"); //$NON-NLS-1$
				return file.exists();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Checks whether the JRE at passed location is a JDK and displays an error if not.
	 * 
	 * @param theVMName the name of the VM to be tested - must already be installed in IDE
	 */
	public static boolean vmIsFullJDK(String theVMName) {
		IVMInstall vmInstall = getVMInstall(theVMName);
		if(vmInstall == null) {
			MessageDialog.openError(UIUtil.getActiveShell(), 
						Messages.JavaVMUtility_dialog_jdk_doesnt_exist_title, 
						Messages.JavaVMUtility_dialog_jdk_doesnt_exist_message);
			return false;
		}
		
		File rootDirectory = vmInstall.getInstallLocation();
		
		// A full JDK is recognized by a "jre" subdirectory, or by "bin" on Mac. The check is on
		// directory presence only.
		File checkSubDir = new File(rootDirectory, "jre"); //$NON-NLS-1$
				if (Util.isMacPlatform())
					checkSubDir = new File(rootDirectory, "bin"); //$NON-NLS-1$
	
		if (!rootDirectory.exists() || !checkSubDir.exists()) {
			MessageDialog.openError(UIUtil.getActiveShell(), 
						Messages.JavaVMUtility_dialog_jdk_not_jre_title, 
						Messages.JavaVMUtility_dialog_jdk_not_jre_message);
			return false;
		}
		return true;
	}	

	/**
	 * Returns the launch matching the passed id.
	 * 
	 * @param theServerId the server type id
	 */
	public static ILaunch getLaunchByServerId(String theServerId) {
		return getLaunchByServerId(theServerId, false);
	}

	/**
	 * Returns the launch matching the passed id.
	 * 
	 * @param theServerId the server type id
	 * @param isShutdownLaunch set true to identify a launch whose mission is to kill the server only
	 */
	public static ILaunch getLaunchByServerId(String theServerId, boolean isShutdownLaunch) {
		ILaunchManager launcher = DebugPlugin.getDefault().getLaunchManager();
		ILaunch[] launches = launcher.getLaunches();
		
		try {
			if (launches != null) {
			    for (int i = 0; i < launches.length; i++) {
			    	ILaunch curLaunch = launches[i];
			    	// Terminated launches and launches without a configuration are never returned.
			    	if(curLaunch.isTerminated()) {
			    		continue;
			    	}
			    	
			    	ILaunchConfiguration curConfig = curLaunch.getLaunchConfiguration();
			    	if(null == curConfig) {
			    		continue;
			    	}
					
					String serverAttr = 
						curConfig.getAttribute(SERVER_TYPE_ID_ATTR, Messages.JavaVMUtility_launchconfig_default_server_type_id_attr);
					// The flag is read as a string, matching how launch attributes of this kind
					// are written in this class.
					boolean launchIsShutdown = Boolean.valueOf(curConfig.getAttribute(LAUNCH_IS_SHUTDOWN, "false")); //$NON-NLS-1$

					// A launch matches only when its server id is equal and its shutdown flag
					// agrees with isShutdownLaunch. A running server and its shutdown launch can
					// therefore share an id without being confused.
					if (theServerId.equals(serverAttr) && (isShutdownLaunch ? launchIsShutdown : !launchIsShutdown)) {
						return curLaunch;
					}
				}
			}				
		} catch (CoreException e) {
			// Any attribute read failure ends the whole scan, and null is returned even if a later
			// launch would have matched.
			CommonCore.getDefault().log(e);
		}
		
		return null;
	}

	/**
	 * Terminates the passed launch.
	 * 
	 * @param theLaunch the launch
	 * @param theConsoleMessage the message to display in the running process's console containing
	 * 		termination information
	 * @throws DebugException
	 */
	public static void terminate(ILaunch theLaunch, String theConsoleMessage) throws DebugException {

		if (theLaunch != null) {
			theLaunch.terminate();
			
			// The message is appended after terminate returns, so it follows the process output in
			// the console.
			Util.appendToConsole(theLaunch, theConsoleMessage);
		}
	}
	
	/**
	 * Puts all the passed classpath entries at the top of the passed launch config.
	 * 
	 * @param wc the launch config working copy to alter
	 * @param vmInstall the vm to use - can be null for default/current
	 * @param theClasspath the classpath to set
	 */
	private static void setupLaunchClasspath(ILaunchConfigurationWorkingCopy wc, IVMInstall vmInstall, String[] theClasspath) {
		
		List cp = convertClasspathToRuntime(theClasspath);
		try {
			IRuntimeClasspathEntry[] existingCps = JavaRuntime.computeUnresolvedRuntimeClasspath(wc);
			for (int i = 0; i < existingCps.length; i++) {
				// Duplicates are dropped using IRuntimeClasspathEntry equality. Passed entries
				// keep their leading position, and computed entries are added only if not already
				// present.
				if(!cp.contains(existingCps[i])) {
					cp.add(existingCps[i]);	
				}
			}
		} catch (CoreException e) {
			// If the computed classpath cannot be resolved, only the passed entries are stored.
			CommonCore.getDefault().log(e);
		}

		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, convertCPEntryToMemento(cp));
		// Turning off the default classpath makes the launch use the explicit list above instead
		// of the one JDT would compute.
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
	}
	
	/**
	 * Converts the passed classpath to the format needed by launch configuration.
	 * Entries that do not exist on the file system are skipped.
	 * 
	 * @param theClasspath
	 */
	private static List convertClasspathToRuntime(String[] theClasspath) {
		
		List cpList = new ArrayList();
		
		if(null == theClasspath || theClasspath.length == 0) {
			return cpList;
		}
		
		for (int i = 0; i < theClasspath.length; i++) {
			String curPath = theClasspath[i];
			File curFile = new File(curPath);
			
			// Paths missing on disk are skipped silently. A classpath of only missing entries
			// yields an empty list, and every kept path becomes an archive entry, even a
			// directory.
			if (curFile.exists()) {
				cpList.add(JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(curPath)));
			}
		}
		
		return cpList;
	}
	
	/**
	 * Converts passed List of classpath entries to List of mementos (the representation
	 * needed to store classpath entires in launch configurations)
	 * 
	 * @param cpEntryList the List to convert
	 */
	private static List convertCPEntryToMemento(List cpEntryList) {
		
		List list = new ArrayList(cpEntryList.size());
		
		for (Iterator iter = cpEntryList.iterator(); iter.hasNext();) {
			IRuntimeClasspathEntry curEntry = (IRuntimeClasspathEntry) iter.next();

			try {
				// An entry whose memento fails is logged and left out, so the stored list can be
				// shorter than the input.
				list.add(curEntry.getMemento());
			} catch (CoreException e) {
				CommonCore.getDefault().log(e);
			}
		}
		
		return list;
	}
	
	/**
	 * Converts the passed array of strings to a string delimited by spaces.
	 * 
	 * @param theArray
	 */
	public static String stringArrayToString(String[] theArray) {
		
		StringBuffer buf = new StringBuffer();
		
		// Entries are joined by single spaces with no trailing space. For example ["-Xmx512m",
		// "-Dp=a b"] becomes -Xmx512m -Dp="a b".
		for (int curLoop = 0, max = theArray.length; curLoop < max; curLoop++) {
			buf.append(quoteValue(theArray[curLoop]));
			
			if (curLoop < (max - 1)) {
				buf.append(" ");
			}
		}

		return buf.toString();
	}
	
	/**
	 * Ensures that arguments whose values contain spaces are enclosed in quotes.
	 * 
	 * @param theArgument the argument to process
	 */
	private static String quoteValue(String theArgument) {
		
		// Null and empty arguments are returned unchanged.
		if (theArgument == null || theArgument.length() == 0) {
			return theArgument;
		}

		// Only the first '=' splits name from value. For example -Dd=C:\My Dir becomes -Dd="C:\My
		// Dir", and an argument with a space but no '=' is quoted whole.
		int equalsIndex = theArgument.indexOf("=");
		int spaceIndex = theArgument.indexOf(" ");
		
		if (spaceIndex >= 0) {
			
			if (equalsIndex >= 0) {
				StringBuffer newValue = new StringBuffer(theArgument.substring(0, equalsIndex + 1));
				newValue.append("\"");
				newValue.append(theArgument.substring(equalsIndex + 1, theArgument.length()));
				newValue.append("\"");
				
				return newValue.toString();
			}
			else {
				return "\"" + theArgument + "\"";
			}
		}
		
		return theArgument;
	}
	
	private JavaVMUtility() {}

    //check that selected JRE is full Java 5 VM,
    //displays an error if not.
	public static boolean isJava5(String theVMName) {
 		IVMInstall vmInstall = getVMInstall(theVMName);
		if (vmInstall == null) {
			MessageDialog.openError(
					UIUtil.getActiveShell(), 
					Messages.JavaVMUtility_dialog_jdk_doesnt_exist_title, 
					Messages.JavaVMUtility_dialog_jdk_doesnt_exist_message);
			return false;
		}
		// Installs that do not implement IVMInstall2 cannot report a version and are accepted
		// without a version check.
		if (vmInstall instanceof IVMInstall2) {
			String version = ((IVMInstall2)vmInstall).getJavaVersion();
			// The version must be at least 1.5.0. The missing-VM title is reused for this dialog
			// with a different message.
			if (!Util.testVMVersion(version, 1, 5, 0)) {
				MessageDialog.openError(
						UIUtil.getActiveShell(), 
						Messages.JavaVMUtility_dialog_jdk_doesnt_exist_title, 
						Messages.JavaVMUtility_jre_not_java5);
				return false;
			}
		}

		return true;
	}
	
	public static boolean isJava6(String theVMName) {
		IVMInstall vmInstall = getVMInstall(theVMName);
		if (vmInstall == null) {
			MessageDialog.openError(
					UIUtil.getActiveShell(), 
					Messages.JavaVMUtility_dialog_jdk_doesnt_exist_title, 
					Messages.JavaVMUtility_dialog_jdk_doesnt_exist_message);
			return false;
		}
		if (vmInstall instanceof IVMInstall2) {
			String version = ((IVMInstall2) vmInstall).getJavaVersion();
			// Same rule as isJava5, with a minimum of 1.6.0.
			if (!Util.testVMVersion(version, 1, 6, 0)) {
				MessageDialog.openError(UIUtil.getActiveShell(),
						Messages.JavaVMUtility_dialog_jdk_doesnt_exist_title,
						Messages.JavaVMUtility_jre_not_java6);
				return false;
			}
		}
		return true;
	}

	/**
	 * Encodes the selection.
	 * 
	 * @param install the selected JRE to encode
	 * @return the encoded JRE
	 */
	public static IPath encode(IVMInstall install) {
		// The path has three segments: the JRE container path attribute key, the install type id,
		// and the install name.
		return new Path(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH)
		.append(install.getVMInstallType().getId())
		.append(install.getName());		
	}
	
	/**
	 * Decodes an encoded JRE to an IVMInstall
	 * @param path the encoded JRE
	 * @return the selected JRE or the default
	 */
	public static IVMInstall decode(IPath path) {
		return JavaRuntime.getVMInstall(path);		
	}

	/**
	 * Attaches the passed launch to a remote VM over a socket connection.
	 */
	public static void launch(String host, String port, String mode, String name, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		
		monitor.beginTask(MessageFormat.format(LaunchingMessages.JavaRemoteApplicationLaunchConfigurationDelegate_Attaching_to__0_____1, new String[] {name}), 3); //$NON-NLS-1$
		// check for cancellation
		if (monitor.isCanceled()) {
			return;
		}
		try {
			monitor.subTask(LaunchingMessages.JavaRemoteApplicationLaunchConfigurationDelegate_Verifying_launch_attributes____1); 									
			
			String connectorId = IJavaLaunchConfigurationConstants.ID_SOCKET_ATTACH_VM_CONNECTOR;
			IVMConnector connector = JavaRuntime.getVMConnector(connectorId);

			if (connector == null) {
				// This is thrown while inside the try, so monitor.done still runs.
				throw new PrivavikCoreRTException(Messages.JavaVMUtility_message_socket_missing_exception); 
			}
			
			Map<String, String> argMap = new TreeMap<String, String>();
			// These keys are the argument names the socket attach connector reads.
			argMap.put("hostname", host); //$NON-NLS-1$
			argMap.put("port", port); //$NON-NLS-1$
			// The connect timeout comes from the JDT launching preferences, so it matches timeouts
			// used by the IDE's own remote launches.
			int connectTimeout = JavaRuntime.getPreferences().getInt(JavaRuntime.PREF_CONNECT_TIMEOUT);
			argMap.put("timeout", Integer.toString(connectTimeout)); //$NON-NLS-1$
			
			// abort if cancelled
			if (monitor.isCanceled()) {
				return;
			}				
			monitor.worked(1);
			monitor.subTask(LaunchingMessages.JavaRemoteApplicationLaunchConfigurationDelegate_Creating_source_locator____2);
			monitor.worked(1);
			connector.connect(argMap, monitor, launch);
			
			// abort if cancelled
			if (monitor.isCanceled()) {
				// Cancellation after connect disconnects every target that allows it, so a
				// cancelled attach does not leave a live debug session. Cancellation before
				// connect returns without contacting the VM.
				IDebugTarget[] debugTargets = launch.getDebugTargets();
				// the only disconnectable debug target is the spawned JVM
				for (int i = 0; i < debugTargets.length; i++) {
					IDebugTarget target = debugTargets[i];
					if (target.canDisconnect()) {
						target.disconnect();
					}
				}
				return;
			}
		} finally {
			// The monitor is finished on every path through the try, including the cancellation
			// returns.
			monitor.done();
		}
	}
	
	/**
	 * Launches the server through its command line launcher and, in debug mode,
	 * attaches the debugger to it.
	 * 
	 * @param theClassToLaunch the class to launch
	 * @param theProgramArgs the program arguments to use
	 * @param theClasspath the classpath needed to run the class
	 * @param theVMArgs the VM arguments to apply
	 * @param theWorkingDirectory the working directory
	 * @param theVMInstallation the VM installation to apply the run to
	 * @param theIsDebugFlag whether the class should be launched in debug mode
	 * @throws CoreException
	 */
	public static Launch executeCommandline(String theClassToLaunch, String[] theClasspath, String[] theVMArgs, 	String[] theProgramArgs,
		String theWorkingDirectory,	IVMInstall theVMInstallation, boolean theIsDebugFlag, String theServerType, String launchName, 
		ISourceLocator theSourceLocator, boolean theIsShutdownFlag, String theHostName, int debugPort, IConsoleColorProviderFactory consoleColorProviderFactory)
																					throws CoreException {

		boolean profileMode = false;
		if(theServerType != null && !theIsShutdownFlag) {
			String settingsFile = ProfilerLaunchRegistry.getProfilerId(theServerType); 
			// check whether we have profiler attached for the server
			if(settingsFile != null) {
				profileMode = true;
				// and append the settings for the profiler in the thread - one thread, one launch
				ProfilerLaunchRegistry.disableProfiler(theServerType);
				
				String[] newVMArgs = new String[theVMArgs.length + 1];
				System.arraycopy(theVMArgs, 0, newVMArgs, 0, theVMArgs.length);
				// Quoting differs from the non-command-line path. Windows gives
				// "-Dmeprofiler.settings=f" with the whole argument quoted, while other platforms
				// give -Dmeprofiler.settings="f" with only the value quoted.
				newVMArgs[theVMArgs.length] = (PlatformUtil.isWindowsPlatform() ? "\"-Dmeprofiler.settings=" : "-Dmeprofiler.settings=\"") + settingsFile + "\"";
				theVMArgs = newVMArgs;
			}
		}
		
		ILaunchConfigurationWorkingCopy config = LaunchConfigurationUtil.getRemoteLaunchConfiguration(	theServerType, theIsShutdownFlag);
		
		config.setAttribute(SERVER_IS_COMMAND_LINE , true);
		config.setAttribute(SERVER_HOST_NAME , theHostName);
		// The port is stored as a string, so it must be read with the String overload of
		// getAttribute.
		config.setAttribute(SERVER_DEBUG_PORT , String.valueOf(debugPort));
		
		Launch launch = null;

		if( consoleColorProviderFactory != null){
			try {
				launch = new CustomConsoleLaunch(config, !profileMode ? (theIsDebugFlag ? ILaunchManager.DEBUG_MODE : ILaunchManager.RUN_MODE)
							: ILaunchManager.PROFILE_MODE, theSourceLocator, consoleColorProviderFactory);
			} catch (CustomConsoleException ex){
				CommonCore.getDefault().log(ex);
			}
		}

		if(launch == null) {
			launch = new Launch(config, !profileMode ? (theIsDebugFlag ? ILaunchManager.DEBUG_MODE : ILaunchManager.RUN_MODE)
					: ILaunchManager.PROFILE_MODE, theSourceLocator);
		}

		// The working directory must be non-null, because File rejects a null path. The server
		// process is started before any debugger attach is attempted.
		LaunchConfigurationUtil.runCommandLauncher(config, launch, launchName, theProgramArgs, new File(theWorkingDirectory));

		if(theIsDebugFlag) {
			// In debug mode the debugger attaches to the process just started, using the host and
			// port stored on config above.
			LaunchConfigurationUtil.startDebugging(config, ILaunchManager.DEBUG_MODE, launch, new NullProgressMonitor());
		}	

		return launch;
	}

	/**
	 * Creates a command-line launch configuration having the passed attributes.
	 * 
	 * @param theClassToLaunch the class to launch
	 * @param theProgramArgs the program arguments to use
	 * @param theClasspath the classpath needed to run the class
	 * @param theVMArgs the VM arguments to apply
	 * @param theWorkingDirectory the working directory
	 * @param theVMInstallation the VM installation to apply the run to
	 * @param theIsDebugFlag whether the class should be launched in debug mode
	 * @param theSourceLocator the source locator to use for the launch
	 * @param theServerId the server id (not used)
	 * @param theServerName the human readable launch config name
	 * @param bundleName the symbolic name of the bundle where server class is
	 * @param serverClassName the class of the class launching and controlling the application server
	 * @param imageURL the path to the server type's icon
	 * @throws CoreException
	 */
	public static ILaunchConfigurationWorkingCopy createLaunchConfiguration( String theClassToLaunch, 
			String[] theClasspath, 
			String[] theVMArgs, 
			String[] theProgramArgs, 
			String theWorkingDirectory,
			IVMInstall theVMInstallation, 
			boolean theIsDebugFlag,
			ISourceLocator theSourceLocator,
			String theServerId,
			String theServerName,
			String bundleName,
			String serverClassName,
			String imageURL,
			String deploymentbaseDir, 
			String theHostName, 
			int debugPort, 
			boolean hasCustomConsole)
			throws CoreException {

		ILaunchConfigurationWorkingCopy workingCopy = createLaunchConfiguration(theClassToLaunch, theClasspath,
																theVMArgs, theProgramArgs, theWorkingDirectory,
																theVMInstallation, theIsDebugFlag, theSourceLocator,
																theServerId, theServerName, bundleName,
																serverClassName, imageURL, deploymentbaseDir, hasCustomConsole);
		// These attributes are written after the base config was already saved, so the second
		// doSave is what persists them.
		workingCopy.setAttribute(SERVER_IS_COMMAND_LINE , true);
		workingCopy.setAttribute(SERVER_HOST_NAME , theHostName);
		workingCopy.setAttribute(SERVER_DEBUG_PORT , String.valueOf(debugPort));
		
		
		return workingCopy.doSave().getWorkingCopy();
	}

    public static String getJVMArch(String jdkName, IProgressMonitor monitor) {
		if (Util.isNullOrEmpty(jdkName)) { return null; }

		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		IVMInstall vmInstall = getVMInstall(jdkName);
		if (vmInstall == null) { return null; }

		// Only IVMInstall3 can evaluate system properties. Other installs yield null, as do a
		// failed evaluation and a missing property.
		if (vmInstall instanceof IVMInstall3) {
			try {
				Map mappingProperties = ((IVMInstall3) vmInstall)
						.evaluateSystemProperties(
								new String[] { SUN_ARCH_DATA_MODEL }, monitor);
				if (mappingProperties == null
						|| mappingProperties.get(SUN_ARCH_DATA_MODEL) == null) {
					return null;
				}
				// The value is whatever the VM reports for sun.arch.data.model, for comparison
				// with ARCH_64 and ARCH_32.
				return mappingProperties.get(SUN_ARCH_DATA_MODEL).toString();
			} catch (CoreException e) {
				// The failure is logged and null is returned, so callers cannot tell a failed
				// evaluation from an unknown architecture.
				CommonCore.getDefault().log(e);
			}
		}

		return null;
	}

}
