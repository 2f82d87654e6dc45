package com.privavik.eclipse.core.common.tests;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;
import org.eclipse.ui.internal.ide.application.JdkInstall;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs a suite of the tests inside the Eclipse runtime: "headless" without a display, "ui" on the
 * UI thread of a running workbench. Writes "passed failed skipped" to the -result file.
 */
public class TestApplication implements IApplication {

	static final Class[] HEADLESS = { StartCheckTest.class, LibraryContainersTest.class };

	static final Class[] UI = { InfoPageTest.class, WorkbenchHelpersTest.class, LaunchingTest.class, PreferencePagesTest.class, WizardPagesTest.class };

	public Object start(IApplicationContext context) throws Exception {
		List args = Arrays.asList((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
		String suite = (String) args.get(args.indexOf("-suite") + 1);
		final File resultFile = new File((String) args.get(args.indexOf("-result") + 1));
		final Class[] classes = "ui".equals(suite) ? UI : HEADLESS;
		if (args.contains("-skip")) {
			write(resultFile, 0, 0, count(classes));
			return EXIT_OK;
		}
		JdkInstall.ensureDefaultVM();
		if (!"ui".equals(suite)) {
			return report(resultFile, new JUnitCore().run(classes));
		}
		final Display display = PlatformUI.createDisplay();
		beginBehindTheStartCheck();
		final Result[] result = new Result[1];
		PlatformUI.createAndRunWorkbench(display, new IDEWorkbenchAdvisor() {
			public void postStartup() {
				super.postStartup();
				display.asyncExec(new Runnable() {
					public void run() {
						try {
							result[0] = new JUnitCore().run(classes);
						} finally {
							PlatformUI.getWorkbench().close();
						}
					}
				});
			}
		});
		return result[0] == null ? Integer.valueOf(1) : report(resultFile, result[0]);
	}

	/**
	 * Activates the plug-in from a thread of its own: its start check then cannot open a second
	 * display beside the workbench's, so it refuses by a failed activation, which this runtime only
	 * logs (osgi.compatibility.errorOnFailedStart=false). On the display thread it would show its
	 * alert and quit.
	 */
	private static void beginBehindTheStartCheck() throws Exception {
		Thread activation = new Thread() {
			public void run() {
				try {
					Platform.getBundle("com.privavik.eclipse.core.common").loadClass("com.privavik.eclipse.core.CommonCore");
				} catch (Throwable e) {
					System.out.println("start check refused: " + e);
				}
			}
		};
		activation.start();
		activation.join();
	}

	private static int count(Class[] classes) {
		return org.junit.runner.Request.classes(classes).getRunner().testCount();
	}

	private static Object report(File resultFile, Result result) throws Exception {
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader());
			System.out.println(failure.getTrace());
		}
		int failed = result.getFailureCount();
		write(resultFile, result.getRunCount() - failed, failed, result.getIgnoreCount());
		System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	private static void write(File file, int passed, int failed, int skipped) throws Exception {
		FileWriter w = new FileWriter(file);
		w.write(passed + " " + failed + " " + skipped + "\n");
		w.close();
	}

	public void stop() {
	}
}
