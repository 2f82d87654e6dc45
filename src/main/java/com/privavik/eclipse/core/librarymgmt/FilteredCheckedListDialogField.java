package com.privavik.eclipse.core.librarymgmt;

import org.eclipse.jdt.internal.ui.wizards.dialogfields.IListAdapter;
import org.eclipse.jdt.internal.ui.util.PixelConverter;
import com.privavik.eclipse.core.ui.wizard.dialogfield.SingleSelectCheckedListDialogField;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A checked list dialog field with a search text that filters the entries
 * shown in the table.
 */
public class FilteredCheckedListDialogField extends
        SingleSelectCheckedListDialogField {
    /**
     * Keeps an element when its label text contains a case-insensitive match for the pattern.
     * Elements in unfiltered and checked elements always pass, whatever the pattern.
     */
    private final class RegexpFilter extends ViewerFilter {
        private Pattern pattern;

        public RegexpFilter(String pattern) {
            this.pattern = Pattern.compile(pattern, java.util.regex.Pattern.CASE_INSENSITIVE);
        }

        public boolean select(Viewer viewer, Object parentElement,
                Object element) {
            // Elements placed here by unfilter pass for the length of one refresh.
            if (unfiltered.contains(element)) {
                return true;
            }
            
            // Checked entries stay visible, so typing a search never hides a selection.
            if (viewer instanceof CheckboxTableViewer) {
                boolean checked = ((CheckboxTableViewer) viewer).getChecked(element);
                if (checked) {
                    return true;
                }
            }
            
            IBaseLabelProvider provider = ((StructuredViewer) viewer).getLabelProvider();
            if (provider instanceof ILabelProvider) {
                String text = ((ILabelProvider)provider).getText(element);
                return pattern.matcher(text).find();                
            } else {
                return true;
            }
        }
    }

    protected final Set unfiltered = new HashSet();
    
    /**
     * Creates the field using the given label provider.
     * 
     * @param adapter
     *            A listener for button presses and table selection changes.
     * @param customButtonLabels
     *            Labels for custom buttons shown next to table.
     * @param lprovider
     *            The label provider used by the list.
     */
    public FilteredCheckedListDialogField(IListAdapter adapter,
            String[] customButtonLabels, ILabelProvider lprovider) {
        super(adapter, customButtonLabels, lprovider);
    }

    @Override
    public Control[] doFillIntoGrid(Composite parent, int nColumns) {
        PixelConverter converter = new PixelConverter(parent);

        assertEnoughColumns(nColumns);

        final Text search = new Text(parent,
                SWT.SEARCH | SWT.H_SCROLL);
        search.setLayoutData(gridDataForLabel(1));
        search.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateSearchString(search.getText());
            }
        });

        Control list = getListControl(parent);

        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = false;
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalSpan = nColumns - 2;
        gd.widthHint = converter.convertWidthInCharsToPixels(50);
        gd.heightHint = converter.convertHeightInCharsToPixels(6);
        list.setLayoutData(gd);

        return new Control[] {list};
    }

    protected void updateSearchString(String text) {
        // Each space becomes a wildcard, so "foo bar" matches labels containing "foo" followed
        // later by "bar". Other characters match themselves, so "[" or "+" filter as typed.
        String pattern = new StringBuilder(".*").append(Pattern.quote(text).replace(" ", "\\E.*\\Q")).append(".*").toString();
        // Replaces any earlier filter, so only the latest search applies.
        getTableViewer().setFilters(new ViewerFilter[] {new RegexpFilter(pattern)});
    }

    /**
     * The search text and the list.
     */
    public int getNumberOfControls() {
        return 2;
    }
    
    // Lets the element pass the filter for a single refresh
    private void unfilter(Object element) {
        unfiltered.add(element);
        getTableViewer().refresh();
        unfiltered.remove(element);
    }
    
    @Override
    public void setChecked(Object object, boolean state) {
        // Unfilter first so the element is in the table when it is checked. Once checked, the
        // checked rule keeps it visible.
        if (state) {
            unfilter(object);
        }
        super.setChecked(object, state);
    }
}
