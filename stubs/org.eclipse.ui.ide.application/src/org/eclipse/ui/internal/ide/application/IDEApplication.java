/*
 * STAND-IN (stubs/): Eclipse 3.3's IDE application (bundle org.eclipse.ui.ide.application,
 * application org.eclipse.ui.ide.workbench) is not served by any registry. This small application
 * runs the workbench on the -data workspace with File/Edit/Window/Help menus, the workspace root as
 * the default page input and the Java perspective first.
 */
package org.eclipse.ui.internal.ide.application;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class IDEApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		JdkInstall.ensureDefaultVM();
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new IDEWorkbenchAdvisor());
			return code == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			final Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(new Runnable() {
				public void run() {
					PlatformUI.getWorkbench().close();
				}
			});
		}
	}
}
