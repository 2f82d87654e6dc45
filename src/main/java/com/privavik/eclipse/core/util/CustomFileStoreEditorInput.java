/*
 * An editor input over a file store that returns no persistable element, so its editor is not
 * restored when the workbench restarts.
 */
package com.privavik.eclipse.core.util;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class CustomFileStoreEditorInput extends FileStoreEditorInput {

	public CustomFileStoreEditorInput(IFileStore theFileStore) {
		super(theFileStore);
	}

	public IPersistableElement getPersistable() {
		return null;
	}

}
