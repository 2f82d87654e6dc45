/*
 * Supplies concrete subclasses of three library-page base classes, each wired to the modules
 * ModuleManager reports for the tests' plug-in ID. The package-private helpers store() and
 * modules() are the shared lookups the pages use. Page2 hands its base class two module sets and a
 * readme path. NewLibPage fills the base wizard page's library, preselected and greyed lists. Page
 * builds its own controls, registering one editor pair per module in the base class's maps before
 * initModules runs.
 */
package com.privavik.eclipse.core.common.tests;

import com.privavik.eclipse.core.librarymgmt.MEClasspathContainerManager;
import com.privavik.eclipse.core.librarymgmt.MELibraryPreferencePage;
import com.privavik.eclipse.core.librarymgmt.MELibraryPreferencePage2;
import com.privavik.eclipse.core.librarymgmt.Module;
import com.privavik.eclipse.core.librarymgmt.ModuleManager;
import com.privavik.eclipse.core.ui.preference.MELibraryFieldEditor;
import com.privavik.eclipse.core.ui.preference.TldsFieldEditor;
import com.privavik.eclipse.core.ui.wizard.NewLibraryWizardPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.ComboDialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The library preference pages as the plug-ins that define libraries subclass them.
 */
public final class TestLibraryPages {

	/**
	 * Only static helpers and nested page classes live here, so no instance is made.
	 */
	private TestLibraryPages() {
	}

	/**
	 * Casts the plug-in object Platform returns for TestsPlugin.ID to AbstractUIPlugin to reach
	 * its preference store. Page's library and tag-library editors and both of Page2's module sets
	 * are given this same store.
	 */
	static IPreferenceStore store() {
		return ((AbstractUIPlugin) Platform.getPlugin(TestsPlugin.ID)).getPreferenceStore();
	}

	/**
	 * Every module ModuleManager reports for the tests' plug-in ID. Page2's "All" set,
	 * NewLibPage's list and Page's editors all start from this call.
	 */
	static Module[] modules() {
		return ModuleManager.getModules(TestsPlugin.ID);
	}

	/** Two tabs: the base modules and the web modules; a readme for the first only. */
	public static class Page2 extends MELibraryPreferencePage2 {

		/**
		 * Static so a test can set the file before the page asks for a readme. getReadmePath reads
		 * it on every call, so it must be non-null by then or a NullPointerException follows.
		 */
		static File readme;

		/**
		 * Builds the two tabs in order: a "Base" set limited to the modules ModuleManager files
		 * under "base", then an "All" set of every module. Both pass "TESTLIBS" and the shared
		 * store, and a new list of new ModuleSet objects is made on each call.
		 */
		protected List getModules() {
			List sets = new ArrayList();
			sets.add(new ModuleSet("Base", "base", ModuleManager.getModules(TestsPlugin.ID, "base"), "TESTLIBS", store()));
			sets.add(new ModuleSet("All", "all", modules(), "TESTLIBS", store()));
			return sets;
		}

		/**
		 * Forwards to ModuleManager with the tests' plug-in ID, the same ID getModules reads from.
		 */
		protected void flushModules() {
			ModuleManager.flushModules(TestsPlugin.ID);
		}

		/**
		 * For version "base" the title is "Readme base".
		 */
		protected String getReadmeTitle(String version) {
			return "Readme " + version;
		}

		/**
		 * The "base" version gets the readme file's own absolute path, and any other version gets
		 * that path plus ".missing", so …/readme.txt becomes …/readme.txt.missing. Nothing here
		 * creates that file, which is how only the first tab has a readme.
		 */
		protected IPath getReadmePath(String version) {
			return new Path(readme.getAbsolutePath() + ("base".equals(version) ? "" : ".missing"));
		}
	}

	/** The new-library wizard page of a plug-in: its modules and one user library. */
	public static class NewLibPage extends NewLibraryWizardPage {

		/**
		 * Set by a test before the page builds its lists; when true, greyItems adds the "core"
		 * module to greyedList.
		 */
		boolean greyCore;

		/**
		 * A null preselection leaves preselectedSet untouched; otherwise the single name is added,
		 * so "web" marks the web module.
		 */
		public NewLibPage(IJavaProject project, String preselected) {
			super(project, "newlib", "New Library", "Choose libraries");
			if (preselected != null) {
				preselectedSet.add(preselected);
			}
		}

		/**
		 * The list holds Module objects followed by the string "EMPTYLIB", so it mixes two element
		 * types. Wrapping in a new ArrayList is needed because add on the fixed-size Arrays.asList
		 * view would throw UnsupportedOperationException.
		 */
		protected void initLibraryList() {
			validLibList = new ArrayList(java.util.Arrays.asList(modules()));
			validLibList.add("EMPTYLIB");
		}

		/**
		 * Points the page's preferences link at JDT's user library preference page ID.
		 */
		protected String getLibraryPrefPageID() {
			return "org.eclipse.jdt.ui.preferences.UserLibraryPreferencePage";
		}

		/**
		 * Looks the module up by its "core" name each time this runs; with greyCore false nothing
		 * is greyed.
		 */
		protected void greyItems() {
			if (greyCore) {
				greyedList.add(ModuleManager.getModule("core"));
			}
		}

		/**
		 * Lets a test run the page's double-click handling for the library list without
		 * synthesizing mouse events.
		 */
		public void doubleClick() {
			dialogFieldDoubleClicked(librariesDF);
		}
	}

	/** The older page: a module combo over library and tag-library editors. */
	public static class Page extends MELibraryPreferencePage {

		/**
		 * Read-only combo of the modules; its listener hands selection changes to doModuleSelected
		 * along with both stacks.
		 */
		ComboDialogField modulesDF = new ComboDialogField(SWT.READ_ONLY);
		/**
		 * Each gets one child composite per module, stacked by the matching StackLayout below.
		 */
		Composite libraryPage, tagLibraryPage;
		StackLayout libraryLayout = new StackLayout(), tagLibraryLayout = new StackLayout();

		/**
		 * Lays out a two-column grid with the combo across both columns, then the library stack
		 * and the tag-library stack beneath it. For each module it adds one child to each stack,
		 * builds both editors, loads them from the shared store and records them in the base class
		 * maps keyed by that module. The listener is set only after the loop, so any change it
		 * handles finds every module's editors already in the maps.
		 */
		protected Control createContents(Composite parent) {
			// Taken once and made final so the anonymous listener sees the same array the loop
			// filled the maps from.
			final Module[] modules = modules();
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			modulesDF.doFillIntoGrid(composite, 2);
			libraryPage = stack(composite, libraryLayout);
			tagLibraryPage = stack(composite, tagLibraryLayout);
			for (int i = 0; i < modules.length; i++) {
				Composite lib = new Composite(libraryPage, SWT.NONE);
				lib.setLayout(new GridLayout(3, false));
				// The editor gets the module's library ID, the "TESTLIBS" variable and the
				// preference key MEClasspathContainerManager derives from that ID. load() reads
				// from the store, so setPreferenceStore must come first.
				MELibraryFieldEditor editor = new MELibraryFieldEditor(modules[i].getMeLibraryId(), "TESTLIBS",
						MEClasspathContainerManager.containerId2ClasspathPreferenceKey(modules[i].getMeLibraryId()), "", lib);
				editor.setPreferencePage(this);
				editor.setPreferenceStore(store());
				editor.load();
				libraryEditorMap.put(modules[i], editor);
				Composite tags = new Composite(tagLibraryPage, SWT.NONE);
				tags.setLayout(new GridLayout(2, false));
				// The tag-library editor takes its key from ModuleManager for this module and is
				// likewise loaded only after its store is set.
				TldsFieldEditor tlds = new TldsFieldEditor(ModuleManager.getModuleTagLibraryPrefKey(modules[i]), "TLDs", tags);
				tlds.setPreferenceStore(store());
				tlds.load();
				tagLibraryEditorMap.put(modules[i], tlds);
			}
			modulesDF.setDialogFieldListener(new IDialogFieldListener() {
				public void dialogFieldChanged(DialogField field) {
					doModuleSelected(modules, modulesDF, libraryPage, libraryLayout, tagLibraryPage, tagLibraryLayout);
				}
			});
			initModules(modulesDF, modules);
			return composite;
		}

		/**
		 * Spans both grid columns and fills the space, so the stacked child on top takes the full
		 * width under the combo.
		 */
		private static Composite stack(Composite parent, StackLayout layout) {
			Composite page = new Composite(parent, SWT.NONE);
			page.setLayout(layout);
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = 2;
			page.setLayoutData(gd);
			return page;
		}
	}
}
