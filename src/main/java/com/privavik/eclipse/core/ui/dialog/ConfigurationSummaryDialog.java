/*
 * Builds a plain-text report and shows it in a resizable modal dialog. The report covers selected
 * system properties, license detail, product about text, a title read from another bundle,
 * installed feature ids with versions, and the startup command. createDialogArea calls
 * getConfigurationSummary once, and that method sets the properties field before any appendLine
 * reads it. Features are sorted into two TreeMaps by getFeatureLevel, which checks them against
 * the static primaryFeatures and filterFeatures tables. buttonPressed routes the extra buttons to
 * copying the report to the clipboard or opening a copy of the platform log in the external
 * browser.
 */
package com.privavik.eclipse.core.ui.dialog;

import com.privavik.eclipse.core.CommonCore;
import com.privavik.eclipse.core.LicenseUtil;
import com.privavik.eclipse.core.Messages;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.ProductProperties;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.update.configurator.ConfiguratorUtils;
import org.eclipse.update.configurator.IPlatformConfiguration;
import org.eclipse.update.configurator.IPlatformConfiguration.IFeatureEntry;
import org.osgi.framework.Bundle;

/**
 * Dialog showing a summary of the system properties, license details and installed features.
 * 
 */
public class ConfigurationSummaryDialog extends Dialog {

	/**
	 * Id that buttonPressed routes to openErrorLogBrowser; it must differ from every other id
	 * handled there.
	 */
	private static final int BROWSE_ERROR_LOG_BUTTON = 1024;
	/**
	 * Offset from CLIENT_ID so it cannot collide with standard JFace ids such as CLOSE_ID.
	 */
	private static final int COPY_TO_CLIPBOARD_BUTTON = IDialogConstants.CLIENT_ID + 1;
	/**
	 * File name of the log copy under the workbench data location; each copy overwrites the
	 * previous one.
	 */
	private static final String ERROR_LOG_COPY_FILENAME = "log";
	/**
	 * Report widget created in createDialogArea; it is null before then, which runCopyToClipboard
	 * checks.
	 */
	private Text text;
	/**
	 * Assigned at the start of getConfigurationSummary and read by the three-argument appendLine,
	 * so it must be set before that overload runs.
	 */
	private Properties properties;
	/**
	 * Exact feature ids reported in the first group (level 1 in getFeatureLevel).
	 */
	private static final HashSet<String> primaryFeatures = new HashSet<String>();
	/**
	 * Id prefixes whose features are left out of the report (level 0) unless the exact id is also
	 * in primaryFeatures.
	 */
	private static final List<String> filterFeatures = new ArrayList<String>();
	static {
		primaryFeatures.add("com.privavik.myeclipse.enterprise.workbench");
		primaryFeatures.add("com.privavik.myeclipse.blue.feature");
		primaryFeatures.add("com.privavik.myeclipse.pulse");
		primaryFeatures.add("com.privavik.myeclipse.database");
		primaryFeatures.add("com.privavik.myeclipse.db2");
		primaryFeatures.add("com.privavik.myeclipse.desktop");
		primaryFeatures.add("com.privavik.myeclipse.editor");
		primaryFeatures.add("com.privavik.myeclipse.geronimo");
		primaryFeatures.add("com.privavik.myeclipse.glassfish");
		primaryFeatures.add("com.privavik.myeclipse.icefaces.feature");
		primaryFeatures.add("com.privavik.myeclipse.iedebugger");
		primaryFeatures.add("com.privavik.myeclipse.imageeditor");
		primaryFeatures.add("com.privavik.myeclipse.jboss");
		primaryFeatures.add("com.privavik.myeclipse.jetty");
		primaryFeatures.add("com.privavik.myeclipse.jonas");
		primaryFeatures.add("com.privavik.myeclipse.jrun");
		primaryFeatures.add("com.privavik.myeclipse.jsf");
		primaryFeatures.add("com.privavik.myeclipse.matisse");
		primaryFeatures.add("com.privavik.myeclipse.maven");
		primaryFeatures.add("com.privavik.myeclipse.oracle");
		primaryFeatures.add("com.privavik.myeclipse.orion");
		primaryFeatures.add("com.privavik.myeclipse.persistence");
		primaryFeatures.add("com.privavik.myeclipse.reports");
		primaryFeatures.add("com.privavik.myeclipse.resin");
		primaryFeatures.add("com.privavik.myeclipse.spring.ajdt");
		primaryFeatures.add("com.privavik.myeclipse.spring.mylyn");
		primaryFeatures.add("com.privavik.myeclipse.struts");
		primaryFeatures.add("com.privavik.myeclipse.sun");
		primaryFeatures.add("com.privavik.myeclipse.tapestry");
		primaryFeatures.add("com.privavik.myeclipse.tomcat");
		primaryFeatures.add("com.privavik.myeclipse.uml2");
		primaryFeatures.add("com.privavik.myeclipse.visualvm");
		primaryFeatures.add("com.privavik.myeclipse.visualvm.server");
		primaryFeatures.add("com.privavik.myeclipse.weblogic");
		primaryFeatures.add("com.privavik.myeclipse.websphere");
		primaryFeatures.add("com.privavik.myeclipse.ws");
		primaryFeatures.add("com.privavik.myeclipse.ws.blue");
		primaryFeatures.add("com.privavik.myeclipse.xfire");
		primaryFeatures.add("com.skyway.myeclipseforspring.feature");
		primaryFeatures.add("org.zeroturnaround.myeclipse.feature");
		primaryFeatures.add("org.eclipse.emf");
		primaryFeatures.add("org.eclipse.gef");
		primaryFeatures.add("org.eclipse.xsd");
		primaryFeatures.add("org.eclipse.jst.common.fproj.enablement.jdt");
		primaryFeatures.add("org.eclipse.jst.enterprise_ui.feature");
		primaryFeatures.add("org.eclipse.jst.server_adapters.ext.feature");
		primaryFeatures.add("org.eclipse.jst.server_adapters.feature");
		primaryFeatures.add("org.eclipse.jst.server_ui.feature");
		primaryFeatures.add("org.eclipse.jst.ws.axis2tools.feature");
		primaryFeatures.add("org.eclipse.wst.common.fproj");
		primaryFeatures.add("org.eclipse.wst.server_adapters.feature");
		primaryFeatures.add("org.eclipse.datatools.connectivity.feature");
		primaryFeatures.add("org.eclipse.datatools.enablement.feature");
		primaryFeatures.add("org.eclipse.datatools.modelbase.feature");
		primaryFeatures.add("org.eclipse.datatools.sqldevtools.feature");
		primaryFeatures.add("org.eclipse.jpt.jpa.feature");
		primaryFeatures.add("org.eclipse.jpt.jpadiagrameditor.feature");
		primaryFeatures.add("org.eclipse.m2e.feature");
		primaryFeatures.add("org.eclipse.sapphire.platform");
		primaryFeatures.add("org.springframework.ide.eclipse.feature");
		primaryFeatures.add("org.eclipse.birt");
		primaryFeatures.add("org.eclipse.graphiti.feature");

		// Several primary ids also match these prefixes, for example org.eclipse.emf.
		// getFeatureLevel checks primaryFeatures first, so those ids stay level 1.
		filterFeatures.add("com.privavik");
		filterFeatures.add("com.skyway");
		filterFeatures.add("org.eclipse.wst");
		filterFeatures.add("org.eclipse.jst");
		filterFeatures.add("org.eclipse.emf");
		filterFeatures.add("org.eclipse.xsd");
		filterFeatures.add("org.eclipse.gef");
		filterFeatures.add("org.eclipse.datatools");
		filterFeatures.add("org.eclipse.jpt");
		filterFeatures.add("org.eclipse.m2e");
		filterFeatures.add("org.eclipse.sapphire");
		filterFeatures.add("org.springframework");
		filterFeatures.add("org.eclipse.birt");
		filterFeatures.add("org.eclipse.graphiti");
	}

	public ConfigurationSummaryDialog(Shell parentShell) {
		super(parentShell);

		// APPLICATION_MODAL blocks input to the application's other shells while this one is open.
		int shellStyle = SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL;
		setShellStyle(shellStyle);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.ConfigurationSummaryDialog_title);
		shell.setSize(640, 477);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite outer = (Composite) super.createDialogArea(parent);
		// The text is read-only and takes no focus; setting the list background colour keeps it
		// from using the default read-only look.
		text = new Text(outer, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY | SWT.NO_FOCUS);
		text.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		// Preferred size is 400 x 300 dialog units converted to pixels for the current font, and
		// both grab flags let the text grow with the shell.
		gridData.heightHint = convertVerticalDLUsToPixels(300);
		gridData.widthHint = convertHorizontalDLUsToPixels(400);
		text.setLayoutData(gridData);
		// The whole report is built here, once; it is not refreshed while the dialog stays open.
		text.setText(getConfigurationSummary());
		text.setFont(JFaceResources.getTextFont());
		return outer;
	}

	/**
	 * Appends the report in sections closed by the separator message: date, system properties,
	 * license, product and title, level-1 features, level-2 features, then the startup command. A
	 * failure fetching the license or the title is logged, so the rest of the report still builds.
	 */
	private String getConfigurationSummary() {
		StringBuffer output = new StringBuffer();
		properties = System.getProperties();

		appendLine(output, Messages.ConfigurationSummaryDialog_text_date);
		// Current date and time in the default locale, using FULL style for both parts.
		output.append(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date()));
		output.append(Messages.ConfigurationSummaryDialog_text_separator);

		appendLine(output, Messages.ConfigurationSummaryDialog_text_systemProperties);
		// Each line formats the label and the property's value with the key_value pattern. An
		// unset property passes null, which MessageFormat prints as "null".
		appendLine(output, "org.osgi.framework.os.name", Messages.ConfigurationSummaryDialog_text_operatingSystem); //$NON-NLS-1$
		appendLine(output, "org.osgi.framework.os.version", Messages.ConfigurationSummaryDialog_text_operatingSystemVersion); //$NON-NLS-1$
		appendLine(output, "os.arch", Messages.ConfigurationSummaryDialog_text_os_arch); //$NON-NLS-1$
		appendLine(output, "osgi.arch", Messages.ConfigurationSummaryDialog_text_profile_arch); //$NON-NLS-1$
		appendLine(output, "osgi.ws", Messages.ConfigurationSummaryDialog_text_ws);
		appendLine(output, "java.version", Messages.ConfigurationSummaryDialog_text_javaVersion);
		appendLine(output, "osgi.instance.area", Messages.ConfigurationSummaryDialog_text_workspace);
		appendLine(output, "eclipse.vmargs", Messages.ConfigurationSummaryDialog_text_vm_args);
		output.append(Messages.ConfigurationSummaryDialog_text_separator);

		try {
			// The detail is fetched and trimmed before the header is written. If anything throws,
			// including trim on a null result, the whole license section is left out rather than
			// printed half-written.
			String subInfo = LicenseUtil.getCurrentLicenseDetail().trim();
			output.append(Messages.ConfigurationSummaryDialog_text_sub_info);
			output.append(subInfo);
			output.append(Messages.ConfigurationSummaryDialog_text_separator);
		} catch (Exception e) {
			CommonCore.getDefault().log("Could not fetch license info", e);
		}

		appendLine(output, Messages.ConfigurationSummaryDialog_text_eclipseDetails);
		IProduct product = Platform.getProduct();
		if (product != null) {
			appendLine(output, ProductProperties.getAboutText(product));
		}
		String title = null;
		try {
			title = getBlueprintTitle();
		} catch (Exception e) {
			CommonCore.getDefault().log("Cannot obtain blueprint title", e);
		}
		// Covers both a missing bundle, where getBlueprintTitle returns null, and a logged
		// reflection failure.
		if (title == null) {
			title = Messages.ConfigurationSummaryDialog_text_na;
		}
		output.append(MessageFormat.format(Messages.ConfigurationSummaryDialog_text_bp_title, new String[] { title }));
		output.append(Messages.ConfigurationSummaryDialog_text_separator);

		// TreeMaps keep each group sorted by feature id; if the same id appears twice, only the
		// last entry read is kept.
		TreeMap<String, IFeatureEntry> knownMap = new TreeMap<String, IFeatureEntry>();
		TreeMap<String, IFeatureEntry> unKnownMap = new TreeMap<String, IFeatureEntry>();

		IPlatformConfiguration platformConf = ConfiguratorUtils.getCurrentPlatformConfiguration();
		IFeatureEntry[] features = platformConf.getConfiguredFeatureEntries();
		for (int i = 0; i < features.length; i++) {
			IFeatureEntry entry = features[i];
			String fId = entry.getFeatureIdentifier();
			// Level 1 goes to the first group and level 2 to the second; level 0 entries are
			// dropped.
			int level = getFeatureLevel(fId);
			if (level == 1) {
				knownMap.put(fId, entry);

			} else if (level == 2) {
				unKnownMap.put(fId, entry);
			}

		}
		printFeatureDetails(output, knownMap);

		output.append(Messages.ConfigurationSummaryDialog_text_separator);
		printFeatureDetails(output, unKnownMap);

		output.append(Messages.ConfigurationSummaryDialog_text_separator);
		// The startup command comes from the eclipse.commands system property and is placed last.
		appendLine(output, "eclipse.commands", Messages.ConfigurationSummaryDialog_text_eclipseStartupCommand);

		return output.toString();
	}

	/**
	 * Writes one "id - version" line per entry, in the map's ascending key order.
	 */
	private void printFeatureDetails(StringBuffer output, TreeMap<String, IFeatureEntry> map) {
		for (IFeatureEntry entry : map.values()) {
			output.append(MessageFormat.format("{0} - {1}\n", new String[] { entry.getFeatureIdentifier(), entry.getFeatureVersion() }));
		}
	}

	/**
	 * Loads a utility class from another bundle by name and invokes its getBlueprintTitle through
	 * reflection, so this class needs no compile-time dependency on that bundle. The null argument
	 * arrays mean no parameters, and the null target requires the method to be static. Reflection
	 * errors propagate to getConfigurationSummary, which logs them.
	 */
	private String getBlueprintTitle() throws Exception {
		Bundle dashboardBundle = Platform.getBundle("com.privavik.eclipse.dashboard");
		if (dashboardBundle != null) {
			Class daUtilClass = dashboardBundle.loadClass("com.privavik.eclipse.dashboard.util.DashboardUtil");
			Method getBPTitleMethod = daUtilClass.getMethod("getBlueprintTitle", null);
			return (String) getBPTitleMethod.invoke(null, null);
		}
		return null;
	}

	/**
	 * Reads the value from the properties field captured by getConfigurationSummary, so it must
	 * not be called before that assignment.
	 */
	private void appendLine(StringBuffer buffer, String property, String name) {
		buffer.append(MessageFormat.format(Messages.ConfigurationSummaryDialog_text_key_value, name, properties.get(property)));
	}

	private void appendLine(StringBuffer buffer, String infoText) {
		if (infoText != null)
			buffer.append(MessageFormat.format(Messages.ConfigurationSummaryDialog_text_newline, infoText.split(Messages.ConfigurationSummaryDialog_text_copyrightSymbol)[0]));

	}

	/**
	 * Returns 1 for an exact primary id, 0 for any id starting with a filter prefix, and 2
	 * otherwise. For example, org.eclipse.emf gives 1, org.eclipse.wst.xml gives 0 through the
	 * org.eclipse.wst prefix, and org.example.tool gives 2. The prefix test is a plain startsWith,
	 * with no check for a dot boundary.
	 */
	private int getFeatureLevel(String fId) {
		if (primaryFeatures.contains(fId))
			return 1;
		for (String filterFeature : filterFeatures) {
			if (fId.startsWith(filterFeature))
				return 0;
		}

		return 2;
	}

	/**
	 * The log button is enabled only if the platform log file exists when the button bar is built.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button button = createButton(parent, BROWSE_ERROR_LOG_BUTTON, WorkbenchMessages.AboutSystemDialog_browseErrorLogName, false);
		String filename = Platform.getLogFileLocation().toOSString();
		button.setEnabled(new File(filename).exists());

		createButton(parent, COPY_TO_CLIPBOARD_BUTTON, WorkbenchMessages.AboutSystemDialog_copyToClipboardName, false); // do not make default button

		// spacer label between the left-hand buttons and the close button
		new Label(parent, SWT.NONE).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// account for the spacer label in the grid
		GridLayout layout = (GridLayout) parent.getLayout();
		// createButton increments numColumns for each button, but the spacer label does not, so
		// its column is added here by hand.
		layout.numColumns++;
		// With unequal column widths the spacer takes all extra width, which keeps the first two
		// buttons at the left and Close at the right.
		layout.makeColumnsEqualWidth = false;

		// Close is the default button, so pressing Enter closes the dialog.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);

	}

	protected void openLink(String href) {
		if (href.startsWith("file:")) { //$NON-NLS-1$
			// normalize file URLs to exactly three slashes
			String filename = href.substring(5); // Strip the "file:"
			while (filename.startsWith("/")) { //$NON-NLS-1$
				filename = filename.substring(1);
			}
			href = "file:///" + filename; //$NON-NLS-1$
		}

		// use the browser support to open the link
		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();

		try {
			IWebBrowser browser = support.getExternalBrowser();
			// Spaces are encoded by PlatformUtil before the URL is built, because a raw path may
			// contain them.
			browser.openURL(new URL(PlatformUtil.urlEncodeForSpaces(href.toCharArray())));
		} catch (MalformedURLException ex) {
			// open error dialog
			openWebBrowserError(href, ex);
		} catch (PartInitException e) {
			// open error dialog
			openWebBrowserError(href, e);
		}
	}

	/**
	 * Opens an error dialog with information about a web browser failure.
	 * 
	 * @param href
	 *            the link target
	 * @param t
	 *            throwable
	 */
	private void openWebBrowserError(final String href, final Throwable t) {
		// asyncExec opens the error dialog on the UI thread after the current event has been
		// handled.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				String title = "";
				String msg = NLS.bind("", href);
				IStatus status = WorkbenchPlugin.getStatus(t);
				ErrorDialog.openError(getShell(), title, msg, status);
			}
		});
	}

	/**
	 * Routes the two client button ids and CLOSE_ID to their handlers; every id, handled or not,
	 * is then still passed to super.buttonPressed.
	 */
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case COPY_TO_CLIPBOARD_BUTTON:
			runCopyToClipboard();
			break;
		case BROWSE_ERROR_LOG_BUTTON:
			openErrorLogBrowser();
			break;
		case IDialogConstants.CLOSE_ID:
			close();
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * The log may have been removed after the button was enabled, so existence is checked again
	 * here. If copying fails, the original log is opened instead. On Unix an absolute path starts
	 * with "/", giving four slashes, which openLink trims back to three.
	 */
	private void openErrorLogBrowser() {
		String filename = Platform.getLogFileLocation().toOSString();
		File log = new File(filename);
		if (!log.exists()) {
			MessageDialog.openInformation(getShell(), "", NLS.bind("", filename));
			return;
		}
		File logCopy = makeDisplayCopy(log);
		if (logCopy != null)
			openLink("file:///" + logCopy.getAbsolutePath()); //$NON-NLS-1$
		else
			openLink("file:///" + filename); //$NON-NLS-1$
	}

	/**
	 * Copies the given log file into the workbench data location so it can be shown in a browser.
	 * 
	 * @param file
	 *            the log file to copy
	 * @return the File for the copy (null on error, or if there is no data location)
	 */
	private File makeDisplayCopy(File file) {
		// Copies the log in 4096-character chunks until read returns -1. Any failure to open,
		// read, write or close gives null, and the caller then opens the original file.
		IPath basePath = WorkbenchPlugin.getDefault().getDataLocation();
		if (basePath == null)
			return null;
		basePath = basePath.append(ERROR_LOG_COPY_FILENAME);
		File copy = basePath.toFile();
		FileReader in = null;
		FileWriter out = null;
		try {
			in = new FileReader(file);
			// FileWriter truncates, so an earlier copy at the same path is replaced.
			out = new FileWriter(copy);
			char[] buffer = new char[4096];
			int count = 0;
			while ((count = in.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, count);
			}
		} catch (FileNotFoundException fileNotFoundException) {
			return null;
		} catch (IOException ioException) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException ioException) {
				// A return in finally overrides the result, so a close failure yields null even
				// after a complete copy.
				return null;
			}
		}
		return copy;
	}

	/**
	 * Copies the contents of the system info to the clipboard.
	 */
	private void runCopyToClipboard() {
		// There is nothing to copy before createDialogArea has created the text.
		if (text == null)
			return;
		Clipboard clipboard = null;
		try {
			// The clipboard holds native resources, so it is disposed in finally even if
			// setContents throws.
			clipboard = new Clipboard(getShell().getDisplay());
			clipboard.setContents(new Object[] { text.getText() }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			if (clipboard != null)
				clipboard.dispose();
		}
	}

}
