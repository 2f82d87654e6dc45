package com.privavik.eclipse.core.common.tests;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The tests' bundle, which also plays a plug-in that defines libraries.
 */
public class TestsPlugin extends AbstractUIPlugin {

	public static final String ID = "com.privavik.eclipse.core.common.tests";
}
