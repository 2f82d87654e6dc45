package com.privavik.eclipse.core.common.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.privavik.eclipse.core.common.tests.InfoPageTest.field;

import com.privavik.eclipse.appserver.AppServerInfoProviderFactory;
import com.privavik.eclipse.core.librarymgmt.Module;
import com.privavik.eclipse.core.librarymgmt.ModuleManager;
import com.privavik.eclipse.core.ui.preference.MECPListLabelProvider;
import com.privavik.eclipse.core.ui.preference.MELibraryFieldEditor;
import com.privavik.eclipse.core.ui.preference.TldsFieldEditor;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListElement;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListElementAttribute;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListLabelProvider;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.ComboDialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.TreeListDialogField;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library preference pages and their field editors.
 */
public class PreferencePagesTest {

	private static final String CORE_KEY = TestSupport.CORE + ".classpath";

	@BeforeClass
	public static void setUp() throws Exception {
		TestSupport.libs();
		ModuleManager.getModules(TestsPlugin.ID);
	}

	static PreferenceDialog open(PreferencePage page) {
		((IWorkbenchPreferencePage) page).init(PlatformUI.getWorkbench());
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("page", page));
		PreferenceDialog dialog = new PreferenceDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), manager);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	static TreeListDialogField tree(MELibraryFieldEditor editor) throws Exception {
		return (TreeListDialogField) field(editor, "libraryTreeList");
	}

	static void press(Composite parent, String label) {
		Button button = WorkbenchHelpersTest.find(parent, Button.class, label);
		assertTrue(label + " enabled", button.isEnabled());
		button.notifyListeners(SWT.Selection, null);
	}

	/** Selects the rows of these elements in the tree below the composite, as a user does. */
	static void select(Composite parent, Object... elements) {
		org.eclipse.swt.widgets.Tree tree = WorkbenchHelpersTest.find(parent, org.eclipse.swt.widgets.Tree.class, null);
		java.util.List items = new java.util.ArrayList();
		for (org.eclipse.swt.widgets.TreeItem item : tree.getItems()) {
			org.eclipse.swt.widgets.Event expand = new org.eclipse.swt.widgets.Event();
			expand.item = item;
			tree.notifyListeners(SWT.Expand, expand);
			item.setExpanded(true);
			collect(item, java.util.Arrays.asList(elements), items);
		}
		tree.setSelection((org.eclipse.swt.widgets.TreeItem[]) items.toArray(new org.eclipse.swt.widgets.TreeItem[items.size()]));
		org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
		event.item = (org.eclipse.swt.widgets.TreeItem) items.get(0);
		tree.notifyListeners(SWT.Selection, event);
	}

	private static void collect(org.eclipse.swt.widgets.TreeItem item, java.util.List elements, java.util.List items) {
		if (elements.contains(item.getData())) {
			items.add(item);
		}
		for (org.eclipse.swt.widgets.TreeItem child : item.getItems()) {
			collect(child, elements, items);
		}
	}

	/** Chooses a combo item as a user does. */
	static void choose(ComboDialogField field, int index) {
		org.eclipse.swt.widgets.Combo combo = field.getComboControl(null);
		combo.select(index);
		combo.notifyListeners(SWT.Modify, null);
		combo.notifyListeners(SWT.Selection, null);
	}

	static String jarName(Object element) {
		return ((CPListElement) element).getPath().lastSegment();
	}

	@Test
	public void tabbedPageSwitchesEditorsShowsReadmesRestoresAndStores() throws Exception {
		TestLibraryPages.Page2.readme = new File(TestSupport.libs(), "readme.txt");
		FileWriter w = new FileWriter(TestLibraryPages.Page2.readme);
		w.write("About these libraries");
		w.close();
		IJavaProject project = TestSupport.javaProject("prefs2", JavaCore.newContainerEntry(new Path(TestSupport.CORE)));
		JavaCore.getClasspathContainer(new Path(TestSupport.CORE), project);
		final TestLibraryPages.Page2 page = new TestLibraryPages.Page2();
		PreferenceDialog dialog = open(page);
		Map editors = (Map) field(page, "libraryEditorMap");
		Module core = ModuleManager.getModule("core");
		Module web = ModuleManager.getModule("web");
		try {
			TabFolder folder = (TabFolder) field(page, "folder");
			assertEquals(2, folder.getItemCount());
			assertEquals("Base", folder.getItem(0).getText());

			folder.setSelection(1);
			List sets = (List) field(page, "moduleSets");
			Object allSet = sets.get(1);
			ComboDialogField combo = (ComboDialogField) field(allSet, "comboDF");
			StackLayout layout = (StackLayout) field(allSet, "layout");
			choose(combo, 1);
			assertSame(((MELibraryFieldEditor) editors.get(web)).getParentComposite(), layout.topControl);
			choose(combo, 0);
			assertSame(((MELibraryFieldEditor) editors.get(core)).getParentComposite(), layout.topControl);

			final Composite allTab = (Composite) folder.getItem(1).getControl();
			WorkbenchHelpersTest.whileModal("Readme", WorkbenchHelpersTest.CLOSE, new Runnable() {
				public void run() {
					press(allTab, "View Readme");
				}
			});
			folder.setSelection(0);
			press((Composite) folder.getItem(0).getControl(), "View Readme");
			Shell readme = null;
			for (Shell shell : WorkbenchHelpersTest.display().getShells()) {
				if (shell.getText().equals("Readme base")) {
					readme = shell;
				}
			}
			assertNotNull("the readme shows", readme);
			readme.close();

			MELibraryFieldEditor coreEditor = (MELibraryFieldEditor) editors.get(core);
			TreeListDialogField tree = tree(coreEditor);
			assertEquals(1, tree.getSize());
			tree.addElement(new com.privavik.eclipse.core.ui.preference.MECPListElement(null, null,
					org.eclipse.jdt.core.IClasspathEntry.CPE_LIBRARY, new Path(new File(TestSupport.libs(), "extra.jar").getAbsolutePath()), null));
			assertTrue(page.performOk());
			assertTrue(TestLibraryPages.store().getString(CORE_KEY), TestLibraryPages.store().getString(CORE_KEY).endsWith(";TESTLIBS/extra.jar"));
			assertEquals("projects see the new jars", 2, JavaCore.getClasspathContainer(new Path(TestSupport.CORE), project).getClasspathEntries().length);

			tree.removeElement(tree.getElement(0));
			press(dialog.getShell(), "Defaults");
			assertEquals("defaults restored", 1, tree(coreEditor).getSize());
			assertTrue(page.performOk());
			assertTrue("Restore Defaults stores the default", TestLibraryPages.store().isDefault(CORE_KEY));
			tree.addElement(new com.privavik.eclipse.core.ui.preference.MECPListElement(null, null,
					org.eclipse.jdt.core.IClasspathEntry.CPE_LIBRARY, new Path(new File(TestSupport.libs(), "web.jar").getAbsolutePath()), null));
			assertTrue(page.performOk());
			assertTrue("an edit after Restore Defaults is stored", TestLibraryPages.store().getString(CORE_KEY).endsWith(";TESTLIBS/web.jar"));
			assertEquals("projects see it", 2, JavaCore.getClasspathContainer(new Path(TestSupport.CORE), project).getClasspathEntries().length);
			press(dialog.getShell(), "Defaults");
			select(coreEditor.getParentComposite(), ((CPListElement) tree.getElement(0)).findAttributeElement(CPListElement.JAVADOC));
			press(coreEditor.getParentComposite(), "Remove");
			assertTrue(page.performOk());
			assertEquals("so is an attribute's", "TESTLIBS/core.jar(src=TESTLIBS/core-src.zip,deploy-excludes=srvA,srvB)",
					TestLibraryPages.store().getString(CORE_KEY));
		} finally {
			dialog.close();
			TestLibraryPages.store().setToDefault(CORE_KEY);
		}
	}

	@Test
	public void libraryEditorEditsRemovesMovesAndValidatesJars() throws Exception {
		TestLibraryPages.Page page = new TestLibraryPages.Page();
		PreferenceDialog dialog = open(page);
		try {
			Map editors = (Map) field(page, "libraryEditorMap");
			MELibraryFieldEditor editor = (MELibraryFieldEditor) editors.get(ModuleManager.getModule("core"));
			final TreeListDialogField tree = tree(editor);
			Composite buttons = editor.getParentComposite();
			CPListElement jar = (CPListElement) tree.getElement(0);
			CPListElementAttribute excludes = jar.findAttributeElement("deploy-excludes");
			assertEquals("Server deployment excludes: Server A, Server B", new MECPListLabelProvider().getCPListElementAttributeText(excludes));
			assertNotNull(jar.findAttributeElement(CPListElement.SOURCEATTACHMENT).getValue());
			assertNotNull(jar.findAttributeElement(CPListElement.JAVADOC).getValue());

			select(buttons, excludes);
			final Composite parent = buttons;
			WorkbenchHelpersTest.whileModal("Server Deployment Excludes", new WorkbenchHelpersTest.ShellHandler() {
				public void handle(Shell shell) {
					Table table = WorkbenchHelpersTest.find(shell, Table.class, null);
					assertTrue("both excluded servers are checked", table.getItem(0).getChecked() && table.getItem(1).getChecked());
					table.getItem(0).setChecked(false);
					press(shell, "OK");
				}
			}, new Runnable() {
				public void run() {
					press(parent, "Edit...");
				}
			});
			assertEquals("srvB", jar.getAttribute("deploy-excludes"));
			assertEquals("Server deployment excludes: Server B", new MECPListLabelProvider().getCPListElementAttributeText(excludes));
			jar.setAttribute("deploy-excludes", "srvB,gone");
			assertEquals("an unknown server shows its id", "Server deployment excludes: Server B, gone",
					new MECPListLabelProvider().getCPListElementAttributeText(excludes));

			Object javadoc = jar.getAttribute(CPListElement.JAVADOC);
			String javadocTitle = "Javadoc For '" + new CPListLabelProvider().getText(jar) + "'";
			for (final String answer : new String[] {"Cancel", "OK"}) {
				select(buttons, jar.findAttributeElement(CPListElement.JAVADOC));
				WorkbenchHelpersTest.whileModal(javadocTitle, new WorkbenchHelpersTest.ShellHandler() {
					public void handle(Shell shell) {
						if (answer.equals("OK")) {
							WorkbenchHelpersTest.find(shell, Text.class, (String) javadoc).setText("");
						}
						press(shell, answer);
					}
				}, new Runnable() {
					public void run() {
						press(parent, "Edit...");
					}
				});
				assertEquals("Cancel keeps the javadoc, an empty location clears it", answer.equals("Cancel") ? javadoc : null,
						jar.getAttribute(CPListElement.JAVADOC));
			}

			select(buttons, jar.findAttributeElement(CPListElement.SOURCEATTACHMENT));
			press(buttons, "Remove");
			assertNull("removing an attribute clears it", jar.getAttribute(CPListElement.SOURCEATTACHMENT));
			assertEquals(1, tree.getSize());

			tree.addElement(new com.privavik.eclipse.core.ui.preference.MECPListElement(null, null,
					org.eclipse.jdt.core.IClasspathEntry.CPE_LIBRARY, new Path(new File(TestSupport.libs(), "web.jar").getAbsolutePath()), null));
			select(buttons, tree.getElement(1));
			press(buttons, "Up");
			assertEquals("web.jar", jarName(tree.getElement(0)));
			select(buttons, tree.getElement(0));
			assertFalse("the first cannot move up", WorkbenchHelpersTest.find(buttons, Button.class, "Up").isEnabled());
			press(buttons, "Down");
			assertEquals("core.jar", jarName(tree.getElement(0)));

			select(buttons, tree.getElements().toArray());
			press(buttons, "Remove");
			assertEquals(0, tree.getSize());
			assertFalse("no jar left is an error", page.isValid());
			assertEquals("A library must hold at least one JAR.", page.getErrorMessage());

			press(dialog.getShell(), "Defaults");
			assertEquals(1, tree.getSize());
		} finally {
			dialog.close();
		}
	}

	@Test
	public void olderPageSwitchesBothEditorsAndKeepsApplyDisabled() throws Exception {
		TestLibraryPages.Page page = new TestLibraryPages.Page();
		PreferenceDialog dialog = open(page);
		try {
			Map editors = (Map) field(page, "libraryEditorMap");
			Map tags = (Map) field(page, "tagLibraryEditorMap");
			Module web = ModuleManager.getModule("web");
			choose(page.modulesDF, 1);
			assertSame(((MELibraryFieldEditor) editors.get(web)).getParentComposite(), page.libraryLayout.topControl);
			assertSame(((TldsFieldEditor) tags.get(web)).getParentComposite(), page.tagLibraryLayout.topControl);
			Button apply = WorkbenchHelpersTest.find(page.getControl().getParent(), Button.class, "Apply");
			assertTrue(apply == null || !apply.isEnabled());
		} finally {
			dialog.close();
		}
	}

	/** A TLD editor whose file dialog answers with two files. */
	static class Tlds extends TldsFieldEditor {
		Tlds(Composite parent) {
			super("tlds.test", "TLDs", parent);
		}

		protected String[] getNewTld() {
			return new String[] { makeDisplayPathString("C:\\tld\\x.tld"), "y.tld" };
		}
	}

	@Test
	public void tldEditorInsertsAfterTheSelectionRemovesAndStores() throws Exception {
		Shell shell = new Shell(WorkbenchHelpersTest.display());
		shell.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));
		try {
			Tlds tlds = new Tlds(shell);
			tlds.setPreferenceStore(TestLibraryPages.store());
			org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) field(tlds, "list");
			list.setItems(new String[] { "a.tld", "b.tld" });
			list.select(0);
			press(shell, "Add TLDs...");
			assertArrayEquals(new String[] { "a.tld", "y.tld", "C:/tld/x.tld", "b.tld" }, list.getItems());
			list.deselectAll();
			press(shell, "Add TLDs...");
			assertEquals("without a selection each goes to the top", "y.tld", list.getItem(0));
			list.select(0);
			list.notifyListeners(SWT.Selection, null);
			press(shell, "Remove");
			assertEquals("C:/tld/x.tld", list.getItem(0));
			tlds.store();
			assertEquals("C:/tld/x.tld;a.tld;y.tld;C:/tld/x.tld;b.tld", TestLibraryPages.store().getString("tlds.test"));
			list.setItems(new String[0]);
			tlds.load();
			assertEquals(5, list.getItemCount());
		} finally {
			shell.dispose();
			TestLibraryPages.store().setToDefault("tlds.test");
		}
	}

	@Test
	public void theContributedServerProviderIsCreatedOnce() throws Exception {
		assertTrue(AppServerInfoProviderFactory.getAppServerInfoProvider() instanceof TestServers);
		assertSame(AppServerInfoProviderFactory.getAppServerInfoProvider(), AppServerInfoProviderFactory.getAppServerInfoProvider());
		assertEquals(1, TestServers.created);
	}
}
