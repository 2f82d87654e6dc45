/*
 * Builds shared fixtures: a folder of small jars bound to the TESTLIBS classpath variable, fresh
 * Java projects, and waits that keep the SWT event loop turning. libs() creates the folder on its
 * first call and caches it, so later calls reuse it. javaProject replaces any project of the same
 * name. waitForJobs polls the job manager through spin, which dispatches display events on the UI
 * thread and sleeps otherwise.
 */
package com.privavik.eclipse.core.common.tests;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.widgets.Display;

/**
 * Fixtures the tests share: jars in the TESTLIBS folder and Java projects in the workspace.
 */
public final class TestSupport {

	/**
	 * Container path strings that the tests compare against container and classpath entry paths.
	 */
	public static final String CORE = "melibrary.com.privavik.eclipse.core.common.tests.CORE";
	public static final String WEB = "melibrary.com.privavik.eclipse.core.common.tests.WEB";

	/**
	 * Cached by libs() under the class lock; null until the first call finishes.
	 */
	private static File libs;

	private TestSupport() {
	}

	/** The folder of the test libraries, bound to the classpath variable TESTLIBS. */
	public static synchronized File libs() throws Exception {
		// Creation and binding happen only on the first call. An exception before the assignment
		// leaves libs null, so the next call tries again.
		if (libs == null) {
			File dir = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "testlibs");
			dir.mkdirs();
			// Each file is a one-entry jar whose entry name and content are the same text, so
			// core.jar holds p/core.jar.txt; the .zip is written the same way.
			for (String name : new String[] { "core.jar", "core-src.zip", "web.jar", "extra.jar", "more.jar" }) {
				writeJar(new File(dir, name), "p/" + name + ".txt");
			}
			// Bound only after the files exist, so anything resolving TESTLIBS paths finds them.
			JavaCore.setClasspathVariable("TESTLIBS", new Path(dir.getAbsolutePath()), null);
			libs = dir;
		}
		return libs;
	}

	/**
	 * Overwrites any existing file; the single entry's bytes are the entry name encoded as UTF-8.
	 */
	public static File writeJar(File file, String entry) throws Exception {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		out.putNextEntry(new ZipEntry(entry));
		out.write(entry.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** A new Java project with a src folder, the JRE and the given entries on its build path. */
	public static IJavaProject javaProject(String name, IClasspathEntry... entries) throws Exception {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(name);
		// A leftover project of the same name is deleted with its contents, so each call starts
		// from an empty project.
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// The Java nature is set before JavaCore.create, so the project is a Java project when its
		// classpath is set.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		IJavaProject javaProject = JavaCore.create(project);
		// Build path order is src, then the default JRE, then the caller's entries, so one extra
		// entry gives three in total.
		IClasspathEntry[] classpath = new IClasspathEntry[entries.length + 2];
		classpath[0] = JavaCore.newSourceEntry(src.getFullPath());
		classpath[1] = JavaRuntime.getDefaultJREContainerEntry();
		System.arraycopy(entries, 0, classpath, 2, entries.length);
		// Compiled output goes to the project's bin folder.
		javaProject.setRawClasspath(classpath, project.getFullPath().append("bin"), null);
		return javaProject;
	}

	/**
	 * Returns a new array one longer, with entry last; the input array is only read.
	 */
	public static IClasspathEntry[] append(IClasspathEntry[] entries, IClasspathEntry entry) {
		IClasspathEntry[] result = new IClasspathEntry[entries.length + 1];
		System.arraycopy(entries, 0, result, 0, entries.length);
		result[entries.length] = entry;
		return result;
	}

	/** Waits for the running jobs, dispatching UI events when on the display thread. */
	public static void waitForJobs() {
		// Stops after 60 seconds without failing, so a job that never finishes lets the caller go
		// on.
		long end = System.currentTimeMillis() + 60000;
		while (!Job.getJobManager().isIdle() && System.currentTimeMillis() < end) {
			spin(50);
		}
	}

	/** Lets time pass, dispatching UI events when on the display thread. */
	public static void spin(long millis) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// readAndDispatch returns false when no event was waiting, so the thread sleeps 10 ms
			// instead of looping hot. Off the UI thread display is null and every turn sleeps.
			if (display == null || !display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early.
					return;
				}
			}
		}
	}
}
