/*
 * Builds a project property page showing the project name, an optional area that another bundle
 * supplies through reflection, and Java statistics (source folders, packages, classes and lines of
 * code). Stored statistics are read from the project's preference node in loadMetrics when the
 * page is created. The Update button passes this page and the shared working copy manager to a
 * MetricsCalculator. Its results arrive through the public setters. Those setters and
 * setMetricsRunning use labels and a button made in createMetricsGroup, so they work only after
 * createContents has run.
 */
package com.privavik.eclipse.core.property;

import com.privavik.eclipse.core.CommonCore;
import com.privavik.eclipse.core.Messages;
import com.privavik.eclipse.core.util.JavaMetaUtils;
import com.privavik.eclipse.core.util.Util;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.preferences.WorkingCopyManager;
import org.osgi.framework.Bundle;

/**
 * Implements the Project Info properties page.
 */
public class InfoProjectPropertiesPage extends PropertyPage implements
    IWorkbenchPreferencePage {

  /**
   * The count labels stay null until createMetricsGroup runs; after that, loadMetrics or the
   * setters fill them.
   */
  private Label srcFolderCntLabel;
  private Label pkgCntLabel;
  private Label classCntLabel;
  private Label locLabel;
  private CheckboxTableViewer deploymentsViewer;

  private Button updateBtn;
  private Label updateTime;
  /**
   * Created lazily by getWorkingCopyManager. loadMetrics and MetricsCalculator get this same
   * instance, so both work on one working copy of the preference node.
   */
  private WorkingCopyManager wcManager;

  public InfoProjectPropertiesPage() {
    // Removes Restore Defaults and Apply, since the only action on the page is Update.
    noDefaultAndApplyButton();
  }

  /**
   * Left empty; IWorkbenchPreferencePage requires this method.
   */
  public void init(IWorkbench workbench) {
  }

  protected Control createContents(Composite theParent) {
    // create a composite to hold all other components
    Composite composite = new Composite(theParent, SWT.NONE);
    // Two columns hold a caption and its value; the metrics group spans both columns.
    GridLayout layout = new GridLayout(2, false);
    composite.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    composite.setLayoutData(gd);

    Label lbl = new Label(composite, SWT.NONE);
    lbl.setText(Messages.InfoProjectPropertiesPage_label_project);

    lbl = new Label(composite, SWT.NONE);
    lbl.setText(getProjectName());

    // create the capability and deployment area, if the providing bundle is installed
    Bundle pBundle = Platform
        .getBundle("com.privavik.myeclipse.perspective"); //$NON-NLS-1$
    // Platform.getBundle returns null when the bundle is not installed, and then the contributed
    // area is skipped.
    if (pBundle != null) {
      try {
        Class pageClass = pBundle
            .loadClass("com.privavik.myeclipse.ui.properties.InfoProjectPropertiesPage"); //$NON-NLS-1$
        // The lookup needs the exact (IProject, Composite) parameter list. Invoking with a null
        // target works only for a static method. Any failure, such as a missing class or method,
        // is caught and just logged, so the metrics area still gets built.
        Method contents = pageClass.getMethod("createContents",
            new Class[] { IProject.class, Composite.class });
        contents.invoke(null, new Object[] { getProject(), composite });
      } catch (Exception e) {
        CommonCore.getDefault()
            .log("Could not create capability and deployment area");
      }
    }

    // create the metrics area
    createMetricsGroup(composite);

    return theParent;
  }

  /**
   * Creates the metrics information area
   * 
   * @param composite
   */
  private void createMetricsGroup(Composite composite) {
    // create the surrounding composite
    Group metricsGroup = new Group(composite, SWT.NONE);
    metricsGroup.setText(Messages.InfoProjectPropertiesPage_group_javaStatistics);
    GridData gd = new GridData(GridData.FILL_BOTH);
    // Span 2 lets the group fill the full width of the parent's two-column grid.
    gd.horizontalSpan = 2;
    metricsGroup.setLayoutData(gd);

    GridLayout gl = new GridLayout(2, false);
    gl.horizontalSpacing = 20;
    metricsGroup.setLayout(gl);

    Composite countsComposite = new Composite(metricsGroup, SWT.NONE);
    // Three columns: icon, caption, value. Each row below adds exactly three widgets in that
    // order, so any new row must do the same to keep the rows aligned.
    countsComposite.setLayout(new GridLayout(3, false));

    // create the information table
    Label lbl = new Label(countsComposite, SWT.NONE);
    lbl.setImage(JavaUI.getSharedImages().getImage(
        ISharedImages.IMG_OBJS_PACKFRAG_ROOT));

    lbl = new Label(countsComposite, SWT.NONE);
    lbl
        .setText(Messages.InfoProjectPropertiesPage_label_sourceFolders);

    // The value label starts empty and gets its text from loadMetrics or setSrcFolderCount.
    srcFolderCntLabel = new Label(countsComposite, SWT.NONE);

    lbl = new Label(countsComposite, SWT.NONE);
    lbl.setImage(JavaUI.getSharedImages().getImage(
        ISharedImages.IMG_OBJS_PACKAGE));

    lbl = new Label(countsComposite, SWT.NONE);
    lbl.setText(Messages.InfoProjectPropertiesPage_label_packages);

    pkgCntLabel = new Label(countsComposite, SWT.NONE);

    lbl = new Label(countsComposite, SWT.NONE);
    lbl.setImage(JavaUI.getSharedImages().getImage(
        ISharedImages.IMG_OBJS_CLASS));

    lbl = new Label(countsComposite, SWT.NONE);
    lbl
        .setText(Messages.InfoProjectPropertiesPage_label_classesAndInterfaces);

    classCntLabel = new Label(countsComposite, SWT.NONE);

    lbl = new Label(countsComposite, SWT.NONE);
    lbl.setImage(CommonCore.getDefault().getImage(CommonCore.LOC_IMAGE));

    lbl = new Label(countsComposite, SWT.NONE);
    lbl.setText(Messages.InfoProjectPropertiesPage_label_linesOfCode);

    locLabel = new Label(countsComposite, SWT.NONE);

    Composite updateComposite = new Composite(metricsGroup, SWT.NONE);
    updateComposite.setLayout(new GridLayout(1, false));
    gd = new GridData(GridData.FILL_BOTH);
    gd.verticalAlignment = GridData.FILL;
    updateComposite.setLayoutData(gd);

    // create the update time label
    updateTime = new Label(updateComposite, SWT.NONE);

    // create the update button
    updateBtn = new Button(updateComposite, SWT.PUSH);
    updateBtn.setText(Messages.InfoProjectPropertiesPage_button_update);
    gd = new GridData();
    gd.horizontalSpan = 3;
    updateBtn.setLayoutData(gd);
    // Pressing Enter on the button, the default selection, is forwarded to widgetSelected, so both
    // start computeMetrics.
    updateBtn.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }

      public void widgetSelected(SelectionEvent e) {
        // start the metrics calculation
        computeMetrics();
      }
    });

    // load the sizing information
    loadMetrics();
  }
  
  private IProject getProject() {
    Object element = getElement();
    // The element must be a JavaProject or an IProject. A JavaProject is unwrapped to its
    // IProject, and any other element is cast directly, which throws ClassCastException.
    return (IProject) ( element instanceof JavaProject ? 
        ((JavaProject) element).getProject() : element );
  }

  private String getProjectName() {
    Object element = getElement();
    if (element instanceof JavaProject) {
      element = ((JavaProject) element).getProject();
    }
    // Unlike getProject, an element of another type yields an empty name rather than an exception.
    if (element instanceof IProject) {
      return ((IProject) element).getName();
    } else {
      return "";
    }
  }

  private void loadMetrics() {
    IScopeContext projectScope = new ProjectScope(getProject());
    IEclipsePreferences projectNode = projectScope
        .getNode("com.privavik.eclipse.core"); //$NON-NLS-1$
    // Reading through the page's working copy manager gives the same working copy that
    // computeMetrics passes to the calculator. A null result returns early and leaves every label
    // empty.
    projectNode = getWorkingCopyManager().getWorkingCopy(projectNode);
    if (projectNode == null) {
      return;
    }
    // A missing or empty "sTime" shows the unavailable text. Otherwise the stored string fills the
    // {0} placeholder of the last-updated pattern.
    String temp = projectNode.get("sTime", ""); //$NON-NLS-1$//$NON-NLS-2$
    if (Util.isNullOrEmpty(temp)) {
      updateTime
          .setText(Messages.InfoProjectPropertiesPage_label_lastUpdateUnavailable);
    } else {
      updateTime
          .setText(MessageFormat
              .format(
                  Messages.InfoProjectPropertiesPage_label_date_lastUpdated,
                  temp));
    }

    // Counts are stored as strings and shown as is; a missing key shows the localized zero text.
    temp = projectNode.get("srcCnt", Messages.InfoProjectPropertiesPage_label_zero); //$NON-NLS-1$ //$NON-NLS-2$
    srcFolderCntLabel.setText(temp);
    temp = projectNode.get("pkgCnt", Messages.InfoProjectPropertiesPage_label_zero); //$NON-NLS-1$ //$NON-NLS-2$
    pkgCntLabel.setText(temp);
    temp = projectNode.get("clsCnt", Messages.InfoProjectPropertiesPage_label_zero); //$NON-NLS-1$ //$NON-NLS-2$
    classCntLabel.setText(temp);
    temp = projectNode.get("locCnt", Messages.InfoProjectPropertiesPage_label_zero); //$NON-NLS-1$ //$NON-NLS-2$
    locLabel.setText(temp);
  }

  private WorkingCopyManager getWorkingCopyManager() {
    // Returns one instance for the page's lifetime, so every caller shares the same working
    // copies.
    if (wcManager != null) {
      return wcManager;
    }
    wcManager = new WorkingCopyManager();
    return wcManager;
  }

  protected void computeMetrics() {
    IJavaProject javaProject = null;
    Object element = getElement();
    // With no element, or one that yields no Java project, nothing is scheduled and the labels
    // keep their values.
    if (element == null) {
      return;
    }
    if (element instanceof IProject) {
      javaProject = JavaMetaUtils.getJavaProject((IProject) element);
    } else if (element instanceof IJavaProject) {
      javaProject = (IJavaProject) element;
    }
    if (javaProject != null) {
      // The calculator gets this page and the shared manager; the public setters below are how
      // results reach the labels.
      MetricsCalculator calc = new MetricsCalculator(javaProject, this,
          getWorkingCopyManager());
      calc.schedule();
    }
  }

  /**
   * Shows the count as a decimal string. The label exists only after createContents, and as an SWT
   * widget it must be changed on the UI thread.
   */
  public void setSrcFolderCount(int value) {
    srcFolderCntLabel.setText(String.valueOf(value));
  }

  public void setPkgCount(int value) {
    pkgCntLabel.setText(String.valueOf(value));
  }

  public void setClassCount(int value) {
    classCntLabel.setText(String.valueOf(value));
  }

  public void setLocCount(int value) {
    locLabel.setText(String.valueOf(value));
  }

  /**
   * Uses the same last-updated pattern as loadMetrics, with time filling {0}.
   */
  public void setUpdateTime(String time) {
    updateTime
        .setText(MessageFormat.format(
            Messages.InfoProjectPropertiesPage_label_date_lastUpdated, time));
  }

  /**
   * While running, the button shows the updating text and is disabled so a second run cannot
   * start. Only the button's own composite is laid out then. When running ends, the grandparent
   * group is laid out with changed and all set to true, so the count labels resize to fit their
   * new text.
   */
  public void setMetricsRunning(boolean running) {
    updateBtn
        .setText(running ? Messages.InfoProjectPropertiesPage_button_updating
            : Messages.InfoProjectPropertiesPage_button_update);
    updateBtn.setEnabled(!running);
    if (!running)
      updateBtn.getParent().getParent().layout(true, true);
    else
      updateBtn.getParent().layout();
  }
}
