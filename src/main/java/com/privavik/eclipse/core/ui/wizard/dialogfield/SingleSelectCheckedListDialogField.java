/*
 * Narrows JDT's checked list field to a table in which only one row can be selected at a time. It
 * does this by overriding the style used to create the list, and keeps the border and both scroll
 * bars.
 */
package com.privavik.eclipse.core.ui.wizard.dialogfield;

import org.eclipse.jdt.internal.ui.wizards.dialogfields.CheckedListDialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IListAdapter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;

/**
 * A checked list whose table allows one selected row at a time.
 */
public class SingleSelectCheckedListDialogField extends CheckedListDialogField {

	public SingleSelectCheckedListDialogField(IListAdapter adapter, String[] customButtonLabels, ILabelProvider lprovider) {
		super(adapter, customButtonLabels, lprovider);
	}

	protected int getListStyle() {
		return SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL;
	}
}
