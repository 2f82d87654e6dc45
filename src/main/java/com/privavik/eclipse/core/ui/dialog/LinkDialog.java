/*
 * Extends MessageDialog by rendering the message as an SWT Link; selecting any link passes the
 * constructor's Runnable to SWTUtil.postOnDisplayQueue. A checkbox is added only if
 * setCheckboxLabel was called before the message area is created. Its state is saved in close so
 * getToggleState still works after the widgets are disposed. HelpRunnable is a ready-made Runnable
 * that opens a help resource.
 */
package com.privavik.eclipse.core.ui.dialog;

import com.privavik.eclipse.core.ui.util.SWTUtil;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * The dialog class is a modal dialog that supports a message and a hyperlink to display.
 * 
 */
public class LinkDialog extends MessageDialog {

	private Link messageLink;
	/**
	 * The link's target text is never read, so every link in the message triggers this same
	 * Runnable.
	 */
	private final Runnable linkRunnable;
	/**
	 * If non-null when createMessageArea runs, a checkbox with this text is shown.
	 */
	private String checkboxLabel;
	/**
	 * Copied from the checkbox in close; it stays false when no checkbox was shown.
	 */
	private boolean checkboxState;
	private Button checkbox;

	/**
	 * Runnable for the link that shows helpTopic through the workbench help system's
	 * displayHelpResource.
	 */
	public final static class HelpRunnable implements Runnable {
		private final String helpTopic;

		public HelpRunnable(String theHelpTopic) {
			this.helpTopic = theHelpTopic;
		}

		public void run() {
			IWorkbench lWorkbench = PlatformUI.getWorkbench();
			IWorkbenchHelpSystem helpSystem = lWorkbench.getHelpSystem();
			helpSystem.displayHelpResource(helpTopic);
		}
	};

	public LinkDialog(Shell theParentShell, String theDialogTitle, Image theDialogTitleImage, String theDialogMessage, int theDialogImageType, String[] theDialogButtonLabels,
			int theDefaultIndex, Runnable linkRunnable) {
		super(theParentShell, theDialogTitle, theDialogTitleImage, theDialogMessage, theDialogImageType, theDialogButtonLabels, theDefaultIndex);
		this.linkRunnable = linkRunnable;
	}

	public void setCheckboxLabel(String checkboxLabel) {
		this.checkboxLabel = checkboxLabel;
	}

	public boolean getToggleState() {
		return checkboxState;
	}

	/**
	 * Creates the image, the message link and the optional checkbox in the given composite.
	 */
	protected Control createMessageArea(Composite theParent) {

		Composite lArea = theParent;
		Image lImage = getImage();

		// Create image
		if (lImage != null) {
			this.imageLabel = new Label(lArea, SWT.NULL);
			// Maps the image's transparent pixel to the label's background so both blend.
			lImage.setBackground(this.imageLabel.getBackground());
			this.imageLabel.setImage(lImage);
			addAccessibleListeners(this.imageLabel, lImage);
			GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(this.imageLabel);
		}

		if (this.message != null) {
			// Link makes the <a>...</a> parts of the message clickable and shows the rest as plain
			// text.
			messageLink = new Link(lArea, getMessageLabelStyle());
			messageLink.setText(this.message);
			messageLink.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent theE) {
					SWTUtil.postOnDisplayQueue(linkRunnable);
				}
			});

			int lTextWidthDLUs = 300;
			// Wraps the message at about 300 dialog units wide; it grabs extra horizontal space
			// but not extra vertical space.
			GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(convertHorizontalDLUsToPixels(lTextWidthDLUs), SWT.DEFAULT).applyTo(this.messageLink);
		}

		if (checkboxLabel != null) {
			checkbox = new Button(lArea, SWT.CHECK);
			checkbox.setText(checkboxLabel);
			// Spans two columns so the checkbox sits below both the image and the message.
			GridDataFactory.generate(checkbox, new Point(2, 1));

		}

		return lArea;
	}

	public boolean close() {
		// Must run before super.close disposes the widgets, because getSelection fails on a
		// disposed button.
		checkboxState = checkbox != null && checkbox.getSelection();
		return super.close();
	}

	/**
	 * Gives screen readers a name for the image. When the image is none of the four standard
	 * kinds, the event result is left unchanged.
	 */
	private void addAccessibleListeners(Label theLabel, final Image theImage) {
		theLabel.getAccessible().addAccessibleListener(new AccessibleAdapter() {

			public void getName(AccessibleEvent theEvent) {
				String lAccessibleMessage = getAccessibleMessageFor(theImage);
				if (lAccessibleMessage == null)
					return;
				theEvent.result = lAccessibleMessage;
			}
		});
	}

	/**
	 * Matches the image with equals against the dialog's standard error, warning, info and
	 * question images, and returns the matching JFace resource string.
	 */
	private String getAccessibleMessageFor(Image image) {
		if (image.equals(getErrorImage())) {
			return JFaceResources.getString("error"); //$NON-NLS-1$
		}
		if (image.equals(getWarningImage())) {
			return JFaceResources.getString("warning"); //$NON-NLS-1$
		}
		if (image.equals(getInfoImage())) {
			return JFaceResources.getString("info"); //$NON-NLS-1$
		}
		if (image.equals(getQuestionImage())) {
			return JFaceResources.getString("question"); //$NON-NLS-1$
		}
		return null;
	}

}
