/*
 * Gives wizard pages built from JDT dialog fields one listener object, the FieldAdapter, which a
 * subclass registers on its fields. The adapter receives change, button, list-selection and
 * double-click events and forwards each to one of the page's abstract dialogField methods, so a
 * subclass handles every field's events in one place. The page creates one adapter when it is
 * constructed, and getAdapter returns that same instance for every field.
 */
package com.privavik.eclipse.core.ui.wizard;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.internal.ui.dialogs.StatusInfo;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IListAdapter;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IStringButtonAdapter;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.ListDialogField;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;

/**
 * Base of the wizard pages built from dialog fields: one adapter serves all fields and forwards
 * their events to the page.
 */
public abstract class NewCoreWizardPage extends NewElementWizardPage {

	/**
	 * A single static status object shared by every subclass, so a change made to it would show on
	 * all pages.
	 */
	protected static final IStatus OK_STATUS = new StatusInfo();

	private final FieldAdapter adapter = new FieldAdapter();

	public NewCoreWizardPage(String thePageName) {
		super(thePageName);
	}

	protected FieldAdapter getAdapter() {
		return adapter;
	}

	public abstract void dialogFieldChanged(DialogField theField);

	protected abstract void dialogFieldDoubleClicked(DialogField theField);

	protected abstract void dialogFieldControlPressed(DialogField theField);

	protected abstract void dialogFieldCustomButtonPressed(DialogField theField, int theIndex);

	protected abstract void dialogFieldListSelectionChanged(DialogField theField);

	protected class FieldAdapter implements IDialogFieldListener, IListAdapter, IStringButtonAdapter {

		public void dialogFieldChanged(DialogField field) {
			// The call must be qualified with NewCoreWizardPage.this because the adapter's own
			// dialogFieldChanged has the same signature, and an unqualified call would call itself
			// without end.
			NewCoreWizardPage.this.dialogFieldChanged(field);
		}

		public void changeControlPressed(DialogField field) {
			dialogFieldControlPressed(field);
		}

		public void customButtonPressed(ListDialogField field, int index) {
			dialogFieldCustomButtonPressed(field, index);
		}

		public void selectionChanged(ListDialogField field) {
			dialogFieldListSelectionChanged(field);
		}

		public void doubleClicked(ListDialogField field) {
			dialogFieldDoubleClicked(field);
		}
	}
}
