/*
 * Connects JDT to MEClasspathContainerManager. When JDT first needs a container, initialize has
 * the manager build one from the container path and registers it for that project, passing null as
 * the progress monitor. Updates are offered only once JDT already holds a container for that
 * project and path. A requested update forwards only the suggested entries to the manager, keyed
 * by the container path.
 */
package com.privavik.eclipse.core.librarymgmt;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaModelManager;

public class MEClasspathContainerInitializer extends ClasspathContainerInitializer {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jdt.core.ClasspathContainerInitializer#initialize(org.eclipse.core.runtime.IPath,
     *      org.eclipse.jdt.core.IJavaProject)
     */
    public void initialize(IPath theContainerPath, IJavaProject theProject)
            throws CoreException {
        // The manager receives the path's string form; whatever it returns is registered for this
        // one project.
        MEClasspathContainer container = MEClasspathContainerManager.newMEClasspathContainer(theContainerPath
            .toString());
        // A null result is also passed to JavaCore for this project.
        JavaCore.setClasspathContainer(theContainerPath, new IJavaProject[] {theProject},
                new IClasspathContainer[] {container}, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jdt.core.ClasspathContainerInitializer#canUpdateClasspathContainer(org.eclipse.core.runtime.IPath,
     *      org.eclipse.jdt.core.IJavaProject)
     */
    @Override
    public boolean canUpdateClasspathContainer(IPath theContainerPath,
            IJavaProject theProject) {
        // containerGet is JDT's internal lookup of the container already set for this project and
        // path; without one, no update is offered.
        if (JavaModelManager.getJavaModelManager().containerGet(theProject,
                theContainerPath) != null) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jdt.core.ClasspathContainerInitializer#requestClasspathContainerUpdate(org.eclipse.core.runtime.IPath,
     *      org.eclipse.jdt.core.IJavaProject, org.eclipse.jdt.core.IClasspathContainer)
     */
    public void requestClasspathContainerUpdate(IPath theContainerPath,
            IJavaProject theProject, IClasspathContainer theContainerSuggestion)
            throws CoreException {
        // Only the suggestion's entries are passed on; its description, kind and the project are
        // not used.
        MEClasspathContainerManager.updateMEClasspathContainer(theContainerPath,
                theContainerSuggestion.getClasspathEntries());
    }

}
