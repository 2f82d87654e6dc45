package com.privavik.eclipse.core.ui.preference;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A field editor of a library page that remembers the composite it was created in, so the page
 * can bring that composite to the top of its stack.
 */
public abstract class LibraryFieldEditor extends FieldEditor {

	private Composite parentComposite;

	protected void createControl(Composite theParent) {
		parentComposite = theParent;
		super.createControl(theParent);
	}

	public Composite getParentComposite() {
		return parentComposite;
	}
}
