/*
 * Holds localized texts for IDE actions, wizard pages and dialogs (opening files, importing, new
 * project and new file creation) as public static String fields. The static initializer assigns
 * them from the properties bundle named by BUNDLE_NAME on first access of the class, so callers
 * simply read the fields. Each field name must equal a key in that bundle; the comments group the
 * keys by the UI element that uses them.
 */
package com.privavik.eclipse.core.portability;

import org.eclipse.osgi.util.NLS;

/**
 * I18N text strings for IDE workbench actions, wizards and dialogs.
 * 
 */

public class IDEWorkbenchMessages extends NLS {

	/**
	 * Base name of the properties resource; it must match the package path and file name exactly
	 * or the lookup finds no text.
	 */
	private static final String BUNDLE_NAME = "com.privavik.eclipse.core.portability.IDEWorkbenchMessages";//$NON-NLS-1$

	// open with (within navigator context menu)
	public static String OpenWithMenu_dialogTitle;

	// OpenFileAction
	public static String OpenFileAction_text;
	public static String OpenFileAction_toolTip;
	public static String OpenFileAction_openFileShellTitle;

	// WizardImportPage
	public static String WizardImportPage_folderMustExist;
	public static String WizardImportPage_errorDialogTitle;

	// WizardNewProjectCreationPage
	public static String WizardNewProjectCreationPage_locationError;
	public static String WizardNewProjectCreationPage_defaultLocationError;
	public static String WizardNewProjectCreationPage_projectNameEmpty;
	public static String WizardNewProjectCreationPage_projectLocationEmpty;
	public static String WizardNewProjectCreationPage_projectExistsMessage;
	public static String WizardNewProjectCreationPage_nameLabel;
	public static String WizardNewProjectCreationPage_directoryLabel;
	public static String WizardNewProjectCreationPage_browseLabel;

	//ProjectLocationSelectionDialog
	public static String ProjectLocationSelectionDialog_locationError;

	// file creation wizard page
	public static String WizardNewFileCreationPage_errorTitle;
	public static String WizardNewFileCreationPage_file;
	public static String WizardNewFileCreationPage_internalErrorTitle;
	public static String WizardNewFileCreationPage_internalErrorMessage;

	/**
	 * Assigned like every field here purely by name, so its position outside the commented groups
	 * has no effect on loading.
	 */
	public static String DefaultEditorDescription_name;

	static {
		// Initialize resource bundle.
		NLS.initializeMessages(BUNDLE_NAME, IDEWorkbenchMessages.class);
	}
}
