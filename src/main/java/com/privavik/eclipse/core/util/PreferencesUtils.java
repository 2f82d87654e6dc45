package com.privavik.eclipse.core.util;

import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Opens preference pages.
 */
public class PreferencesUtils {

	/**
	 * Opens the preference dialog on the given page.
	 */
	public static int openCapabilitiesPreferences(String thePageId) {
		return PreferencesUtil.createPreferenceDialogOn(Util.getActiveShell(), thePageId, null, null).open();
	}
}
