/*
 * Shows a checkbox list of ME classpath containers that are not yet on the project's build path,
 * and returns the checked ones as classpath entries. initialize fills the list. Each check change
 * goes through LibraryListAdapter to doDialogFieldChanged, which also checks the libraries the
 * checked ones require (looked up through ModuleManager), then revalidates and redraws the list. A
 * double-click toggles one row's check and then clears the row selection. getNewContainers
 * converts the checked containers in list order, and getSelection returns only the first of them.
 */
package com.privavik.eclipse.core.librarymgmt;

import com.privavik.eclipse.core.Messages;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IListAdapter;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.LayoutUtil;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.ListDialogField;
import org.eclipse.jdt.internal.ui.dialogs.StatusInfo;
import com.privavik.eclipse.core.util.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPUserLibraryElement;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPageExtension;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPageExtension2;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * ME specific library wizard page. Reuses <code>FilteredCheckedListDialogField</code> as field editor.
 */
@SuppressWarnings("restriction")
public class MELibraryWizardPage extends NewElementWizardPage implements IClasspathContainerPage, IClasspathContainerPageExtension,
                                  IClasspathContainerPageExtension2 {
  /**
   * Elements are the MEClasspathContainer objects set in initialize; their checked state is the
   * page's result.
   */
  private FilteredCheckedListDialogField/* <MEClasspathContainer> */fLibrarySelector;
  private CPUserLibraryElement fEditResult;
  private Set fUsedPaths;
  private boolean fIsEditMode;
  /**
   * Re-entry guard for clearSelection; it is true only while selectElements runs.
   */
  private boolean clearingSelection;

  /**
   * Creates new instance of this page. 
   */
  public MELibraryWizardPage() {
    super("MELibraryWizardPage");
    setTitle(Messages.MELibraryWizardPage_title);
    setImageDescriptor(JavaPluginImages.DESC_WIZBAN_ADD_LIBRARY);

    // The argument is ignored; the description is always the same message.
    updateDescription(null);

    fUsedPaths = new HashSet();

    LibraryListAdapter adapter = new LibraryListAdapter();
    // The same adapter handles list events such as double-clicks and field-change events such as
    // check toggles, so both reach this page.
    fLibrarySelector = new FilteredCheckedListDialogField(adapter, null, new LibraryLabelProvider());
    fLibrarySelector.setDialogFieldListener(adapter);
    fLibrarySelector.setLabelText(Messages.MELibraryWizardPage_list_library_selector_label);
    
    fEditResult= null;

    // With nothing checked yet, the page starts with the zero-selection error status.
    updateStatus(validateSetting(Collections.EMPTY_LIST));
  }


  /**
   * Returns an empty list while the selector is unassigned, so callers never get null from here.
   */
  private List getCheckedLibraries() {
    if (fLibrarySelector == null) {
      return Collections.EMPTY_LIST;
    }
    return fLibrarySelector.getCheckedElements();    
  }

  private List getAllLibraries() {
      if (fLibrarySelector == null) {
        return Collections.EMPTY_LIST;
      }
      return fLibrarySelector.getElements();    
  }

  private void updateDescription(IClasspathEntry containerEntry) {
    setDescription(Messages.MELibraryWizardPage_description);
  }

  private void doDialogFieldChanged(DialogField field) {
    if (field == fLibrarySelector) {
      List selected = getCheckedLibraries();
      if (!selected.isEmpty()) {
        // Required libraries are checked before validation, so the status and the refreshed list
        // reflect the added dependencies.
        selectDependentLibrariesIfNeeded();
      }
      updateStatus(validateSetting(selected));
      fLibrarySelector.refresh();
    }
  }
  

  /**
   * Checks every listed library that is required by one of the checked libraries.
   */
  private void selectDependentLibrariesIfNeeded() {
	  List libList = getCheckedLibraries();
	  if (libList == null || libList.isEmpty()) {
		  // nothing to do
		  return;
	  }
	  // Holds the library IDs of required modules; these are compared with each container's
	  // portable path string.
	  HashSet requiredMECPContainerIds = new HashSet();
	  Iterator iter = libList.iterator();
	  while (iter.hasNext()) {
		  Object element = iter.next();
		  if (element instanceof MEClasspathContainer) {
			  MEClasspathContainer meCPContainer =  (MEClasspathContainer)element;
			  // A container with no matching module adds no requirements and is skipped.
			  Module module = ModuleManager.getModuleForCPContainer(meCPContainer);
			  if (module == null) {
				  // missing module
				  continue;
			  }
			  // Only the required modules listed for each checked module are added, so none of
			  // their own requirements are added here.
			  Module[] localRequiredModules= ModuleManager.getRequiredModules(module);
			  for (int i = 0; i < localRequiredModules.length; i++) {
				  requiredMECPContainerIds.add(localRequiredModules[i].getMeLibraryId());
			  }
		  }
	  }
	  // Returning early avoids walking the full list when no checked library has requirements.
	  if (requiredMECPContainerIds.isEmpty()) {
		  // nothing required
		  return;
	  }
	  // now iterate over all listed elements and check the required ones
	  List libItems = getAllLibraries();
	  iter = libItems.iterator();
	  while (iter.hasNext()) {
		  // The cast relies on the list holding only MEClasspathContainer elements, as set by
		  // initialize.
		  MEClasspathContainer meCPContainer = (MEClasspathContainer)iter.next();
		  String id = meCPContainer.getPath().toPortableString();
		  // For example, if checked A requires module B, and B's library ID equals B's container
		  // path string, then B's row gets checked.
		  if (requiredMECPContainerIds.contains(id)) {
			  // first check if item is in list
			  int index = fLibrarySelector.getIndexOfElement(meCPContainer);
			  if (index >= 0) {
				  // check it unless already checked
				  if (!fLibrarySelector.isChecked(meCPContainer)) {
					  fLibrarySelector.setChecked(meCPContainer, true);
				  }
			  }
		  }
	  }
  }

  /**
   * With 0 checked, returns the zero-selection error; in edit mode with 2 or more checked, returns
   * the only-one error; otherwise returns an OK status.
   */
  private IStatus validateSetting(List selected) {
    int nSelected = selected.size();
    if (nSelected == 0) {
      return new StatusInfo(IStatus.ERROR, Messages.MELibraryWizardPage_error_selection_zero);
    } else if (fIsEditMode && nSelected > 1) {
      return new StatusInfo(IStatus.ERROR, Messages.MELibraryWizardPage_error_selection_onlyone);
    }
    return new StatusInfo();
  }

  private void doDoubleClicked(ListDialogField field) {
    List list = fLibrarySelector.getSelectedElements();
    // Acts only when exactly one row is selected; with several rows or none, only the selection is
    // cleared.
    if (list.size() == 1) {
      Object elem = list.get(0);
      boolean state = fLibrarySelector.isChecked(elem);
      // Unchecked rows always become checked. Checked rows are unchecked only outside edit mode,
      // so in edit mode a double-click never removes a check.
      if (!state || !fIsEditMode) {
        fLibrarySelector.setChecked(elem, !state);
      }
    }
    // Clears the highlight so that a double-click leaves only the check state changed.
    clearSelection();

  }

  /*
   * @see IDialogPage#createControl(Composite)
   */
  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);

    LayoutUtil.doDefaultLayout(composite, new DialogField[] { fLibrarySelector}, true);
    // Lets the list grow horizontally to fill the page width.
    LayoutUtil.setHorizontalGrabbing(fLibrarySelector.getListControl(null));

    Dialog.applyDialogFont(composite);

    setControl(composite);

  }

  /**
   * No op; always returns true.
   */
  public boolean finish() {
    return true;
  }

  public IClasspathEntry getSelection() {
    IClasspathEntry[] containers = getNewContainers();
    // Returns null when nothing is checked; otherwise returns the first checked container.
    return !Util.isNullOrEmpty(containers) ? containers[0] : null;
  }

  public IClasspathEntry[] getNewContainers() {
    List selected = fLibrarySelector.getCheckedElements();
    // Result has one entry per checked container, in the order the field returns them; it is empty
    // when none are checked.
    IClasspathEntry[] res= new IClasspathEntry[selected.size()];
    for (int i= 0; i < res.length; i++) {
      MEClasspathContainer curr = (MEClasspathContainer)selected.get(i);
      res[i] = curr.asIClasspathEntry();
    }
    return res;
  }

  public void setSelection(IClasspathEntry containerEntry) {
  }

  public void initialize(IJavaProject project, IClasspathEntry[] currentEntries) {
    // Offers only containers absent from the current entries, so a library already on the build
    // path cannot be added again.
    MEClasspathContainer[] listElements = MEClasspathContainerManager.getMissingMEClasspathContainers(currentEntries);
    fLibrarySelector.setElements(Arrays.asList(listElements));
  }

  /**
   * Routes double-clicks and field changes to the page; custom buttons and selection changes are
   * ignored.
   */
  private class LibraryListAdapter implements IListAdapter, IDialogFieldListener {

      public LibraryListAdapter() {
      }

    public void customButtonPressed(ListDialogField field, int index) {
    }

    public void selectionChanged(ListDialogField field) {
    }

    public void doubleClicked(ListDialogField field) {
      doDoubleClicked(field);
    }

    public void dialogFieldChanged(DialogField field) {
      doDialogFieldChanged(field);
    }
  }

  /**
   * A label provider for <code>MEClassPathContainer</code>
   */
  private class LibraryLabelProvider implements ILabelProvider {

    public Image getImage(Object theElement) {
      return null;
    }

    public String getText(Object theElement) {
      String result = null;
      // Elements that are not containers get a null label.
      if (theElement instanceof MEClasspathContainer) {
        MEClasspathContainer element = (MEClasspathContainer)theElement;
        result = element.getDescription();
      }
      return result;
    }

    public void addListener(ILabelProviderListener theListener) {
    }

    public void dispose() {
    }

    public boolean isLabelProperty(Object theElement, String theProperty) {
      return false;
    }

    public void removeListener(ILabelProviderListener theListener) {
    }
  }

  /**
   * Clears the selection in the viewer
   */
  protected void clearSelection() {
    try {
      if (!clearingSelection) {
        // An ISelection that reports itself empty, passed to the field to deselect all rows.
        ISelection emptySelection = new ISelection() {
          public boolean isEmpty() {
            return true;
          }
        };
        // The flag is set before selecting, so a nested call made during the selection change does
        // nothing; finally resets it even if selecting throws.
        clearingSelection = true;
        fLibrarySelector.selectElements(emptySelection);
      }
    } finally {
      clearingSelection = false;
    }
  }
}
