/*
 * Abstract workbench preference page with one tab per module set from the subclass; each tab has a
 * read-only module combo, a stack of library editors (one per module) and a button that opens a
 * readme. The constructor asks getModules for the sets and creates their combos, and init fills
 * each combo and selects its first item. createContents then builds the tabs in list order, so a
 * tab's index is also its set's index in moduleSets. Picking a module raises its editor in the
 * current tab. On OK every editor stores its values, the classpath containers for all library ids
 * are set again on a progress thread, and flushModules runs.
 */
package com.privavik.eclipse.core.librarymgmt;

import com.privavik.eclipse.core.Messages;
import com.privavik.eclipse.core.portability.TabFolderLayout;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener;
import com.privavik.eclipse.core.ui.dialog.SimpleTextViewerDialog;
import com.privavik.eclipse.core.ui.preference.MELibraryFieldEditor;
import com.privavik.eclipse.core.ui.wizard.dialogfield.MEComboDialogField;
import com.privavik.eclipse.core.util.ClasspathUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.util.ExceptionHandler;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public abstract class MELibraryPreferencePage2 extends PreferencePage implements
		IWorkbenchPreferencePage {
	
	/**
	 * Per-tab state: title, version, modules, cpVarName and store come from the subclass, comboDF
	 * is created in the page constructor, and composite and layout are filled in by createContents
	 * once the tab exists.
	 */
	protected class ModuleSet {
		String title;
		String version;
		Module[] modules;
		MEComboDialogField comboDF;
		Composite composite;
		StackLayout layout;
		String cpVarName;
		IPreferenceStore store;
		
		public ModuleSet(String title, String version, Module[] modules, String cpVarName, IPreferenceStore store) {
			this.title = title;
			this.version = version;
			this.modules = modules;
			this.cpVarName = cpVarName;
			this.store = store;
		}
	}
	
	protected TabFolder folder;
	
	/**
	 * One editor per module across all sets, keyed by the module; shared by performDefaults,
	 * performOk and updateControls.
	 */
	private HashMap libraryEditorMap;
	private List moduleSets;

	public MELibraryPreferencePage2() {
		super();
		this.libraryEditorMap = new HashMap();
		// The order of this list fixes the tab order and therefore the index lookups in
		// getSelectedModule and updateControls.
		this.moduleSets = getModules();
		for (Iterator iter = this.moduleSets.iterator(); iter.hasNext(); ) {
			ModuleSet set = (ModuleSet)iter.next();
			MEComboDialogField comboDF = new MEComboDialogField(SWT.DROP_DOWN | SWT.READ_ONLY);
			comboDF.setLabelText(Messages.MELibraryPreferencePage2_label_library_modules);
			set.comboDF = comboDF;
		}
	}

	protected abstract List getModules();
	
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		
	    this.folder = new TabFolder(composite, SWT.NONE);
	    folder.setLayout(new TabFolderLayout());
	    folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		for (Iterator iter = this.moduleSets.iterator(); iter.hasNext(); ) {
			ModuleSet set = (ModuleSet)iter.next();
			// createLibraryPage returns the stack composite and its StackLayout as a two-element
			// array; they are kept on the set so updateControls can switch editors later.
			Object[] pageData = createLibraryPage(this.folder, set);
			set.composite = (Composite)pageData[0];
			set.layout = (StackLayout)pageData[1];
		}
		
		return composite;
	}
	
	private Object[] createLibraryPage(TabFolder folder, ModuleSet set) {
	    TabItem item = new TabItem(folder, SWT.NONE);
	    item.setText(set.title);
		// The version is kept on the tab. showReadme reads it back and passes it to getReadmePath
		// and getReadmeTitle.
		item.setData(set.version);
		
		Composite tabComposite = new Composite(folder, SWT.NONE);
		tabComposite.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		tabComposite.setLayoutData(gd);
		item.setControl(tabComposite);

		Composite modulesComposite = new Composite(tabComposite, SWT.NONE);
		GridData data = new GridData(GridData.FILL, GridData.CENTER, true,
		                             false);
		data.horizontalSpan = 2;
		modulesComposite.setLayoutData(data);
		GridLayout modulesLayout = new GridLayout(2, false);
		modulesLayout.marginWidth = 0;
		modulesLayout.marginHeight = 0;
		modulesComposite.setLayout(modulesLayout);
		set.comboDF.doFillIntoGrid(modulesComposite, 2);
		
		Composite libraryPage = new Composite(tabComposite, SWT.NONE);
		StackLayout libraryPageLayout = new StackLayout();
		libraryPageLayout.marginHeight = 15;
		libraryPage.setLayout(libraryPageLayout);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		libraryPage.setLayoutData(gd);
		// Every module gets its own composite in the stack; only the topControl is shown and
		// StackLayout hides the rest.
		for (int i = 0; i < set.modules.length; i++) {
			Module module = set.modules[i];
			Composite libEditorComposite = new Composite(libraryPage, SWT.NONE);
			libEditorComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			GridLayout libEditorLayout = new GridLayout(3, false);
			libEditorLayout.marginHeight = 20;
			libEditorComposite.setLayout(libEditorLayout);
			MELibraryFieldEditor libEditor = new MELibraryFieldEditor(module
			                .getMeLibraryId(),
			                set.cpVarName,
							MEClasspathContainerManager.containerId2ClasspathPreferenceKey(module.getMeLibraryId()), 
							"",  //$NON-NLS-1$
			                libEditorComposite);
			libEditor.setPreferencePage(this);
			libEditor.setPreferenceStore(set.store);
			// load fills the editor from the set's preference store at once, before any user
			// change.
			libEditor.load();
			libraryEditorMap.put(module, libEditor);
			// The first module's editor is shown first, matching the combo's first item chosen in
			// init.
			if (i == 0) {
				libraryPageLayout.topControl = libEditorComposite;
			}
		}
		// Each combo gets its own listener instance, and all of them route to doModuleSelected.
		set.comboDF.setDialogFieldListener(new DialogFieldListener());
		Button button = new Button(tabComposite, SWT.PUSH);
		button.setText(Messages.MELibraryPreferencePage2_button_view_readme);
		button.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				showReadme();
			}
	
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

	    return new Object[] { libraryPage, libraryPageLayout };
	}
	
	public void init(IWorkbench workbench) {
		
		// The workbench calls init before createContents, so items and the first selection are set
		// on the combos before their tabs are built.
		for (Iterator iter = this.moduleSets.iterator(); iter.hasNext(); ) {
			ModuleSet set = (ModuleSet)iter.next();
			String[] moduleNames = new String[set.modules.length];
			for (int i = 0; i < set.modules.length; i++) {
				Module module = set.modules[i];
				moduleNames[i] = module.getName();
			}
			set.comboDF.setItems(moduleNames);
			set.comboDF.selectItem(0);
		}
	}

	/**
	 * Marks the page valid, clears any error and lets the base class update the apply button,
	 * which depends on validity.
	 */
	public void dialogChanged() {
		setValid(true);
		setErrorMessage(null);
		super.updateApplyButton();
	}

	/**
	 * Resets every editor in every tab, not only the one visible.
	 */
	protected void performDefaults() {
		// call the library editor to perform the default action
		Iterator iterator = this.libraryEditorMap.values().iterator();
		while (iterator.hasNext()) {
			MELibraryFieldEditor libFieldEditor = (MELibraryFieldEditor) iterator
					.next();
			libFieldEditor.loadDefault();
		}
	}
	
	public boolean performOk() {
		try {
			// Runs forked and cancelable under the workbench progress service. Inside, the steps
			// go in order: store every editor, reset the containers, then flushModules. A
			// CoreException from updateLibraries skips flushModules and is wrapped so it reaches
			// the error dialog below.
			PlatformUI.getWorkbench().getProgressService().run(true, true,
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException {
							try {
								if (monitor == null) {
									monitor = new NullProgressMonitor();
								}
								Iterator iterator = libraryEditorMap.values()
										.iterator();
								while (iterator.hasNext()) {
									MELibraryFieldEditor libFieldEditor = (MELibraryFieldEditor) iterator
											.next();
									libFieldEditor.store();
								}
								updateLibraries(monitor);
								flushModules();
							} catch (CoreException e) {
								throw new InvocationTargetException(e);
							} finally {
								monitor.done();
							}
						}
					});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			String title = Messages.UserLibraryPreferencePage_config_error_title;
			String message = Messages.UserLibraryPreferencePage_config_error_message;
			// Shows the failure under the configuration error title and message.
			ExceptionHandler.handle(e, getShell(), title, message);
		}
		// Returns true even after an error or a cancellation, so the page closes in every case.
		return true;
	}
	
	protected abstract void flushModules();

	private void updateLibraries(IProgressMonitor monitor)
			throws CoreException {
		// The set drops duplicate ids, so a library shared by two modules is reset once and
		// counted once in the task; ids a, b, a give 2 work units.
		HashSet libNames = new HashSet(
				Arrays.asList(getMELibraryNames()));
		monitor.beginTask(
				Messages.UserLibraryPreferencePage_operation,
				libNames.size());

		MultiStatus multiStatus = new MultiStatus(JavaUI.ID_PLUGIN,
				IStatus.OK,
				Messages.UserLibraryPreferencePage_operation_error, null);

		// Every container is set against one placeholder project, and containerInit holds a single
		// null entry.
		IJavaProject jproject = ClasspathUtil.getPlaceholderProject();
		IJavaProject[] projectInit = { jproject };
		IClasspathContainer[] containerInit = new IClasspathContainer[1];
		/*
		 * Iterate over the library ids and reset their classpath
		 * containers. If an exception occurs, add the status message
		 * so that the other libraries will still be updated.
		 */
		Iterator iter = libNames.iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			// Each library id is used directly as the container path.
			IPath path = new Path(name);
			try {
				JavaCore.setClasspathContainer(path, projectInit,
						containerInit, monitor);
			} catch (CoreException e) {
				multiStatus.add(e.getStatus());
			}
			monitor.worked(1);
		}
		// Errors from single ids are gathered above and raised together only after every id has
		// been tried.
		if (!multiStatus.isOK()) {
			throw new CoreException(multiStatus);
		}
	}

	/**
	 * Collects the library ids of all modules in all sets, in list order; duplicates are kept.
	 */
	public String[] getMELibraryNames() {
		ArrayList list = new ArrayList();
		for (Iterator iter = this.moduleSets.iterator(); iter.hasNext(); ) {
			ModuleSet set = (ModuleSet)iter.next();
			for (int i = 0; i < set.modules.length; i++) {
				list.add(set.modules[i].getMeLibraryId());
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}
	
	/**
	 * Uses the version that createLibraryPage stored on the selected tab to find and title the
	 * readme.
	 */
	protected void showReadme() {
		TabItem[] items = this.folder.getSelection();
		if (items == null || items.length == 0)
			return;

		String version = (String)items[0].getData();
		IPath readmePath = getReadmePath(version);
		String readmeOSPath = readmePath.toOSString();
		FileReader reader = null;
		// A single read call takes at most 33000 chars, so a longer file is cut off, and read may
		// also return fewer.
		char[] buf = new char[33000];
		int bufLen = 0;

		try {
			reader = new FileReader(readmeOSPath);
			// bufLen stays 0 if the file is missing or reading fails, and read returns -1 for an
			// empty file; both cases reach the warning below.
			bufLen = reader.read(buf);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}

		if (bufLen > 0) {
			String readmeContent = new String(buf, 0, bufLen);
			SimpleTextViewerDialog dialog = new SimpleTextViewerDialog(
					getShell(), readmeContent, getReadmeTitle(version));
			// Non-blocking, so the preference dialog stays usable while the readme is open.
			dialog.setBlockOnOpen(false);
			dialog.create();
			dialog.open();
		} else {
			MessageDialog.openWarning(null,
					Messages.MELibraryPreferencePage2_title_readme,
					Messages.MELibraryPreferencePage2_message_cannot_find_readme);
		}
	}
	
	protected abstract String getReadmeTitle(String version); 
	
	protected abstract IPath getReadmePath(String version);
	
	protected void doModuleSelected() {
		Module module = getSelectedModule();
		updateControls(module);
	}
	
	/**
	 * Relies on the tab index being the set index; -1 from the combo (nothing selected) gives
	 * null.
	 */
	protected Module getSelectedModule() {
		Module result = null;
		
		int selectedTabItemIdx = this.folder.getSelectionIndex();
		if (selectedTabItemIdx < 0) return null;

		ModuleSet set = (ModuleSet)this.moduleSets.get(selectedTabItemIdx);
		int selectIdx = set.comboDF.getSelectionIndex();
		if (selectIdx > -1) {
			result = set.modules[selectIdx];
		}
		return result;
	}

	/**
	 * A null or unknown module leaves the tab unchanged; otherwise the stack on the currently
	 * selected tab is switched.
	 */
	protected void updateControls(Module theModule) {
		MELibraryFieldEditor listEditor = (MELibraryFieldEditor) this.libraryEditorMap
				.get(theModule);
		if (listEditor == null)
			return;

		int selectedTabItemIdx = this.folder.getSelectionIndex();
		ModuleSet set = (ModuleSet)this.moduleSets.get(selectedTabItemIdx);
		set.layout.topControl = listEditor.getParentComposite();
		set.composite.layout();
	}

	private class DialogFieldListener implements IDialogFieldListener {

		/**
		 * Other field types are ignored; a combo change reads the selection back from the
		 * currently selected tab rather than from theField.
		 */
		public void dialogFieldChanged(DialogField theField) {
			if (theField instanceof MEComboDialogField) {
				doModuleSelected();
			}
		}

	}
}
