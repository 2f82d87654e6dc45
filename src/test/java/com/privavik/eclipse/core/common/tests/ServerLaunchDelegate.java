package com.privavik.eclipse.core.common.tests;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * The delegate of the server launch type that the tests' bundle declares for the server plug-ins:
 * JDT's Java delegate without a boot class path, which a Java 9+ VM refuses.
 */
public class ServerLaunchDelegate extends JavaLaunchDelegate {

	public String[] getBootpath(ILaunchConfiguration configuration) throws CoreException {
		return null;
	}

	public String[][] getBootpathExt(ILaunchConfiguration configuration) throws CoreException {
		return new String[3][];
	}
}
