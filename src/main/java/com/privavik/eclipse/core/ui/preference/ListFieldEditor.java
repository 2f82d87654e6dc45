/*
 * The base of the list field editors on the library pages. doFillIntoGrid builds a label row
 * spanning all columns, then the list, then a button box in the last column. Subclasses provide
 * selectionListener through createSelectionListener and the buttons through createButtons. Stored
 * values are split and joined by ClasspathUtil, so loading and then storing keeps the items in
 * order.
 */
package com.privavik.eclipse.core.ui.preference;

import com.privavik.eclipse.core.util.ClasspathUtil;
import com.privavik.eclipse.core.util.Util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * A list of strings with a column of buttons that subclasses create. The items are stored under
 * the preference name as one ';'-separated string.
 */
public abstract class ListFieldEditor extends LibraryFieldEditor {

	protected List list;

	protected Button removeButton;

	/**
	 * Set by createSelectionListener. Shared by the list and every button made by
	 * createPushButton, so the subclass tells events apart by their source widget.
	 */
	protected SelectionListener selectionListener;

	private Composite buttonBox;

	/**
	 * Called once, inside the button box. A subclass that wants the remove logic assigns
	 * removeButton here.
	 */
	protected abstract void createButtons(Composite theButtonBox);

	protected abstract void createSelectionListener();

	/**
	 * Keeps the list one column short of the total, so the button box stays in the last column.
	 */
	protected void adjustForNumColumns(int theNumColumns) {
		((GridData) list.getLayoutData()).horizontalSpan = theNumColumns - 1;
	}

	protected void doFillIntoGrid(Composite theParent, int theNumColumns) {
		Control label = getLabelControl(theParent);
		GridData gd = new GridData();
		gd.horizontalSpan = theNumColumns;
		label.setLayoutData(gd);

		// Must run before the list and the buttons are created, because both attach
		// selectionListener when they are built.
		createSelectionListener();
		list = new List(theParent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		list.setFont(theParent.getFont());
		list.addSelectionListener(selectionListener);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = theNumColumns - 1;
		list.setLayoutData(gd);

		buttonBox = new Composite(theParent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		buttonBox.setLayout(layout);
		buttonBox.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		createButtons(buttonBox);
		// Sets the first enabled state of Remove. No item is selected yet, so Remove starts
		// disabled.
		selectionChanged();
	}

	protected Button createPushButton(Composite theParent, String theLabel) {
		Button button = new Button(theParent, SWT.PUSH);
		button.setText(theLabel);
		button.setFont(theParent.getFont());
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// Makes the button at least the standard dialog button width. A longer label widens it so
		// the text is not clipped.
		data.widthHint = Math.max(convertHorizontalDLUsToPixels(button, IDialogConstants.BUTTON_WIDTH),
				button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
		button.addSelectionListener(selectionListener);
		return button;
	}

	protected void doLoad() {
		setItems(getPreferenceStore().getString(getPreferenceName()));
	}

	protected void doLoadDefault() {
		setItems(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	private void setItems(String theValue) {
		// Loading can happen before the controls exist. The value is then dropped instead of
		// failing.
		if (list != null) {
			list.setItems(ClasspathUtil.parseClasspathString(theValue));
			selectionChanged();
		}
	}

	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), ClasspathUtil.createPathString(list.getItems()));
	}

	public int getNumberOfControls() {
		// The label row plus the list and the button box. The list's span is adjusted from the
		// column count in adjustForNumColumns.
		return 2;
	}

	/**
	 * Removes the selected item and selects the one now at its place.
	 */
	protected void removePressed() {
		// Runs even when nothing is selected, so any press of Remove marks the value as changed
		// from the default.
		setPresentsDefaultValue(false);
		int index = list.getSelectionIndex();
		if (index >= 0) {
			list.remove(index);
			// Example: with items a, b and c and c selected (index 2), two items remain and index
			// min(2, 1) = 1, b, is selected. Removing the only item gives select(-1), which SWT
			// ignores, and Remove becomes disabled.
			list.select(Math.min(index, list.getItemCount() - 1));
			selectionChanged();
		}
	}

	/**
	 * Remove is enabled only while an item is selected.
	 */
	protected void selectionChanged() {
		if (removeButton != null) {
			// removeButton is null when a subclass creates no Remove button, and then nothing is
			// updated.
			removeButton.setEnabled(list.getSelectionIndex() >= 0);
		}
	}

	/**
	 * The form in which a chosen file path is shown and stored: with forward slashes.
	 */
	protected String makeDisplayPathString(String thePath) {
		return Util.flipPathSeparatorsForward(thePath);
	}

	public void setEnabled(boolean theEnabled, Composite theParent) {
		super.setEnabled(theEnabled, theParent);
		list.setEnabled(theEnabled);
		Control[] buttons = buttonBox.getChildren();
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setEnabled(theEnabled);
		}
		// Runs after every button was enabled above. When enabling with nothing selected, Remove
		// is disabled again.
		selectionChanged();
	}
}
