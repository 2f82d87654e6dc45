/*
 * Base for a workbench preference page where the user picks a module from a combo and sees that
 * module's library editors in two stacked panels. Subclasses keep one editor per module in each of
 * two maps keyed by module. init creates both maps, so it must run before any other method uses
 * them. Choosing a module turns the combo index into a module and raises the matching editors'
 * composites in each stack. Restoring defaults reloads defaults into every registered editor, and
 * the apply button is disabled once the control exists.
 */
package com.privavik.eclipse.core.librarymgmt;

import org.eclipse.jdt.internal.ui.wizards.dialogfields.ComboDialogField;
import com.privavik.eclipse.core.ui.preference.LibraryFieldEditor;
import com.privavik.eclipse.core.ui.preference.MELibraryFieldEditor;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public abstract class MELibraryPreferencePage extends PreferencePage
		implements IWorkbenchPreferencePage {

	protected HashMap libraryEditorMap;
	protected HashMap tagLibraryEditorMap;

	public MELibraryPreferencePage() {
		super();
	}

	public void init(IWorkbench workbench) {
		libraryEditorMap = new HashMap();
		tagLibraryEditorMap = new HashMap();
	}

	/**
	 * The combo index is used directly as an index into modules, so the items must be in the same
	 * order, as initModules sets them; -1 (no selection) gives null.
	 */
	protected Module getSelectedModule(Module[] modules,
			ComboDialogField modulesDF) {
		Module result = null;
		int selectIdx = modulesDF.getSelectionIndex();
		if (selectIdx > -1) {
			result = modules[selectIdx];
		}
		return result;
	}

	/**
	 * Either map may lack the module, including a null module; that stack then keeps showing its
	 * current editor.
	 */
	protected void updateControls(Module theModule,
			Composite libraryPage,
			StackLayout libraryPageLayout,
			Composite tagLibraryPage,
			StackLayout tagLibraryPageLayout) {
		MELibraryFieldEditor listEditor = (MELibraryFieldEditor) libraryEditorMap
				.get(theModule);
		if (listEditor != null){
			libraryPageLayout.topControl = listEditor.getParentComposite();
			libraryPage.layout();
		}
		LibraryFieldEditor tagListEditor = (LibraryFieldEditor) tagLibraryEditorMap
				.get(theModule);
		if (tagListEditor != null){
			tagLibraryPageLayout.topControl = tagListEditor.getParentComposite();
			tagLibraryPage.layout();
		}
	}

	protected void initModules(ComboDialogField modulesDF, Module[] modules) {
		String[] moduleNames = new String[modules.length];
		for (int i = 0; i < modules.length; i++) {
			Module module = modules[i];
			moduleNames[i] = module.getName();
		}
		modulesDF.setItems(moduleNames);
		// Starts on the first module, so a panel is chosen before any user input.
		modulesDF.selectItem(0);
	}

	protected void doModuleSelected(Module[] modules,
			ComboDialogField modulesDF, 
			Composite libraryPage,
			StackLayout libraryPageLayout,
			Composite tagLibraryPage,
			StackLayout tagLibraryPageLayout) {
		Module module = getSelectedModule(modules, modulesDF);
		updateControls(module, libraryPage, libraryPageLayout, tagLibraryPage, tagLibraryPageLayout);
	}

	protected void disableApplyButton() {
		Button btn = getApplyButton();
		if (btn != null)
			btn.setEnabled(false);
	}
	
	public void createControl(Composite parent) {
		super.createControl(parent);
		disableApplyButton();
	}

	/**
	 * The empty override keeps the base page from re-enabling the apply button that createControl
	 * disabled.
	 */
	protected void updateApplyButton() {
		// Do nothing
	}

	/**
	 * Covers both maps, so every module's editors are reset, not only the visible ones.
	 */
	protected void performDefaults() {
		// call the library editor to perform the default action
		Iterator iterator = this.libraryEditorMap.values().iterator();
		while (iterator.hasNext()) {
			MELibraryFieldEditor libFieldEditor = (MELibraryFieldEditor) iterator
					.next();
			libFieldEditor.loadDefault();
		}
		iterator = this.tagLibraryEditorMap.values().iterator();
		while (iterator.hasNext()) {
			LibraryFieldEditor tagLibFieldEditor = (LibraryFieldEditor) iterator
					.next();
			tagLibFieldEditor.loadDefault();
		}
	}

}
