package com.privavik.eclipse.core.ui.preference;

import com.privavik.eclipse.core.Messages;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Widget;

/**
 * A list editor for TLD file paths, with add and remove buttons only.
 */
public class TldsFieldEditor extends ListFieldEditor {

    protected Button addTldButton;
    
    private String lastPath;

    /**
     * Create an empty field editor.
     */
    protected TldsFieldEditor() {
    }

    /**
     * Create a TLD list field editor.
     * 
     * @param name the name of the preference this field editor works on
     * @param labelText the label text of the field editor
     * @param parent the parent of the field editor's control
     */
    public TldsFieldEditor(String name, String labelText,
            Composite parent) {
        // init must run before createControl, which builds the label from the text set here.
        init(name, labelText);
        createControl(parent);
    }

    /**
     * Creates and returns new items for the list.
     * <p>
     * This implementation displays a dialog where the user selects TLD files.
     * </p>
     * 
     * @return the display paths of the chosen files or <code>null</code> if none
     */
    protected String[] getNewTld() {
        // addTldButton must already exist, because its shell parents the dialog.
        FileDialog dialog = new FileDialog(addTldButton.getShell(), SWT.MULTI);
        dialog.setFilterExtensions(new String[]{"*.tld","*.*"});
        dialog.setFilterNames(new String[]{"*.tld",Messages.TldsFieldEditor_filtername_all_files});
        // The last folder is reused only while it still exists.
        if (lastPath != null) {
            File dir = new File(lastPath);
            if (dir.exists()) {
                dialog.setFilterPath(lastPath);
            }
        }
        String file = dialog.open();
        // A null result means the dialog was cancelled, so nothing is added.
        if (file == null)
            return null;
        
        String[] files = dialog.getFileNames();
        ArrayList fileList = new ArrayList(files.length); 
        // All chosen names share the folder of the first returned path.
        IPath dirPath = new Path(file).removeLastSegments(1);
        for (int i = 0; i < files.length; i++) {
            file = files[i].trim();
            // Blank names are skipped. lastPath changes only when the first name is not blank.
            if (file.length() != 0) {
                if (i == 0) {
                	lastPath = dirPath.toOSString();	
                }
                String displayString = makeDisplayPathString(dirPath.append(file).toOSString());
                fileList.add(displayString);
            }
        }
        return (String[]) fileList.toArray(new String[fileList.size()]);
    }

    @Override
    protected void createButtons(Composite buttonBox) {
        addTldButton = createPushButton(buttonBox, Messages.TldsFieldEditor_button_add_tlds);
        // removeButton is inherited. The selection listener compares widgets against these two
        // fields.
        removeButton = createPushButton(buttonBox, Messages.TldsFieldEditor_button_remove);
    }

    /**
     * Creates the listener that dispatches button and list selection events.
     */
    @Override
    public void createSelectionListener() {
        selectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                Widget widget = event.widget;
                if (widget == addTldButton) {
                    addTldPressed();
                } else if (widget == removeButton) {
                    removePressed();
                } else if (widget == list) {
                    selectionChanged();
                }
            }
        };
    }

    /**
     * Invoke the <code>getNewTld</code> method and add the returned strings
     * to the list.
     */
    protected void addTldPressed() {
        // Any add attempt, even a cancelled one, marks the value as no longer the default.
        setPresentsDefaultValue(false);
        String[] inputs = getNewTld();
        if (inputs != null) {
            for (int i = 0; i < inputs.length; i++) {
                String input = inputs[i];
                int index = list.getSelectionIndex();
                // Each item goes right after the selected row. With no selection, each goes to the
                // top, so several files appear in reverse order.
                if (index >= 0) {
                    list.add(input, index + 1);
                } else {
                    list.add(input, 0);
                }
                selectionChanged();
            }
        }
    }
}
