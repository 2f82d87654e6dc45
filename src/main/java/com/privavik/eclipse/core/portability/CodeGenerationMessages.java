/*
 * Declares one localized text field, which NLS.initializeMessages fills from the properties bundle
 * named by BUNDLE_NAME when the class is first loaded.
 */
package com.privavik.eclipse.core.portability;

import org.eclipse.osgi.util.NLS;

public final class CodeGenerationMessages extends NLS {

	/**
	 * Resource base name; the matching .properties file must sit at this package path for the
	 * field to receive text.
	 */
	private static final String BUNDLE_NAME= "com.privavik.eclipse.core.portability.CodeGenerationMessages"; //$NON-NLS-1$

	private CodeGenerationMessages() {
		// Do not instantiate
	}

	public static String AddGetterSetterOperation_description;

	static {
		// Matches each public static String field to the bundle key of the same name, so renaming
		// a field requires renaming its key.
		NLS.initializeMessages(BUNDLE_NAME, CodeGenerationMessages.class);
	}
}
