/*
 * Holds localized texts for a user-library preference page's operation and configuration errors,
 * loaded into the static fields by name from the bundle named by BUNDLE_NAME.
 */
package com.privavik.eclipse.core.portability;

public final class PreferencesMessages extends org.eclipse.osgi.util.NLS {

	private static final String BUNDLE_NAME= "com.privavik.eclipse.core.portability.PreferencesMessages"; //$NON-NLS-1$

	private PreferencesMessages() {
		// Do not instantiate
	}

	public static String UserLibraryPreferencePage_operation;
	public static String UserLibraryPreferencePage_operation_error;
	public static String UserLibraryPreferencePage_config_error_title;
	public static String UserLibraryPreferencePage_config_error_message;

	static {
		// Each field name must match a bundle key exactly.
		org.eclipse.osgi.util.NLS.initializeMessages(BUNDLE_NAME, PreferencesMessages.class);
	}

}
