/*
 * A layout that stacks all children of a composite on top of each other. Each child fills the full
 * client area, and the preferred size is the largest child's width and height.
 */
package com.privavik.eclipse.core.portability;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Layout of a tab folder: every page gets the whole client area, and the folder is sized to hold
 * the largest page.
 */
public class TabFolderLayout extends Layout {

	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		// When both hints are given, they are returned without measuring any child.
		if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
			return new Point(wHint, hHint);
		}
		Control[] children = composite.getChildren();
		int maxWidth = 0;
		int maxHeight = 0;
		for (int i = 0; i < children.length; i++) {
			Point size = children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			maxWidth = Math.max(maxWidth, size.x);
			maxHeight = Math.max(maxHeight, size.y);
		}
		// For example, children measuring 100x50 and 80x120 with no hints give 100x120. A width
		// hint of 300 gives 300x120. With no children the result is 0x0.
		return new Point(wHint != SWT.DEFAULT ? wHint : maxWidth, hHint != SWT.DEFAULT ? hHint : maxHeight);
	}

	protected void layout(Composite composite, boolean flushCache) {
		Rectangle rect = composite.getClientArea();
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			// All children get the same rectangle and overlap. The child that shows is the one
			// that is visible.
			children[i].setBounds(rect);
		}
	}
}
