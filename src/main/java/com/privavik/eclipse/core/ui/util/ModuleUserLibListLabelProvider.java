package com.privavik.eclipse.core.ui.util;

import com.privavik.eclipse.core.librarymgmt.Module;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels the rows of the library list: a Module by its name, a String (a user library) as it is.
 */
public class ModuleUserLibListLabelProvider extends LabelProvider {

	public String getText(Object theElement) {
		if (theElement instanceof Module) {
			return ((Module) theElement).getName();
		}
		return super.getText(theElement);
	}
}
