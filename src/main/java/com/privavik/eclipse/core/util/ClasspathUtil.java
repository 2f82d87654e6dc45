package com.privavik.eclipse.core.util;

import com.privavik.eclipse.core.CommonCore;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.osgi.framework.Bundle;

public class ClasspathUtil {
	
	/**
	 * Default separator for both joining and parsing path strings.
	 */
	public static char DELIMITTER_CHAR = ';';
	private static IJavaProject placeHolderJavaProject;
	
	/**
	 * The separator goes only between entries: {"a","b"} gives "a;b" and an empty array gives "".
	 */
	public static String createPathString(String[] thePaths) {
		StringBuffer buf = new StringBuffer(255);
		for(int i = 0; i < thePaths.length; i++) {
			buf.append(thePaths[i]);
			if(i < thePaths.length - 1) {
				buf.append(DELIMITTER_CHAR);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Rewrites thePaths in place before joining. With prefix "X/" and replace value "/opt/",
	 * "X/lib.jar" becomes "/opt/lib.jar". A null replace value just strips the prefix.
	 */
	public static String createPathString(String[] thePaths, String thePrefix, String theReplaceValue) {
		for (int i = 0; i < thePaths.length; i++) {
			String pathString = thePaths[i];
			if (pathString.startsWith(thePrefix)) {
				String newString = pathString.substring(thePrefix.length());
				if (theReplaceValue != null) {
					newString = theReplaceValue + newString;
				}
				thePaths[i] = newString;
			}
		}
		return createPathString(thePaths);
	}

	public static String[] parseClasspathString(String theCPString) {
	    return parseClasspathString(theCPString, DELIMITTER_CHAR);
	}
	
	public static String[] parseClasspathString(String theCPString, char pathSeparator) {
	    return Util.parseString(theCPString, pathSeparator);
	}
	
	public static String[] parseClasspathString(String theCPString, String theVar, String theVarValue, char pathSeparator) {
		String[] cpEntryStrings = parseClasspathString(theCPString, pathSeparator);
		// With no variable given, entries are returned exactly as parsed.
		if(!PlatformUtil.isNullOrEmpty(theVar)){
			for(int i = 0; i<cpEntryStrings.length; i++){
				String cpEntry = cpEntryStrings[i];
				if(cpEntry.startsWith(theVar)){
					String newCPEntry = cpEntry.substring(theVar.length());
					if(theVarValue != null) {
						newCPEntry = theVarValue + newCPEntry;
					}
					cpEntryStrings[i] = newCPEntry;
				}
			}
		}
		return cpEntryStrings;
	}

	
	public static IPath getClasspathVariableValue(String theClasspathVariableName) {
		return JavaCore.getClasspathVariable(theClasspathVariableName);
	}
	
	public static IClasspathEntry[] getUserLibraryEntries(IJavaProject javaProject, String userLibName) {
		final IPath path = Path.fromPortableString(JavaCore.USER_LIBRARY_CONTAINER_ID + "/" + userLibName); //$NON-NLS-1$

		IClasspathEntry[] entries = null;
		// Returns null when no container is found or the lookup failed.
		IClasspathContainer lib = findContainerById(path.toString(), javaProject);
		if (lib != null) {
			entries = lib.getClasspathEntries();
		}

    	return entries;
    }

	public static IClasspathContainer findContainerById(String theId) {
		return findContainerById(theId, getPlaceholderProject());
	}

	/**
	 * Failures are logged and reported as null, so callers must handle null rather than an
	 * exception.
	 */
	public static IClasspathContainer findContainerById(final String theId, final IJavaProject theJavaProject) {
		IClasspathContainer container = null;
		try {
			container = JavaCore.getClasspathContainer(new Path(theId), theJavaProject);
		} catch (JavaModelException ex) {
			CommonCore.getDefault().log(ex);
		}
		return container;
	}
	
	// Rebinds the container on the placeholder project and on every project whose raw classpath references it.
	public static void rebindClasspathEntries(IClasspathContainer theContainer, IProgressMonitor monitor)
	        throws JavaModelException {
		
		IWorkspaceRoot root= ResourcesPlugin.getWorkspace().getRoot();
		IJavaProject[] projects= JavaCore.create(root).getJavaProjects();
		
		final IPath containerPath = theContainer.getPath();
		final ArrayList affectedProjects= new ArrayList();
		// The placeholder is always added first, so the container is rebound on it even when no
		// real project references it.
		affectedProjects.add(getPlaceholderProject());
		
		for (int i= 0; i < projects.length; i++) {
			final IJavaProject project = projects[i];
			IClasspathEntry[] entries = project.getRawClasspath();
			for (int k= 0; k < entries.length; k++) {
				IClasspathEntry curr= entries[k];
				if (curr.getEntryKind() == IClasspathEntry.CPE_CONTAINER && containerPath.equals(curr.getPath())) {
					affectedProjects.add(project);
					// Stops at the first match so a project is listed once even if its classpath
					// names the container twice.
					break;
				}
			}
		}
		
		if (!affectedProjects.isEmpty()) {
			IJavaProject[] affected= (IJavaProject[]) affectedProjects.toArray(new IJavaProject[affectedProjects.size()]);
			IClasspathContainer[] containers= new IClasspathContainer[affected.length];
			// Every affected project is bound to the same container instance.
			Arrays.fill(containers, theContainer);
			JavaCore.setClasspathContainer(containerPath, affected, containers, monitor);	
		} else if (monitor != null) {
			monitor.done();
		}
	}

	// Lazily creates a handle to a non-existing project, appending '1' to the name until it is unused.
	public static IJavaProject getPlaceholderProject() {
		// The handle is cached for the rest of the session and the name is not rechecked later.
		// Tried names run "####internal", "####internal1", "####internal11", and so on.
		if (placeHolderJavaProject == null) {
			String name = "####internal"; //$NON-NLS-1$
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			while (placeHolderJavaProject == null) {
				IProject project = root.getProject(name);
				if (!project.exists()) {
					placeHolderJavaProject = JavaCore.create(project);
				}
				name = name + '1';
			}
		}
		return placeHolderJavaProject;
	}

	public static long emergencyLibraryInitWaitMillis() {
	    // Fixed wait time in milliseconds for library initialization.
	    return 500;
	}
	
    /**
     * Adds a dependency to the passed project if the project "is a maven project" and if 
     * the maven plugin is installed.
     * @param project The IProject for which a dependency should be tested and added, if appropriate.
     * @param groupId The maven groupId of the artifact.
     * @param artifactId The maven artifactId of the artifact.
     * @param version The maven version of the artifact.
     * 
     * @return <code>true</code> if the passed project was a maven project and if this operation succeeded in adding
     * the dependency; <code>false</code> if this project is not a maven project, or if maven is not installed or if the operation
     * failed for some reason.
     */
    public static boolean addMavenDependency(IProject project, String groupId, String artifactId, String version) {
        // Loaded by reflection so this class has no compile-time dependency on the maven plugin. A
        // missing bundle gives false.
        Bundle plugin = Platform.getBundle("com.privavik.eclipse.maven"); //$NON-NLS-1$
        if (plugin != null) {
            try {
                Class clazz = plugin.loadClass("com.privavik.eclipse.maven.core.M2EclipseDelegate"); //$NON-NLS-1$
                MavenHelper helper = (MavenHelper) clazz.newInstance();
                if (!helper.isMavenProject(project)) {
                    return false;
                }
                return helper.addDependency(project, groupId, artifactId, version);
            } catch (ClassNotFoundException e) {
                // Reflection failures are logged and reported as false, not rethrown.
                CommonCore.getDefault().log(e);
            } catch (InstantiationException e) {
                CommonCore.getDefault().log(e);
            } catch (IllegalAccessException e) {
                CommonCore.getDefault().log(e);
            }
        }
        return false;
    }
}
