/*
 * Holds localized labels and tooltips for the cut, copy, paste and delete edit actions. They are
 * assigned from the bundle named by BUNDLE_NAME in the static initializer on first access.
 */
package com.privavik.eclipse.core.portability;

import org.eclipse.osgi.util.NLS;

/**
 * I18N text strings for the workbench edit actions.
 * 
 */

public class WorkbenchMessages extends NLS {

	private static final String BUNDLE_NAME = "com.privavik.eclipse.core.portability.WorkbenchMessages";//$NON-NLS-1$

	/**
	 * Field names double as bundle keys, so each must have a key of the same name.
	 */
	public static String Workbench_cut;
	public static String Workbench_cutToolTip;
	public static String Workbench_copy;
	public static String Workbench_paste;
	public static String Workbench_pasteToolTip;
	public static String Workbench_delete;
	public static String Workbench_deleteToolTip;

	static {
		// Initialize resource bundle.
		NLS.initializeMessages(BUNDLE_NAME, WorkbenchMessages.class);
	}
}
