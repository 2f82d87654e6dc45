/*
 * A dialog that lets the user pick the application servers a jar is excluded from.
 * createDialogArea fills a check list with the servers of the provider that
 * AppServerInfoProviderFactory returns, and checks those in the list given to the constructor.
 * okPressed copies the checked servers into result, and getCheckedServers returns them after the
 * dialog closes. On cancel, result stays empty.
 */
package com.privavik.eclipse.appserver;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the provider's application servers with check boxes: the checked ones are the servers the
 * jar is not deployed to.
 */
public class JarDeploymentFilteringDialog extends Dialog {

	/**
	 * Only read, to set the first check marks. The viewer matches these by equals against the
	 * provider's servers, so entries the provider does not list are not shown.
	 */
	private final List checkedServers;

	private final String jarPath;

	private CheckboxTableViewer viewer;

	/**
	 * Starts empty, so a cancelled dialog returns no servers. Callers tell cancel apart from
	 * unchecking everything by the return code of open().
	 */
	private Object[] result = new Object[0];

	public JarDeploymentFilteringDialog(Shell theParentShell, List theCheckedServers, String theJarPath) {
		super(theParentShell);
		this.checkedServers = theCheckedServers;
		this.jarPath = theJarPath;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void configureShell(Shell theShell) {
		super.configureShell(theShell);
		theShell.setText("Server Deployment Excludes"); //$NON-NLS-1$
	}

	protected Control createDialogArea(Composite theParent) {
		Composite composite = (Composite) super.createDialogArea(theParent);
		new Label(composite, SWT.WRAP).setText(NLS.bind("Do not deploy {0} to these servers:", jarPath)); //$NON-NLS-1$
		viewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = convertHeightInCharsToPixels(10);
		gd.widthHint = convertWidthInCharsToPixels(60);
		viewer.getTable().setLayoutData(gd);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object theElement) {
				return ((IAppServerInfo) theElement).getName();
			}
		});
		IAppServerInfoProvider provider = AppServerInfoProviderFactory.getAppServerInfoProvider();
		// With no provider the list is empty, and the initial check marks then have nothing to
		// match.
		viewer.setInput(provider == null ? new IAppServerInfo[0] : provider.getAppServerInfos());
		viewer.setCheckedElements(checkedServers.toArray());
		return composite;
	}

	protected void okPressed() {
		// Must run before super.okPressed, which closes the shell and disposes the table the
		// viewer reads.
		result = viewer.getCheckedElements();
		super.okPressed();
	}

	public Object[] getCheckedServers() {
		return result;
	}
}
