/*
 * Shows the entries of a named classpath container as an editable tree of libraries on a
 * preference page, with each library's attributes (source attachment, Javadoc location, server
 * deploy excludes) as child rows. Loading looks the container up by id, with bounded retries, or
 * builds a default one, then turns its existing archive entries into list elements. Buttons,
 * double clicks and the Delete key reach the do* methods through LibraryAdapter, which add, edit,
 * remove and reorder entries. Storing turns the list back into classpath entries and writes one
 * container string under the preference name. The cpContainer field is shared by the loading
 * methods and the add dialog, which makes it the owner of new elements.
 */
package com.privavik.eclipse.core.ui.preference;

import com.privavik.eclipse.appserver.AppServerInfoProviderFactory;
import com.privavik.eclipse.appserver.IAppServerInfo;
import com.privavik.eclipse.appserver.IAppServerInfoProvider;
import com.privavik.eclipse.appserver.JarDeploymentFilteringDialog;
import com.privavik.eclipse.core.PrivavikPlugin;
import com.privavik.eclipse.core.Messages;
import com.privavik.eclipse.core.librarymgmt.MECPContainerItem;
import com.privavik.eclipse.core.librarymgmt.MEClasspathContainerManager;
import com.privavik.eclipse.core.util.ClasspathUtil;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.util.Util;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.internal.corext.javadoc.JavaDocLocations;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.BuildPathSupport;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListElement;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListElementAttribute;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListLabelProvider;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.ITreeListAdapter;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.TreeListDialogField;
import org.eclipse.jdt.ui.wizards.BuildPathDialogAccess;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class MELibraryFieldEditor extends FieldEditor {
    public static final String ADD_BUTTON_LABEL = Messages.MELibraryFieldEditor_button_add_label;

    public static final String EDIT_BUTTON_LABEL = Messages.MELibraryFieldEditor_button_edit_label;

    public static final String REMOVE_BUTTON_LABEL = Messages.MELibraryFieldEditor_button_remove_label;

    public static final String MOVEUP_BUTTON_LABEL = Messages.MELibraryFieldEditor_button_up_label;

    public static final String MOVEDOWN_BUTTON_LABEL = Messages.MELibraryFieldEditor_button_down_label;

    /**
     * These indexes are positions in the buttonLabels array built in init; slot 3 holds a null
     * label with no button, so move up and move down sit at 4 and 5.
     */
    private static final int IDX_ADD = 0;

    private static final int IDX_EDIT = 1;

    private static final int IDX_REMOVE = 2;

    private static final int IDX_MOVEUP = 4;

    private static final int IDX_MOVEDOWN = 5;

    /**
     * Id used both to find the stored container in doLoad and to build a fresh one in
     * doLoadDefault.
     */
    private String containerName;

    /**
     * Passed to createContainerClasspathString when storing; it may be null or empty, which
     * hasCPVarName reports.
     */
    private String cpVarName;

    private Composite parentComposite;

    private TreeListDialogField libraryTreeList;

    /**
     * Set by doLoad or doLoadDefault; doLoad only searches while it is null, so a container once
     * found is kept for later loads.
     */
    private IClasspathContainer cpContainer;

    /*
     * A custom field editor appropriate for managing ME libraries.
     */
    public MELibraryFieldEditor(String theContainerName, String theCPVarName, String thePrefName, String theLabelText,
            Composite theParent) {
        // The JFace FieldEditor constructor calls init and createControl, so init and
        // doFillIntoGrid run before the three fields below are assigned and must not read them.
        super(thePrefName, theLabelText, theParent);
        containerName = theContainerName;
        cpVarName = theCPVarName;
        parentComposite = theParent;
    }

    @Override
    protected void init(String name, String text) {
        super.init(name, text);
        LibraryAdapter adapter = new LibraryAdapter();
        String[] buttonLabels = new String[] { ADD_BUTTON_LABEL, EDIT_BUTTON_LABEL, REMOVE_BUTTON_LABEL, null,
                MOVEUP_BUTTON_LABEL, MOVEDOWN_BUTTON_LABEL };
        libraryTreeList = new TreeListDialogField(adapter, buttonLabels, new MECPListLabelProvider());
        // The same adapter supplies tree content, receives button and key events and listens for
        // changes, so every list change ends in doDialogFieldChanged.
        libraryTreeList.setDialogFieldListener(adapter);
        libraryTreeList.setLabelText("");
    }

    public String getContainerName() {
        return containerName;
    }

    public String getCPVarName() {
        return cpVarName;
    }

    public boolean hasCPVarName() {
        return !Util.isNullOrEmpty(getCPVarName());
    }

    public Composite getParentComposite() {
        return parentComposite;
    }

    protected void adjustForNumColumns(int theNumColumns) {
    }

    protected void doFillIntoGrid(Composite theParent, int theNumColumns) {
        libraryTreeList.doFillIntoGrid(theParent, theNumColumns);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        // With FILL_BOTH and grabbed horizontal space the tree stretches, and the 300 pixel hint
        // only sets its preferred width.
        gd.widthHint = 300;
        libraryTreeList.getTreeControl(null).setLayoutData(gd);
    }

    /**
     * FieldEditor sizes the parent grid from this count, and doFillIntoGrid passes the resulting
     * column count on to the tree list.
     */
    public int getNumberOfControls() {
        return 3;
    }

    public Shell getShell() {
        return Util.getActiveShell();
    }

    /**
     * Marks the page valid or invalid and shows the message together; a null message clears the
     * error line.
     */
    private void setErrorStatusAndMessage(boolean enable, String message) {
        PreferencePage preferencePage = getPreferencePage();
        preferencePage.setValid(enable);
        preferencePage.setErrorMessage(message);
    }

    /**
     * Gives the tree its two levels: library elements as roots and their attribute rows as leaves;
     * every event is forwarded to the editor's do* methods.
     */
    protected class LibraryAdapter implements ITreeListAdapter, IDialogFieldListener {

        /**
         * Shared empty result for attribute rows and any other element that has no children.
         */
        private final Object[] EMPTY = new Object[0];

        // -------- ITreeListAdapter --------

        public void customButtonPressed(TreeListDialogField field, int index) {
            MELibraryFieldEditor.this.doCustomButtonPressed(field, index);
        }

        public void selectionChanged(TreeListDialogField field) {
            MELibraryFieldEditor.this.doSelectionChanged(field);
        }

        public void doubleClicked(TreeListDialogField field) {
            MELibraryFieldEditor.this.doDoubleClicked(field);
        }

        public void keyPressed(TreeListDialogField field, KeyEvent event) {
            MELibraryFieldEditor.this.doKeyPressed(field, event);
        }

        public Object[] getChildren(TreeListDialogField field, Object element) {
            if (element instanceof CPListElement) {
                return ((CPListElement) element).getChildren(true);
            }
            return EMPTY;
        }

        public Object getParent(TreeListDialogField field, Object element) {
            if (element instanceof CPListElementAttribute) {
                return ((CPListElementAttribute) element).getParent();
            }
            return null;
        }

        public boolean hasChildren(TreeListDialogField field, Object element) {
            // Builds the child array just to count it, so any library element that returns
            // attributes shows an expander.
            return getChildren(field, element).length > 0;
        }

        // ---------- IDialogFieldListener --------

        public void dialogFieldChanged(DialogField field) {
            MELibraryFieldEditor.this.doDialogFieldChanged(field);
        }
    }

    /**
     * Picks a dialog by the attribute key; each branch writes the result onto the parent library
     * element, then refreshes the tree and reports a change so the editor leaves its default
     * state. Other keys do nothing.
     */
    private void editAttributeEntry(CPListElementAttribute elem) {
        String key = elem.getKey();

        if (key.equals(CPListElement.SOURCEATTACHMENT)) {
            CPListElement selElement = elem.getParent();
            IClasspathEntry result = BuildPathDialogAccess.configureSourceAttachment(getShell(),
                    selElement.getClasspathEntry());
            if (result != null) {
                // Only the source attachment path of the returned entry is copied back into the
                // attribute.
                selElement.setAttribute(CPListElement.SOURCEATTACHMENT, result.getSourceAttachmentPath());
                libraryTreeList.refresh();
                libraryTreeList.dialogFieldChanged();
            }
        } else if (key.equals(CPListElement.JAVADOC)) {
            CPListElement selElement = elem.getParent();
            // The library's display label is used as the name shown in the Javadoc dialog.
            String elementName = new CPListLabelProvider().getText(selElement);
            URL[] result = BuildPathDialogAccess.configureJavadocLocation(getShell(), elementName,
                    JavaDocLocations.getLibraryJavadocLocation(selElement.getClasspathEntry()));
            // A null result (Cancel) leaves the location unchanged. Only the first URL is kept; an
            // empty location, which JDT answers as a null URL, clears it.
            if (result != null) {
                String urlString = Util.isNullOrEmpty(result) || result[0] == null ? null : result[0].toExternalForm();
                selElement.setAttribute(CPListElement.JAVADOC, urlString);
                libraryTreeList.refresh();
                libraryTreeList.dialogFieldChanged();
            }
        } else if (key.equals(MECPContainerItem.ME_SERVER_DEPLOY_EXCLUDES_ATTR)) {
            CPListElement selElement = elem.getParent();
            String serverIdsString = (String) selElement.getAttribute(MECPContainerItem.ME_SERVER_DEPLOY_EXCLUDES_ATTR);
            // The stored value is a comma separated id list; a null result is tolerated by the
            // loop guard below.
            String[] serverIds = MECPContainerItem.parserServerIds(serverIdsString);
            ArrayList serverList = new ArrayList();
            IAppServerInfoProvider appServerProvider = AppServerInfoProviderFactory.getAppServerInfoProvider();
            for (int i = 0; serverIds != null && i < serverIds.length; i++) {
                String serverId = serverIds[i];
                // Ids the provider cannot resolve are dropped, so the dialog only starts with
                // servers it knows.
                IAppServerInfo server = appServerProvider.findAppServerInfoById(serverId);
                if (server != null) {
                    serverList.add(server);
                }
            }
            JarDeploymentFilteringDialog dialog = new JarDeploymentFilteringDialog(getShell(), serverList,
                    selElement.getPath().toString());
            // Cancel leaves the attribute unchanged; any other result replaces it with the checked
            // servers.
            int result = dialog.open();
            if (result == Window.CANCEL) {
                return;
            }
            Object[] checkedItems = dialog.getCheckedServers();
            // Joins the checked ids with commas and no trailing comma; ids a and b give "a,b".
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < checkedItems.length; i++) {
                IAppServerInfo appServer = (IAppServerInfo) checkedItems[i];
                buf.append(appServer.getId());
                if (i < checkedItems.length - 1) {
                    buf.append(",");
                }
            }
            String newValue = buf.toString();
            // No checked servers yields an empty string, stored as null, the same value doRemove
            // writes to clear an attribute.
            if (PlatformUtil.isNullOrEmpty(newValue)) {
                newValue = null;
            }
            selElement.setAttribute(MECPContainerItem.ME_SERVER_DEPLOY_EXCLUDES_ATTR, newValue);
            libraryTreeList.refresh();
            libraryTreeList.dialogFieldChanged();
            return;
        }
    }

    /**
     * Recomputes the enabled state of every button from the current selection, so it must run
     * after each selection change.
     */
    protected void doSelectionChanged(TreeListDialogField field) {
        List list = field.getSelectedElements();
        field.enableButton(IDX_REMOVE, canRemove(list));
        field.enableButton(IDX_ADD, canAdd(list));
        field.enableButton(IDX_EDIT, canEdit(list));
        field.enableButton(IDX_MOVEUP, canMoveUp(list));
        field.enableButton(IDX_MOVEDOWN, canMoveDown(list));
    }

    /**
     * A change of the list means the editor no longer presents the default value.
     */
    protected void doDialogFieldChanged(DialogField field) {
        setPresentsDefaultValue(false);
    }

    /**
     * The index comes from the buttonLabels positions; the separator slot at 3 matches no branch.
     */
    protected void doCustomButtonPressed(TreeListDialogField field, int index) {
        if (index == IDX_ADD) {
            doAdd(field.getSelectedElements());
        } else if (index == IDX_REMOVE) {
            doRemove(field.getSelectedElements());
        } else if (index == IDX_EDIT) {
            doEdit(field.getSelectedElements());
        } else if (index == IDX_MOVEUP) {
            doMoveUp(field.getSelectedElements());
        } else if (index == IDX_MOVEDOWN) {
            doMoveDown(field.getSelectedElements());
        }
    }

    protected void doDoubleClicked(TreeListDialogField field) {
        List selected = field.getSelectedElements();
        if (canEdit(selected)) {
            doEdit(field.getSelectedElements());
        }
    }

    protected void doKeyPressed(TreeListDialogField field, KeyEvent event) {
        // Only the plain Delete key counts; with Shift, Ctrl or another modifier held the event is
        // ignored.
        if (event.character == SWT.DEL && event.stateMask == 0) {
            List selection = field.getSelectedElements();
            if (canRemove(selection)) {
                doRemove(selection);
            }
        }
    }

    /**
     * Only a single attribute row opens a dialog; a single library row passes canEdit but does
     * nothing here.
     */
    protected void doEdit(List selected) {
        if (selected.size() == 1) {
            Object curr = selected.get(0);
            if (curr instanceof CPListElementAttribute) {
                editAttributeEntry((CPListElementAttribute) curr);
            }
        }
    }

    /**
     * theElement may be null when no single library is selected, in which case the file dialog
     * starts without a folder.
     */
    protected void addArchiveElement(CPListElement theElement) {
        CPListElement[] elements = openExtJarFileDialog(theElement);
        if (elements != null && elements.length > 0) {
            List elementsList = Arrays.asList(elements);
            libraryTreeList.addElements(elementsList);
            // The first new library is expanded to show its attribute rows, and all new libraries
            // become the selection.
            libraryTreeList.expandElement(elements[0], -1);
            libraryTreeList.selectElements(new StructuredSelection(elements));
        }
    }

    /**
     * Library rows leave the list; attribute rows stay but have their value cleared on the parent
     * element. If the selection ends up empty the first row is selected, and validity is rechecked
     * so an emptied list blocks the page.
     */
    protected void doRemove(List selected) {
        Object selectionAfter = null;
        for (int i = 0; i < selected.size(); i++) {
            Object curr = selected.get(i);
            if (curr instanceof CPListElement) {
                libraryTreeList.removeElement(curr);
                selectionAfter = null;
            } else if (curr instanceof CPListElementAttribute) {
                CPListElementAttribute attrib = (CPListElementAttribute) curr;
                attrib.getParent().setAttribute(attrib.getKey(), null);
                libraryTreeList.refresh(attrib);
                // Clearing an attribute changes the element, not the list model, so the tree is
                // refreshed and the change reported by hand.
                libraryTreeList.dialogFieldChanged();
            }
        }
        if (libraryTreeList.getSelectedElements().isEmpty()) {
            libraryTreeList.selectFirstElement();
        }
        refreshValidState();
    }

    protected void doAdd(List list) {
        if (canAdd(list)) {
            CPListElement element = getSingleSelectedLibrary(list);
            addArchiveElement(element);
            refreshValidState();
        }
    }

    protected void doMoveUp(List list) {
        if (canMoveUp(list)) {
            // canMoveUp guarantees one library at index 1 or more; removing it and reinserting at
            // index minus one swaps it with its predecessor, so C at 2 in [A,B,C] gives [A,C,B].
            CPListElement element = (CPListElement) list.get(0);
            int curIdx = libraryTreeList.getIndexOfElement(element);
            libraryTreeList.removeElement(element);
            libraryTreeList.insertElementAt(element, curIdx - 1);
            libraryTreeList.refresh();
        }
    }

    protected void doMoveDown(List list) {
        if (canMoveDown(list)) {
            CPListElement element = (CPListElement) list.get(0);
            // The index is read before removal; for A at 0 in [A,B,C], removal leaves [B,C] and
            // insertion at 1 gives [B,A,C].
            int curIdx = libraryTreeList.getIndexOfElement(element);
            libraryTreeList.removeElement(element);
            libraryTreeList.insertElementAt(element, curIdx + 1);
            libraryTreeList.refresh();
        }
    }

    @Override
    public void doLoad() {
        // A plain load makes a single lookup attempt.
        doLoad(1);
    }

    protected void doLoad(int attempts) {
        // At most three attempts are made and a count below 1 makes none; doLoad(5) tries three
        // times, sleeping after each miss, including the last.
        int maxAttempts = Math.min(attempts, 3);

        // Retrieve the classpath container from the platform's storage.
        for (int i = 1; cpContainer == null && i <= maxAttempts; i++) {
            cpContainer = ClasspathUtil.findContainerById(containerName);
            if (cpContainer != null) {
                break;
            }
            PlatformUtil.sleep(ClasspathUtil.emergencyLibraryInitWaitMillis());
        }

        // If every attempt failed the container is still null and initList only logs it, leaving
        // the list as it was.
        initList(cpContainer);
    }

    /**
     * Replaces cpContainer with a newly built container for containerName; on CoreException the
     * trace is printed and both the list and the default flag stay untouched.
     */
    protected void doLoadDefault() {
        try {
            cpContainer = MEClasspathContainerManager.newMEClasspathContainer(getContainerName(), true);
            initList(cpContainer);
            setPresentsDefaultValue(true); // initList reported its list as a change
        } catch (CoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns each container entry into a list element owned by the placeholder project and replaces
     * the whole list with the result.
     */
    protected void initList(IClasspathContainer theContainer) {
        if (theContainer == null) {
            PrivavikPlugin.getDefault().log("Container is null");
            return;
        }

        IClasspathEntry[] entries = theContainer.getClasspathEntries();
        ArrayList elements = new ArrayList();
        for (int i = 0; i < entries.length; i++) {
            IClasspathEntry entry = entries[i];
            // Entries whose archive no longer exists on disk are skipped, so they are also missing
            // from the value written by the next doStore.
            if (entry != null && entry.getPath().toFile().exists()) {
                CPListElement element = MECPListElement.createFromExisting(entry, ClasspathUtil.getPlaceholderProject());
                elements.add(element);
            }
        }
        libraryTreeList.setElements(elements);
    }

    /**
     * The page is invalid exactly when the list has no libraries; add and remove call this,
     * loading does not.
     */
    protected void refreshValidState() {
        if (libraryTreeList.getSize() == 0) {
            setErrorStatusAndMessage(false, Messages.MELibraryFieldEditor_status_error_atleat_one_jar);
        } else {
            setErrorStatusAndMessage(true, null);
        }
    }

    @Override
    protected void doStore() {
        // Put value string in preference store
        // convert the information from CPListElements into a string
        List elements = libraryTreeList.getElements();
        // Only top level elements are in getElements, and they are written in list order, so
        // moving a library also changes its stored position.
        ArrayList cpElements = new ArrayList(elements.size());
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            CPListElement cpListElement = (CPListElement) iter.next();
            IClasspathEntry cpEntry = cpListElement.getClasspathEntry();
            cpElements.add(cpEntry);
        }

        IClasspathEntry[] cpEntries = (IClasspathEntry[]) cpElements.toArray(new IClasspathEntry[cpElements.size()]);
        String cpString = MEClasspathContainerManager.createContainerClasspathString(cpEntries, getCPVarName());
        // IPreferenceStore.putValue sets the value without firing property change events.
        getPreferenceStore().putValue(getPreferenceName(), cpString);
    }

    /**
     * Add stays enabled for any selection, including none.
     */
    protected boolean canAdd(List list) {
        return true;
    }

    /**
     * True for exactly one selected row, whether a library or an attribute.
     */
    protected boolean canEdit(List list) {
        if (list.size() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Any non empty selection can be removed, even one mixing libraries and attributes.
     */
    private boolean canRemove(List list) {
        return !list.isEmpty();
    }

    /**
     * True only for a single selected library that is not already first.
     */
    protected boolean canMoveUp(List list) {
        if (list.size() != 1) {
            return false;
        }
        Object elem = list.get(0);
        if (!(elem instanceof CPListElement)) {
            return false;
        }
        int idx = libraryTreeList.getIndexOfElement(elem);
        if (idx > 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for a single selected library that is not already last.
     */
    protected boolean canMoveDown(List list) {
        if (list.size() != 1) {
            return false;
        }
        Object elem = list.get(0);
        if (!(elem instanceof CPListElement)) {
            return false;
        }
        int idx = libraryTreeList.getIndexOfElement(elem);
        if (idx < libraryTreeList.getSize() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns null unless exactly one library row is selected; attribute rows and multiple rows
     * both give null.
     */
    private CPListElement getSingleSelectedLibrary(List selected) {
        if (selected.size() == 1 && selected.get(0) instanceof CPListElement) {
            return (CPListElement) selected.get(0);
        }
        return null;
    }

    /**
     * Opens a file selection dialog for jar and zip archives and creates list
     * elements for the chosen files.
     */
    private CPListElement[] openExtJarFileDialog(CPListElement existing) {
        // The dialog starts in the folder of the selected library, so /libs/a.jar opens in /libs;
        // with no library the filter path is empty.
        String lastUsedPath = null;
        if (existing != null) {
            lastUsedPath = existing.getPath().removeLastSegments(1).toOSString();
        } else {
            lastUsedPath = "";
        }

        String title = Messages.MELibraryFieldEditor_dialog_browse_jar_title;
        FileDialog dialog = new FileDialog(getShell(), SWT.MULTI);
        dialog.setText(title);
        dialog.setFilterExtensions(new String[] { "*.jar;*.zip" });
        dialog.setFilterPath(lastUsedPath);
        // open returns the full path of the first chosen file, or null when the dialog is
        // cancelled.
        String res = dialog.open();
        if (Util.isNullOrEmpty(res)) {
            return null;
        }
        File file = new File(res);
        // A path that does not name an existing regular file shows an error dialog, and nothing is
        // added.
        if (!file.exists() || !file.isFile()) {
            MessageDialog.openError(null, Messages.MELibraryFieldEditor_dialog_invalidfile_title, MessageFormat.format(
                    Messages.MELibraryFieldEditor_dialog_invalidfile_message, new Object[] { res }));
            return null;
        }

        String[] fileNames = dialog.getFileNames();
        int nChosen = fileNames.length;

        // getFileNames gives names relative to the filter path, so /libs with a.jar and b.zip
        // yields /libs/a.jar and /libs/b.zip.
        IPath filterPath = new Path(dialog.getFilterPath());
        MECPListElement[] elems = new MECPListElement[nChosen];
        for (int i = 0; i < nChosen; i++) {
            IPath path = filterPath.append(fileNames[i]).makeAbsolute();
            // Each chosen archive becomes a library entry owned by the loaded container, with a
            // source attachment guessed from the archive's location.
            MECPListElement curr = new MECPListElement(cpContainer, null, IClasspathEntry.CPE_LIBRARY, path, null);
            curr.setAttribute(CPListElement.SOURCEATTACHMENT, BuildPathSupport.guessSourceAttachment(curr));
            elems[i] = curr;
        }
        return elems;
    }
}
