package com.privavik.eclipse.core.ui.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Button;

/**
 * SWT helpers.
 */
public class SWTUtil extends PlatformSWTUtil {

	/**
	 * Queues the runnable on the display thread (asyncExec).
	 */
	public static void postOnDisplayQueue(Runnable theRunnable) {
		getDisplay().asyncExec(theRunnable);
	}

	/**
	 * The standard button width in pixels, or the button's own width when that is larger.
	 */
	public static int getButtonWidthHint(Button theButton) {
		theButton.setFont(JFaceResources.getDialogFont());
		GC gc = new GC(theButton);
		int charWidth;
		try {
			charWidth = gc.getFontMetrics().getAverageCharWidth();
		} finally {
			gc.dispose();
		}
		int widthHint = (IDialogConstants.BUTTON_WIDTH * charWidth + 2) / 4;
		return Math.max(widthHint, theButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
	}
}
