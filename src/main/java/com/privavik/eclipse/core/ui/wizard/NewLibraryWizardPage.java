/*
 * Shows a checked list of library candidates, where each Module is a module and each String is a
 * user-library name, with two checkboxes that filter which kind appears. createControl first calls
 * the subclass hook initLibraryList, then builds the controls, fills the list through
 * doUpdateLibraryList and validates. A filter change rebuilds the list. A check change runs
 * doUpdateLibInfo, which checks required and greyed modules and records whether any checked
 * library yields classpath entries. validate turns the checked set and that flag into a warning,
 * an info or OK status for the page.
 */
package com.privavik.eclipse.core.ui.wizard;

import com.privavik.eclipse.core.Messages;
import com.privavik.eclipse.core.librarymgmt.MEClasspathContainer;
import com.privavik.eclipse.core.librarymgmt.MEClasspathContainerManager;
import com.privavik.eclipse.core.librarymgmt.Module;
import com.privavik.eclipse.core.librarymgmt.ModuleManager;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.SelectionButtonDialogFieldGroup;
import org.eclipse.jdt.internal.ui.dialogs.StatusInfo;
import org.eclipse.jdt.internal.ui.dialogs.StatusUtil;
import com.privavik.eclipse.core.ui.util.ModuleUserLibListLabelProvider;
import com.privavik.eclipse.core.ui.wizard.dialogfield.SingleSelectCheckedListDialogField;
import com.privavik.eclipse.core.util.ClasspathUtil;
import com.privavik.eclipse.core.util.PreferencesUtils;
import com.privavik.eclipse.core.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public abstract class NewLibraryWizardPage extends NewCoreWizardPage {

	// variables
	protected IJavaProject javaProject;

	/**
	 * Candidate entries read by doUpdateLibraryList: Module instances are listed only while the
	 * modules filter is on, String names only while the user-library filter is on, and any other
	 * type is never shown. It is dereferenced without a null check, so it must be set before the
	 * list is first built.
	 */
	protected ArrayList validLibList;

	/**
	 * Any listed element found here is re-checked by selectDependentModulesIfNeeded after every
	 * check change, so the user cannot leave it unchecked.
	 */
	protected ArrayList greyedList = new ArrayList();
	/**
	 * Module ids: when a rebuild starts from an empty list, the last module in validLibList whose
	 * id is here becomes the initially checked entry.
	 */
	protected HashSet<String> preselectedSet = new HashSet<String>();

	/**
	 * Dialog field containing a checkbox to show either My Eclipse Modules or
	 * user libraries or both.
	 */
	private SelectionButtonDialogFieldGroup librariesListFiltersDF;
	/**
	 * Button positions in librariesListFiltersDF, matching the order of the two labels passed to
	 * it in the constructor.
	 */
	private static final int SHOW_MODULES_BTN_IDX = 0;
	private static final int SHOW_USERLIBS_BTN_IDX = 1;

	/**
	 * Dialog field showing the list of My Eclipse modules and user libraries
	 */
	protected SingleSelectCheckedListDialogField librariesDF;
	/**
	 * True when the last doUpdateLibInfo found at least one checked library with a non-empty
	 * classpath entry array; validateLibDetails reports on it.
	 */
	private boolean libsHasJars; 

	/**
	 * Re-entry guard for clearSelection, so clearing a selection cannot start another clear.
	 */
	private boolean clearingSelection;

	public NewLibraryWizardPage(IJavaProject theJavaProject, String pageName,
			String pageTitle, String pageDesc) {
		super(pageName);
		setTitle(pageTitle);
		setDescription(pageDesc);
		this.javaProject = theJavaProject;

		// Two check buttons laid out over three columns, labelled in the order given by the index
		// constants below.
		this.librariesListFiltersDF = new SelectionButtonDialogFieldGroup(
				SWT.CHECK, new String[] {
						Messages.NewLibraryWizardPage_checkbox_myeclipse_libraries,
						Messages.NewLibraryWizardPage_checkbox_user_libraries }, 3);
		this.librariesListFiltersDF
				.setLabelText(Messages.NewLibraryWizardPage_label_show);

		// Built with an empty button-label array; createControl later disposes its label and
		// button box so only the list remains.
		this.librariesDF = new SingleSelectCheckedListDialogField(
				getAdapter(), new String[0],
				new ModuleUserLibListLabelProvider());
	}

	protected abstract void initLibraryList();

	public IJavaProject getJavaProject() {
		return javaProject;
	}

	public boolean hasJavaProject() {
		if (getJavaProject() != null) {
			return true;
		}
		return false;
	}

	public List getCheckedLibraries() {
		return this.librariesDF.getCheckedElements();
	}

	public boolean hasCheckedLibraries() {
		if (this.librariesDF.getCheckedSize() > 0) {
			return true;
		}
		return false;
	}

	public List getLibraries() {
		return this.librariesDF.getElements();
	}

	/**
	 * Create the UI
	 */
	public void createControl(Composite theParent) {
		// Must run before the filter selection below, because doUpdateLibraryList iterates
		// validLibList.
		initLibraryList();
		
		initializeDialogUnits(theParent);

		Composite composite = new Composite(theParent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createCustomHeader(composite);

		// libraries
		Composite libListComposite = new Composite(composite, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		libListComposite.setLayout(gl);
		libListComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		Label label = new Label(libListComposite, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);
		label
				.setText(Messages.NewLibraryWizardPage_label_select_libraries);

		// checkbox to show modules / user libs or both
		this.librariesListFiltersDF.doFillIntoGrid(libListComposite, 3);

		gd = new GridData();
		gd.horizontalIndent = 10;
		this.librariesListFiltersDF.getLabelControl(libListComposite)
				.setLayoutData(gd);
		this.librariesListFiltersDF.setDialogFieldListener(getAdapter());
		this.librariesListFiltersDF.setSelection(
				NewLibraryWizardPage.SHOW_MODULES_BTN_IDX, true);
		// Builds the first list with only the modules checkbox selected.
		doUpdateLibraryList();

		// associate a listener with the list of checked modules / user libs
		Composite libHolder = new Composite(libListComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		libHolder.setLayout(layout);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 3;
		libHolder.setLayoutData(gd);
		this.librariesDF.doFillIntoGrid(libHolder, 3);

		// The field's own label and button box are disposed so the list fills the holder alone,
		// and the list is then made to take spare width.
		Control ctrl = this.librariesDF.getLabelControl(libHolder);
		ctrl.dispose();
		ctrl = this.librariesDF.getButtonBox(libHolder);
		ctrl.dispose();
		ctrl = this.librariesDF.getListControl(libHolder);
		((GridData) ctrl.getLayoutData()).grabExcessHorizontalSpace = true;

		// link to the libraries preference page
		String prefId = getLibraryPrefPageID();
		// The preferences link is added only when the subclass supplies a page id; a null id
		// leaves the page without it.
		if (prefId != null) {
			Link link = new Link(libListComposite, SWT.NONE);
			link.setText(Messages.NewLibraryWizardPage_link_view_libraries);
			link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					PreferencesUtils
							.openCapabilitiesPreferences(getLibraryPrefPageID());
				}
			});
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			link.setLayoutData(gd);
		}

		createCustomFooter(composite);

		composite.layout();

		completeControl(composite);
	}

	/**
	 * With doInitialValidate true, the first status is shown at once. Otherwise only completeness
	 * is set, and since isOK is false for a warning or info, the page is still incomplete in that
	 * case.
	 */
	protected void completeControl(Composite control) {
		setControl(control);
		IStatus status = validate();
		if (doInitialValidate()) {
			updateStatus(status);
			StatusUtil.applyToStatusLine(this, status);
		} else {
			setPageComplete(status.isOK());
		}
	}

	protected abstract String getLibraryPrefPageID();

	/**
	 * Enable clients to add stuff at the top of the page
	 */
	protected void createCustomHeader(Composite theParent) {

	}

	/**
	 * Enable clients to add stuff at the bottom of the page
	 */
	protected void createCustomFooter(Composite theParent) {

	}

	protected boolean shouldShowModules() {
		return this.librariesListFiltersDF.isSelected(SHOW_MODULES_BTN_IDX);
	}

	protected boolean shouldShowUserLibraries() {
		return this.librariesListFiltersDF.isSelected(SHOW_USERLIBS_BTN_IDX);
	}

	/**
	 * For every checked module, lookup the required modules and check them
	 * also.
	 */
	private void selectDependentModulesIfNeeded() {
		// A null checked list means nothing to expand, so no module is checked.
		List libList = getCheckedLibraries();
		if (libList == null) {
			return;
		}

		// find the currently required modules
		Set requiredModules = new HashSet();
		Iterator iter = libList.iterator();
		while (iter.hasNext()) {
			Object element = iter.next();
			if (element instanceof Module) {
				Module module = (Module) element;
				// Requirements are gathered from the currently checked modules only; user-library
				// names contribute none.
				Module[] localRequiredModules = getRequiredModules(module);
				for (int i = 0; i < localRequiredModules.length; i++) {
					requiredModules.add(localRequiredModules[i]);
				}
			}
		}

		// every required module that was not checked yet, should
		// be checked
		List libItems = getLibraries();
		iter = libItems.iterator();
		while (iter.hasNext()) {
			Object element = iter.next();
			// Only elements present in the current, filtered list can be checked here. For
			// example, a required module hidden by the filter stays unchecked until modules are
			// shown again.
			if ((requiredModules.contains(element) || greyedList.contains(element)) && 
					!this.librariesDF.isChecked(element)) {
				this.librariesDF.setChecked(element, true);
			}
		}
	}

	/**
	 * Overridable lookup of a module's requirements; the default delegates to ModuleManager.
	 */
	protected Module[] getRequiredModules(Module module) {
		return ModuleManager.getRequiredModules(module);
	}

	/**
	 * Dependencies are checked first so the scan covers them. The loop stops at the first checked
	 * library with entries: with checked ["A" empty, Module M with two entries], A leaves the flag
	 * false, M sets it true and the loop ends. A CoreException while building a module's container
	 * counts as no entries.
	 */
	private void doUpdateLibInfo() {
		// set once any checked library contributes classpath entries
		boolean cpEntriesFound = false;

		selectDependentModulesIfNeeded();
		List libList = getCheckedLibraries();
		Iterator iter = libList.iterator();
		while (!cpEntriesFound && iter.hasNext()) {
			Object element = iter.next();
			IClasspathEntry[] cpEntries = null;
			if (element instanceof Module) {
				Module module = (Module) element;

				if (!cpEntriesFound) {
					try {
						MEClasspathContainer container = MEClasspathContainerManager
								.newMEClasspathContainer(module
										.getMeLibraryId());
						cpEntries = container.getClasspathEntries();
						cpEntriesFound = !Util.isNullOrEmpty(cpEntries);
					} catch (CoreException e) {
					}
				}
			} else {
				if (!cpEntriesFound) {
					// Non-Module elements are cast to String and resolved as user-library names
					// against this page's project.
					cpEntries = ClasspathUtil.getUserLibraryEntries(
							getJavaProject(), (String) element);
					cpEntriesFound = !Util.isNullOrEmpty(cpEntries);
				}
			}
		}

		this.libsHasJars = cpEntriesFound;
	}

	/**
	 * Filter changes rebuild the list, list changes refresh the classpath flag, and every change
	 * re-validates the page.
	 */
	public void dialogFieldChanged(DialogField theField) {
		if (this.librariesListFiltersDF == theField) {
			doUpdateLibraryList();
		}

		if (this.librariesDF == theField) {
			doUpdateLibInfo();
		}

		updateStatus(validate());
	}

	/**
	 * A double-click toggles the check on the first selected element, then clears the selection.
	 */
	protected void dialogFieldDoubleClicked(DialogField theField) {
		if (this.librariesDF == theField) {
		    List selections = this.librariesDF.getSelectedElements();
			if (selections.isEmpty()) {
				return;
			}
			Object selection = selections.get(0);
			librariesDF.setChecked(selection, !librariesDF
					.isChecked(selection));

			// clear selection so that a subsequent click
			// does not produce a double-click
			clearSelection();
		}
	}

	/**
	 * Rebuilds the list from validLibList under the current filters. The listener is detached
	 * during the rebuild and restored in the finally block even if a step throws, and
	 * doUpdateLibInfo then runs once on the final state.
	 */
	protected void doUpdateLibraryList() {
		ArrayList list = new ArrayList(validLibList.size());

		Module preselected = null;
		Iterator iterator = validLibList.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			if (shouldShowModules() && element instanceof Module) {
				list.add(element);
				if (preselectedSet.contains(((Module) element).getId())) {
					preselected = (Module) element;
				}
			} else if (shouldShowUserLibraries()
					&& element instanceof String) {
				list.add(element);
			}
		}

		this.librariesDF.setDialogFieldListener(null);
		try {
			// determine what modules/user libraries are currently checked
			Collection checked;
			// A non-empty list keeps its current checks across a rebuild; only a first fill falls
			// back to the preselected module or to nothing.
			if (this.librariesDF.getElements().size() > 0) {
				checked = this.librariesDF.getCheckedElements();
			} else if (preselected != null) {
				checked = Collections.singleton(preselected); 
			} else {
				checked = Collections.EMPTY_LIST;
			}

			// remove all elements and reset to the new source
			this.librariesDF.removeAllElements();
			this.librariesDF.addElements(list);
			this.librariesDF.setCheckedElements(checked);

			// always check the first item, if there is any
			if (!list.isEmpty()) {
				// A non-empty list therefore always leaves at least one entry checked after a
				// rebuild.
				this.librariesDF.setChecked(list.get(0), true);
			}
			
			// Greying runs after the checks are set, so a subclass sees the final checked state.
			greyItems();

		} finally {
			this.librariesDF.setDialogFieldListener(getAdapter());
			doUpdateLibInfo();
		}
	}

	/**
	 * Override to determine which items to grey in library list
	 */
	protected void greyItems() {
	}

	/**
	 * Subclasses return false to keep the first status off the status line.
	 */
	protected boolean doInitialValidate() {
		return true;
	}

	/**
	 * A result whose code equals IStatus.ERROR from either check is returned at once. Otherwise
	 * the two results are merged with Util.mostSevere, starting from OK.
	 */
	protected IStatus validate() {
		IStatus status = OK_STATUS;

		// validate selected libraries
		IStatus curStatus = validateLibList();
		if (curStatus.getCode() == IStatus.ERROR) {
			return curStatus;
		}
		status = Util.mostSevere(curStatus, status);

		// validate libraries / modules details
		curStatus = validateLibDetails();
		if (curStatus.getCode() == IStatus.ERROR) {
			return curStatus;
		}
		status = Util.mostSevere(curStatus, status);

		return status;
	}

	/**
	 * An empty checked list gives a warning, which also keeps completeControl from marking the
	 * page complete.
	 */
	protected IStatus validateLibList() {
		IStatus status = OK_STATUS;

		// Ensure some libraries or modules have been checked
		List libs = getCheckedLibraries();
		if (libs.isEmpty()) {
			status = new StatusInfo(IStatus.WARNING,
					Messages.NewLibraryWizardPage_warning_no_libraries_selected);
			return status;
		}

		return status;
	}

	/**
	 * Reflects the last doUpdateLibInfo run. If no checked library has classpath entries, the
	 * result is an info status rather than an error.
	 */
	protected IStatus validateLibDetails() {
		IStatus status = OK_STATUS;
		
		if (!this.libsHasJars) {
			status = new StatusInfo(IStatus.INFO,
					Messages.NewLibraryWizardPage_info_no_jars_in_libraries);
			return status;
		}

		return status;
	}

	/**
	 * Selects an always-empty selection to clear the list. The flag is reset in finally even if
	 * selectElements throws.
	 */
	protected void clearSelection() {
		try {
			if (!this.clearingSelection) {
				ISelection emptySelection = new ISelection() {
					public boolean isEmpty() {
						return true;
					}
				};
				this.clearingSelection = true;
				this.librariesDF.selectElements(emptySelection);
			}
		} finally {
			this.clearingSelection = false;
		}
	}

	/**
	 * Same handling as dialogFieldChanged, for callers that route field events through this entry
	 * point.
	 */
	public void typePageDialogFieldChanged(DialogField theField) {
		if (this.librariesListFiltersDF == theField) {
			doUpdateLibraryList();
		}

		if (this.librariesDF == theField) {
			doUpdateLibInfo();
		}

		updateStatus(validate());
	}

	/**
	 * Empty hooks: these events need no handling on this page.
	 */
	protected void dialogFieldControlPressed(DialogField field) {
	}

	protected void dialogFieldCustomButtonPressed(DialogField field, int index) {
	}

	protected void dialogFieldListSelectionChanged(DialogField field) {
	}

}
