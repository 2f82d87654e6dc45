package com.privavik.eclipse.core.ui.wizard.dialogfield;

import org.eclipse.jdt.internal.ui.wizards.dialogfields.ComboDialogField;

/**
 * A combo dialog field (JDT's), created with the given SWT style flags.
 */
public class MEComboDialogField extends ComboDialogField {

	public MEComboDialogField(int flags) {
		super(flags);
	}
}
