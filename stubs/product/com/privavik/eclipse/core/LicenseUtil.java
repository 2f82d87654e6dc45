/*
 * STAND-IN (stubs/): the Privavik licence service cannot be had here. This replacement always
 * refuses: there is no licence, so no licence detail is ever given.
 */
package com.privavik.eclipse.core;

/**
 * Licence details of the installation.
 */
public final class LicenseUtil {

	private LicenseUtil() {
	}

	/**
	 * Always refuses: no licence service answers here.
	 */
	public static String getCurrentLicenseDetail() throws SecurityException {
		throw new SecurityException("No licence: the licence service is not available"); //$NON-NLS-1$
	}
}
