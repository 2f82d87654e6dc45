package com.privavik.eclipse.core.ui.preference;

import com.privavik.eclipse.core.librarymgmt.MECPContainerItem;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListElement;

/**
 * A library element of the build path tree that also carries the deploy-excludes attribute.
 */
public class MECPListElement extends CPListElement {

	public MECPListElement(Object theParent, IJavaProject theProject, int theEntryKind, IPath thePath, IResource theResource) {
		super(theParent, theProject, theEntryKind, thePath, theResource);
		if (findAttributeElement(MECPContainerItem.ME_SERVER_DEPLOY_EXCLUDES_ATTR) == null) {
			// CPListElement adds unknown attributes only when it copies them from an entry.
			IClasspathAttribute deployExcludes = JavaCore.newClasspathAttribute(MECPContainerItem.ME_SERVER_DEPLOY_EXCLUDES_ATTR, ""); //$NON-NLS-1$
			IClasspathEntry template = JavaCore.newLibraryEntry(thePath, null, null, new IAccessRule[0],
					new IClasspathAttribute[] { deployExcludes }, false);
			setAttributesFromExisting(CPListElement.createFromExisting(template, theProject));
		}
	}

	/**
	 * The element for an existing entry, with all its attributes and the deploy-excludes one.
	 */
	public static MECPListElement createFromExisting(IClasspathEntry theEntry, IJavaProject theProject) {
		CPListElement existing = CPListElement.createFromExisting(theEntry, theProject);
		MECPListElement element = new MECPListElement(existing.getParentContainer(), theProject,
				theEntry.getEntryKind(), theEntry.getPath(), existing.getResource());
		element.setExported(theEntry.isExported());
		element.setAttributesFromExisting(existing);
		return element;
	}
}
