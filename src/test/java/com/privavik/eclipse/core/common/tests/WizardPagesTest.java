/*
 * Exercises the Add Library wizard page and the new-library wizard page by driving their widgets
 * directly. setUp creates the TESTLIBS jars and looks up the test plug-in's modules once for the
 * class. open, visibleRows, container and findVisibleCheckTable are the shared helpers, and
 * private fields are reached through InfoPageTest.field. Each test creates its own named project,
 * and those that open a dialog close it in a finally block, so a failed assertion still removes
 * the dialog.
 */
package com.privavik.eclipse.core.common.tests;

import static com.privavik.eclipse.core.common.tests.InfoPageTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privavik.eclipse.core.librarymgmt.FilteredCheckedListDialogField;
import com.privavik.eclipse.core.librarymgmt.MEClasspathContainer;
import com.privavik.eclipse.core.librarymgmt.MELibraryWizardPage;
import com.privavik.eclipse.core.librarymgmt.Module;
import com.privavik.eclipse.core.librarymgmt.ModuleManager;
import com.privavik.eclipse.core.ui.wizard.dialogfield.SingleSelectCheckedListDialogField;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.core.UserLibrary;
import org.eclipse.jdt.internal.core.UserLibraryManager;
import org.eclipse.jdt.ui.wizards.BuildPathDialogAccess;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Add Library page and the new-library wizard page.
 */
public class WizardPagesTest {

	/**
	 * The jars and the TESTLIBS variable are made before any module lookup; getModules then runs
	 * once before any test asks for a module by name.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		TestSupport.libs();
		ModuleManager.getModules(TestsPlugin.ID);
	}

	/**
	 * Wraps the single page in a throwaway wizard whose finish always succeeds and opens it
	 * without blocking, so the test thread keeps running with the dialog on screen. The caller
	 * must close the returned dialog.
	 */
	static WizardDialog open(final IWizardPage page) {
		Wizard wizard = new Wizard() {
			public void addPages() {
				addPage(page);
			}
			public boolean performFinish() {
				return true;
			}
		};
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Counts the items of the first Table under the page's control, which is the number of rows
	 * the filter leaves.
	 */
	static int visibleRows(IWizardPage page) {
		return WorkbenchHelpersTest.find(page.getControl(), Table.class, null).getItemCount();
	}

	/**
	 * Linear search by container path string, returning null when nothing matches; any element
	 * that is not an MEClasspathContainer throws ClassCastException.
	 */
	static MEClasspathContainer container(List elements, String id) {
		for (Object element : elements) {
			if (((MEClasspathContainer) element).getPath().toString().equals(id)) {
				return (MEClasspathContainer) element;
			}
		}
		return null;
	}

	/**
	 * Two libraries are offered, the search text filters the rows, checked rows survive the
	 * filter, and checking WEB also checks CORE, giving two container entries.
	 */
	@Test
	public void addLibraryPageFiltersChecksRequiredLibrariesAndReturnsEntries() throws Exception {
		IJavaProject project = TestSupport.javaProject("addlib");
		MELibraryWizardPage page = new MELibraryWizardPage();
		page.initialize(project, project.getRawClasspath());
		WizardDialog dialog = open(page);
		try {
			// Read through InfoPageTest.field by name, since the page offers no getter for it.
			FilteredCheckedListDialogField libraries = (FilteredCheckedListDialogField) field(page, "fLibrarySelector");
			assertEquals(2, libraries.getSize());
			assertFalse("nothing checked is an error", page.isPageComplete());

			Text search = WorkbenchHelpersTest.find(page.getControl(), Text.class, null);
			search.setText("web");
			assertEquals(1, visibleRows(page));
			search.setText("test  library");
			assertEquals("spaces act as wildcards", 2, visibleRows(page));
			search.setText("core web");
			assertEquals(0, visibleRows(page));
			search.setText("[web");
			assertEquals("regex characters match themselves", 0, visibleRows(page));
			MEClasspathContainer core = container(libraries.getElements(), TestSupport.CORE);
			MEClasspathContainer web = container(libraries.getElements(), TestSupport.WEB);
			// The filter is still "[web", which shows 0 rows, so checking core brings its row back
			// as the only visible one.
			libraries.setChecked(core, true);
			assertEquals("checked rows stay visible", 1, visibleRows(page));
			libraries.setChecked(core, false);
			assertFalse("unchecking the last library is an error again", page.isPageComplete());
			// The filter is cleared before checking web so both rows are present again.
			search.setText("");

			libraries.setChecked(web, true);
			assertTrue("the required library is checked too", libraries.isChecked(core));
			assertTrue(page.isPageComplete());
			// Two entries: web plus the core library it pulled in.
			IClasspathEntry[] entries = page.getNewContainers();
			assertEquals(2, entries.length);
			assertEquals(IClasspathEntry.CPE_CONTAINER, entries[0].getEntryKind());
			assertTrue(page.finish());
		} finally {
			dialog.close();
		}
	}

	/**
	 * Drives JDT's own Add Library dialog from start to finish. The handler picks the "Privavik
	 * Libraries" page, moves on, checks the core row and finishes, while the action calls
	 * chooseContainerEntries and stores what it returns.
	 */
	@Test
	public void jdtsAddLibraryWizardOffersThePage() throws Exception {
		final IJavaProject project = TestSupport.javaProject("jdtaddlib");
		// A one-slot array lets the anonymous Runnable hand its result out.
		final IClasspathEntry[][] result = new IClasspathEntry[1][];
		WorkbenchHelpersTest.whileModal("Add Library", new WorkbenchHelpersTest.ShellHandler() {
			public void handle(Shell shell) {
				org.eclipse.swt.widgets.List pages = WorkbenchHelpersTest.find(shell, org.eclipse.swt.widgets.List.class, null);
				// Setting an SWT selection sends no event, so the Selection event is sent by hand
				// for the dialog to react.
				pages.setSelection(Arrays.asList(pages.getItems()).indexOf("Privavik Libraries"));
				pages.notifyListeners(SWT.Selection, new Event());
				PreferencePagesTest.press(shell, "Next");
				// Only a visible table with the CHECK style is accepted, so hidden tables
				// elsewhere in the dialog are skipped.
				Table libraries = findVisibleCheckTable(shell);
				TableItem core = null;
				for (TableItem item : libraries.getItems()) {
					if (item.getText().equals("Test Core Library")) {
						core = item;
					}
				}
				// core stays null if no row has that text, and this line then throws inside the
				// handler, which whileModal stores as the failure.
				core.setChecked(true);
				// setChecked sends no event, so a Selection event carrying the item and detail
				// CHECK is sent for the table's listeners to see the check.
				Event check = new Event();
				check.item = core;
				check.detail = SWT.CHECK;
				libraries.notifyListeners(SWT.Selection, check);
				PreferencePagesTest.press(shell, "Finish");
			}
		}, new Runnable() {
			public void run() {
				result[0] = BuildPathDialogAccess.chooseContainerEntries(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						project, new IClasspathEntry[0]);
			}
		});
		assertNotNull(result[0]);
		assertEquals(1, result[0].length);
		assertEquals(TestSupport.CORE, result[0][0].getPath().toString());
	}

	/**
	 * Depth first; the first matching control wins, and null comes back when none matches.
	 */
	static Table findVisibleCheckTable(org.eclipse.swt.widgets.Control control) {
		if (control instanceof Table && (control.getStyle() & SWT.CHECK) != 0 && control.isVisible()) {
			return (Table) control;
		}
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (org.eclipse.swt.widgets.Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				Table found = findVisibleCheckTable(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * NewLibPage preselects web and greys core. The page must check the first row and the
	 * preselected one, and it re-checks core after it is unchecked.
	 */
	@Test
	public void newLibraryPageChecksFirstPreselectedRequiredAndGreyedModules() throws Exception {
		IJavaProject project = TestSupport.javaProject("newlib");
		Module core = ModuleManager.getModule("core");
		Module web = ModuleManager.getModule("web");
		TestLibraryPages.NewLibPage page = new TestLibraryPages.NewLibPage(project, "web");
		page.greyCore = true;
		WizardDialog dialog = open(page);
		try {
			SingleSelectCheckedListDialogField libraries = (SingleSelectCheckedListDialogField) field(page, "librariesDF");
			// The expected list is exactly core then web, although initLibraryList also appends
			// "EMPTYLIB".
			assertEquals("modules only", Arrays.asList(core, web), page.getLibraries());
			assertTrue("the preselected module", libraries.isChecked(web));
			assertTrue("the first row", libraries.isChecked(core));
			libraries.setChecked(core, false);
			assertTrue("greyed modules are checked again", libraries.isChecked(core));
			assertEquals(IMessageProvider.NONE, page.getMessageType());
		} finally {
			dialog.close();
		}
	}

	/**
	 * With no preselection only core starts checked. Switching to user libraries and away from
	 * modules leaves EMPTYLIB, whose lack of jars gives an information message, and a double click
	 * then unchecks it, which gives a warning.
	 */
	@Test
	public void newLibraryPageFiltersTogglesAndReportsItsStatus() throws Exception {
		IJavaProject project = TestSupport.javaProject("newlib2");
		// EMPTYLIB is registered as a user library with no entries before the page opens; the
		// information message below depends on that.
		UserLibraryManager.setUserLibrary("EMPTYLIB", new UserLibrary(new IClasspathEntry[0], false), null);
		final TestLibraryPages.NewLibPage page = new TestLibraryPages.NewLibPage(project, null);
		WizardDialog dialog = open(page);
		try {
			SingleSelectCheckedListDialogField libraries = (SingleSelectCheckedListDialogField) field(page, "librariesDF");
			Module core = ModuleManager.getModule("core");
			assertEquals(Arrays.asList(core), page.getCheckedLibraries());

			Button userLibs = WorkbenchHelpersTest.find(page.getControl(), Button.class, "User libraries");
			userLibs.setSelection(true);
			// setSelection sends no event, so Selection is sent by hand for the page to rebuild
			// its list.
			userLibs.notifyListeners(SWT.Selection, null);
			// Three rows: core, web and EMPTYLIB.
			assertEquals(3, page.getLibraries().size());
			Button modules = WorkbenchHelpersTest.find(page.getControl(), Button.class, "Privavik libraries");
			modules.setSelection(false);
			modules.notifyListeners(SWT.Selection, null);
			assertEquals(Arrays.asList("EMPTYLIB"), page.getLibraries());
			assertTrue("the first row is checked", libraries.isChecked("EMPTYLIB"));
			assertEquals("a library without jars informs", IMessageProvider.INFORMATION, page.getMessageType());
			assertEquals("The selected libraries hold no JARs.", page.getMessage());

			libraries.selectElements(new StructuredSelection("EMPTYLIB"));
			page.doubleClick();
			assertFalse("a double click toggles the row", libraries.isChecked("EMPTYLIB"));
			assertEquals(IMessageProvider.WARNING, page.getMessageType());
			assertEquals("No library is selected.", page.getMessage());

			// Activating the page's link must open a modal shell titled Preferences, which CLOSE
			// shuts; whileModal fails if none appears.
			WorkbenchHelpersTest.whileModal("Preferences", WorkbenchHelpersTest.CLOSE, new Runnable() {
				public void run() {
					WorkbenchHelpersTest.find(page.getControl(), Link.class, null).notifyListeners(SWT.Selection, null);
				}
			});
		} finally {
			dialog.close();
		}
	}
}
