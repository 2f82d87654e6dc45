/*
 * A modal dialog that shows a given text read-only in a scrollable field. The dialog is resizable
 * and maximizable and has a single Close button.
 */
package com.privavik.eclipse.core.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a text read-only, in a resizable dialog with a Close button.
 */
public class SimpleTextViewerDialog extends Dialog {

	private final String text;

	private final String title;

	public SimpleTextViewerDialog(Shell theParentShell, String theText, String theTitle) {
		super(theParentShell);
		this.text = theText;
		this.title = theTitle;
		// Added to the default dialog style, so that long text can be read in a larger window.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	protected void configureShell(Shell theShell) {
		super.configureShell(theShell);
		theShell.setText(title);
	}

	protected Control createDialogArea(Composite theParent) {
		Composite composite = (Composite) super.createDialogArea(theParent);
		Text textControl = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// Uses the workbench's text font, the one the user set for text editors, instead of the
		// dialog font.
		textControl.setFont(JFaceResources.getTextFont());
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = convertWidthInCharsToPixels(80);
		// Sets the starting size to about 80 characters by 25 lines. FILL_BOTH lets the text grow
		// with the window, and the scroll bars cover the rest.
		gd.heightHint = convertHeightInCharsToPixels(25);
		textControl.setLayoutData(gd);
		textControl.setText(text);
		return composite;
	}

	protected void createButtonsForButtonBar(Composite theParent) {
		// The only button uses OK_ID with the Close label, so closing with it makes open() return
		// OK. As the default button, it also responds to Enter.
		createButton(theParent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
