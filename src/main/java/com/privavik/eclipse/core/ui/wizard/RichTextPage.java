/*
 * Wizard page that is complete as soon as it is created and shows a rich-text string in a
 * bordered, scrollable, white form-text control. Activating a hyperlink passes its href to
 * openDoc, which opens it in the workbench help system. setRichText updates the control at once
 * while it exists and is not disposed; otherwise the stored text is applied when createControl
 * runs.
 */
package com.privavik.eclipse.core.ui.wizard;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ScrolledFormText;

public class RichTextPage extends WizardPage implements IWizardPage {

    private String richText;
    
    /**
     * Height hint in pixels for the text control, default 200; setTextHeight has effect only if
     * called before createControl.
     */
    private int textHeight = 200;

    private ScrolledFormText richTextControl;

    public RichTextPage(String thePageName, String theTitle, String description,
            ImageDescriptor theTitleImage, String text) {
        super(thePageName, theTitle, theTitleImage);
        setDescription(description);
        this.richText = text;
    }

    public void setTextHeight(int theTextHeight) {
        this.textHeight = theTextHeight;
    }

    public void createControl(Composite parent) {
        setPageComplete(true);
        Composite container = new Composite(parent, SWT.NONE);
        setControl(container);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 8;
        layout.marginWidth = 8;
        layout.verticalSpacing = 6;
        container.setLayout(layout);

        // The final true asks ScrolledFormText to create its inner FormText, which the margin and
        // listener calls below rely on.
        this.richTextControl = new ScrolledFormText(container, SWT.BORDER | 
                SWT.V_SCROLL | SWT.H_SCROLL,
                true);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = this.textHeight;
        this.richTextControl.getFormText().marginHeight = 2;
        this.richTextControl.getFormText().marginWidth = 4;
        this.richTextControl.setLayoutData(gd);
        this.richTextControl.setBackground(this.richTextControl
                    .getDisplay().getSystemColor(SWT.COLOR_WHITE));
        this.richTextControl.setText(this.richText);
        this.richTextControl.getFormText().addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent theE) {
                // The href is cast to String, so every link in the text is expected to carry a
                // string href.
                openDoc((String)theE.getHref());
            }
        });
    }
    
    /**
     * Overridable; the default hands the href unchanged to the workbench help system.
     */
    protected void openDoc(String url) {
        PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(url);
    }

    public String getRichText() {
        return richText;
    }

    public void setRichText(String theText) {
        this.richText = theText;
        if (this.richTextControl != null && !this.richTextControl.isDisposed()) {
            this.richTextControl.setText(this.richText);
        }
    }

}
