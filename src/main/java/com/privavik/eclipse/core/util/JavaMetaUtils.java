/*
 * Turns a workspace project, given either directly or by name, into its Java model project, and
 * answers null for a null, closed or non-Java project.
 */
package com.privavik.eclipse.core.util;

import com.privavik.eclipse.core.CommonCore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Java model lookups.
 */
public class JavaMetaUtils {

	/**
	 * The Java project of an open project with the Java nature, else null.
	 */
	public static IJavaProject getJavaProject(IProject theProject) {
		try {
			if (theProject != null && theProject.isOpen() && theProject.hasNature(JavaCore.NATURE_ID)) {
				return JavaCore.create(theProject);
			}
		} catch (CoreException e) {
			// A failing nature check is logged and then treated like a project without the Java
			// nature, so callers only ever see null.
			CommonCore.getDefault().log(e);
		}
		return null;
	}

	public static IJavaProject getJavaProject(String theProjectName) {
		// The workspace root gives a handle even for a name with no project; that handle fails the
		// open check and yields null.
		return getJavaProject(ResourcesPlugin.getWorkspace().getRoot().getProject(theProjectName));
	}
}
