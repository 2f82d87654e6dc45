/*
 * Tells JDT's build path page how to show the server deploy-excludes attribute of a library entry.
 * It labels the attribute and shows its value, or a placeholder when the value is empty. It also
 * allows only removal: editing is turned off here.
 */
package com.privavik.eclipse.core.ui.preference;

import com.privavik.eclipse.core.librarymgmt.MECPContainerItem;
import com.privavik.eclipse.core.util.Util;

import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.wizards.ClasspathAttributeConfiguration;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;

/**
 * Registers the deploy-excludes attribute with JDT, which shows only registered extra attributes
 * of a library in its build path trees. MELibraryFieldEditor edits the value.
 */
public class DeployExcludesAttributeConfiguration extends ClasspathAttributeConfiguration {

	public ImageDescriptor getImageDescriptor(ClasspathAttributeAccess attribute) {
		// Reuses JDT's shared library icon.
		return JavaUI.getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_LIBRARY);
	}

	public String getNameLabel(ClasspathAttributeAccess attribute) {
		return "Server deployment excludes"; //$NON-NLS-1$
	}

	public String getValueLabel(ClasspathAttributeAccess attribute) {
		String value = attribute.getClasspathAttribute().getValue();
		// A null or empty value shows MECPListLabelProvider.NOVALUE_TEXT in place of a blank.
		return Util.isNullOrEmpty(value) ? MECPListLabelProvider.NOVALUE_TEXT : value;
	}

	public boolean canEdit(ClasspathAttributeAccess attribute) {
		// With canEdit false, JDT offers no edit action, so performEdit is not expected to run and
		// returns null.
		return false;
	}

	public boolean canRemove(ClasspathAttributeAccess attribute) {
		// Remove is offered only while a value is set. Example: with an empty value, remove is not
		// offered.
		return !Util.isNullOrEmpty(attribute.getClasspathAttribute().getValue());
	}

	public IClasspathAttribute performEdit(Shell shell, ClasspathAttributeAccess attribute) {
		return null;
	}

	public IClasspathAttribute performRemove(ClasspathAttributeAccess attribute) {
		// The attribute is kept under the same name with a null value, rather than being left out
		// of the returned result.
		return JavaCore.newClasspathAttribute(MECPContainerItem.ME_SERVER_DEPLOY_EXCLUDES_ATTR, null);
	}
}
