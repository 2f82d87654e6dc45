/*
 * Opens the Info property page on real workspace projects and checks its metrics. The counts start
 * at zero with no update time; pressing the update button runs a count that fills the labels and
 * stores the numbers in the project's preference node; and a reopened page shows the stored counts
 * again. Private widgets are read by reflection through field and label. Buttons are pressed by
 * sending selection events, and the test then spins the event loop and waits for jobs so the
 * background count can finish.
 */
package com.privavik.eclipse.core.common.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privavik.eclipse.core.property.InfoProjectPropertiesPage;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

/**
 * The project Info property page and its code metrics.
 */
public class InfoPageTest {

	/**
	 * The id of the property page that open selects in the dialog.
	 */
	private static final String PAGE = "com.privavik.eclipse.core.property.InfoProjectPropertiesPage";

	/** A field of the object's class or of a superclass. */
	static Object field(Object target, String name) throws Exception {
		// Walks from the runtime class up through each superclass, because a widget may be
		// declared in a superclass of the page; NoSuchFieldException is thrown only when no class
		// declares the name.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	static String label(Object page, String name) throws Exception {
		return ((Label) field(page, name)).getText();
	}

	private static void file(IProject project, String path, String text) throws Exception {
		project.getFile(path).create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
	}

	/**
	 * The project has two source folders, src and src2, plus a library jar that must not be
	 * counted. Expected totals: 2 source folders; 2 packages (a and b, while Default sits in the
	 * default package); 4 classes; and 2+5+2+5 = 14 lines, blank lines included.
	 */
	private static IJavaProject metricsProject() throws Exception {
		File jar = TestSupport.writeJar(new File(TestSupport.libs(), "counted-not.jar"), "x/Y.class");
		IJavaProject javaProject = TestSupport.javaProject("metrics", JavaCore.newLibraryEntry(new Path(jar.getAbsolutePath()), null, null));
		IProject project = javaProject.getProject();
		IFolder src2 = project.getFolder("src2");
		// src2 must exist before it is appended to the raw classpath as a source entry.
		src2.create(true, true, null);
		javaProject.setRawClasspath(TestSupport.append(javaProject.getRawClasspath(), JavaCore.newSourceEntry(src2.getFullPath())), null);
		project.getFolder("src/a").create(true, true, null);
		project.getFolder("src2/b").create(true, true, null);
		file(project, "src/Default.java", "public class Default {\n}\n");                  // 2 lines
		file(project, "src/a/A.java", "package a;\n\npublic class A {\n\tint x;\n}\n");   // 5 lines
		file(project, "src2/b/B.java", "package b;\nclass B {}");                           // 2 lines
		file(project, "src2/b/C.java", "package b;\n\n\nclass C {\n}\n");                   // 5 lines
		return javaProject;
	}

	private static PreferenceDialog open(Object element) {
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), (org.eclipse.core.runtime.IAdaptable) element, PAGE, null, null);
		// Not blocking, so open returns at once and the test can drive the page on this thread;
		// each caller closes the dialog in a finally block.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	@Test
	public void updateCountsTheSourcesAndStoresTheCounts() throws Exception {
		IJavaProject javaProject = metricsProject();
		PreferenceDialog dialog = open(javaProject.getProject());
		try {
			InfoProjectPropertiesPage page = (InfoProjectPropertiesPage) dialog.getSelectedPage();
			assertEquals("0", label(page, "srcFolderCntLabel"));
			assertTrue(label(page, "updateTime").endsWith("unavailable"));
			Button update = (Button) field(page, "updateBtn");
			update.notifyListeners(SWT.Selection, null);
			// The count runs in the background. The first spin lets the selection's UI work run,
			// waiting for jobs lets the count end, and the last spin processes any UI events
			// queued by then.
			TestSupport.spin(500);
			TestSupport.waitForJobs();
			TestSupport.spin(200);
			assertEquals("2", label(page, "srcFolderCntLabel"));
			assertEquals("2", label(page, "pkgCntLabel"));
			assertEquals("4", label(page, "classCntLabel"));
			assertEquals("14", label(page, "locLabel"));
			// Once the count ends, the button is enabled again and shows Update.
			assertTrue(update.isEnabled());
			assertEquals("Update", update.getText());
			assertFalse(label(page, "updateTime").endsWith("unavailable"));
		} finally {
			dialog.close();
		}
		// The counts are read after the dialog has closed, which shows they outlive the page in
		// the project's preference scope.
		Preferences node = new ProjectScope(javaProject.getProject()).getNode("com.privavik.eclipse.core");
		assertEquals("2", node.get("srcCnt", null));
		assertEquals("2", node.get("pkgCnt", null));
		assertEquals("4", node.get("clsCnt", null));
		assertEquals("14", node.get("locCnt", null));

		// Opening the dialog on the IJavaProject instead of the IProject reaches the same page id
		// and shows the stored counts.
		dialog = open(javaProject);
		try {
			Object page = dialog.getSelectedPage();
			assertEquals("the stored counts show again", "14", label(page, "locLabel"));
			assertFalse(label(page, "updateTime").endsWith("unavailable"));
		} finally {
			dialog.close();
		}
	}

	@Test
	public void aProjectWithoutJavaNatureIsNotMeasured() throws Exception {
		// The project is created only when missing, so running the test again in the same
		// workspace does not fail on create.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		if (!plain.exists()) {
			plain.create(null);
		}
		plain.open(null);
		PreferenceDialog dialog = open(plain);
		try {
			Object page = dialog.getSelectedPage();
			((Button) field(page, "updateBtn")).notifyListeners(SWT.Selection, null);
			// Without the Java nature no count is made, so the class count stays 0 and no update
			// time is set.
			TestSupport.waitForJobs();
			assertEquals("0", label(page, "classCntLabel"));
			assertTrue(label(page, "updateTime").endsWith("unavailable"));
		} finally {
			dialog.close();
		}
	}
}
