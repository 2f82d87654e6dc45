/*
 * Holds localized texts for new-element wizards: operation errors, type-name validation, package
 * and superclass choosers, constructor and inherited-method options, and output-folder choices. A
 * static initializer copies the bundle named by BUNDLE_NAME into the public static String fields
 * on first use. Each field is linked to its text only through a bundle key with the identical
 * name. The private constructor means the class is used only through its static fields.
 */
package com.privavik.eclipse.core.portability;

import org.eclipse.osgi.util.NLS;

/**
 * Convenience class to get NewWizard strings
 * 
 */
public final class NewWizardMessages extends NLS {

	/**
	 * Resource base name resolved against the class path; changing the package or file name
	 * requires changing this string too.
	 */
	private static final String BUNDLE_NAME= "com.privavik.eclipse.core.portability.NewWizardMessages"; //$NON-NLS-1$

	private NewWizardMessages() {
		// Do not instantiate
	}

	public static String NewElementWizard_op_error_title;
	public static String NewElementWizard_op_error_message;
	public static String NewElementWizard_typecomment_deprecated_title;
	public static String NewElementWizard_typecomment_deprecated_message;

	// NewTypeWizardPage
	public static String NewTypeWizardPage_ChoosePackageDialog_title;
	public static String NewTypeWizardPage_ChoosePackageDialog_description;
	public static String NewTypeWizardPage_ChoosePackageDialog_empty;
	public static String NewTypeWizardPage_error_EnterTypeName;
	public static String NewTypeWizardPage_error_TypeNameExists;
	public static String NewTypeWizardPage_error_InvalidTypeName;
	public static String NewTypeWizardPage_warning_TypeNameDiscouraged;
	public static String NewTypeWizardPage_error_InvalidSuperClassName;
	public static String NewTypeWizardPage_SuperClassDialog_title;
	public static String NewTypeWizardPage_SuperClassDialog_message;
	
	//NewClassWizardPage
	public static String NewClassWizardPage_methods_label;
	public static String NewClassWizardPage_methods_constructors;
	public static String NewClassWizardPage_methods_inherited;

	// OutputLocationDialog
	public static String OutputLocationDialog_error_existingisfile;
	public static String OutputLocationDialog_error_invalidpath;
	public static String OutputLocationDialog_ChooseOutputFolder_title;
	public static String OutputLocationDialog_ChooseOutputFolder_description;

	static {
		// Runs once when the class is initialized, so every field is assigned before code that
		// reads one continues.
		NLS.initializeMessages(BUNDLE_NAME, NewWizardMessages.class);
	}

}
