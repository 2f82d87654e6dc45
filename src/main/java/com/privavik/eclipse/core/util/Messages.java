package com.privavik.eclipse.core.util;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of this package, read from messages.properties beside this class.
 */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.privavik.eclipse.core.util.messages"; //$NON-NLS-1$

	public static String DashboardAction_title_dashboard_na;
	public static String DashboardAction_message_dash_requires_full_install;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
