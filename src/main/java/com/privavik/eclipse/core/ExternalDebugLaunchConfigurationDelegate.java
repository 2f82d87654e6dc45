package com.privavik.eclipse.core;

import org.eclipse.jdt.internal.launching.JavaRemoteApplicationLaunchConfigurationDelegate;

/**
 * Attaches the debugger to the host and port held in the configuration's connect map: JDT's
 * remote Java application delegate does that.
 */
public class ExternalDebugLaunchConfigurationDelegate extends JavaRemoteApplicationLaunchConfigurationDelegate {
}
