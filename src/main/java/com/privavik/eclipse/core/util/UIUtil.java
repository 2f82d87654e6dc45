/*
 * Static workbench UI helpers: pick a single file, open an external browser, lay out buttons, show
 * or hide an action set across all open perspectives, switch activities on or off, and gate an
 * internet-dependent feature on preferences. checkInternetFeature ties several of these together.
 * It compares the user's allow-internet preference with the last applied value under
 * PREF_PREV_ALLOW_INTERNET_ACCESS, then changes activities and action sets. Whenever access is off
 * it disables them. It re-enables them only on the first call after access is switched back on,
 * and then records the value it applied.
 */
package com.privavik.eclipse.core.util;

import com.privavik.eclipse.core.CommonCore;
import com.privavik.eclipse.core.gsdc.GSDCController;
import com.privavik.eclipse.core.ui.util.SWTUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IMutableActivityManager;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class UIUtil extends PlatformUIUtil {
	/**
	 * Holds the access value last applied by checkInternetFeature, so the enabling work runs once
	 * for each off-to-on change instead of on every call.
	 */
	public static final String PREF_PREV_ALLOW_INTERNET_ACCESS = "prev_allowInternetAccess"; //$NON-NLS-1$
	/**
	 * User-facing switch read by checkInternetFeature; an unset boolean reads as false from
	 * IPreferenceStore, which leaves the feature disabled.
	 */
	public static final String PREF_ALLOW_INTERNET_ACCESS = "allowInternetAccess"; //$NON-NLS-1$

	/**
	 * Accepts an empty selection or exactly one element that adapts to IFile; any other selection
	 * yields an ERROR status carrying a localized message.
	 */
	public static final class SingleFileSelectionValidator implements
			ISelectionStatusValidator {
		public IStatus validate(Object[] selection) {
			if (selection.length > 1) {
				return new Status(
						Status.ERROR,
						"a", 1, //$NON-NLS-1$
						com.privavik.eclipse.core.Messages.UIUtil_error_only_one_element_selection,
						null);
			}
			if (selection.length == 0) {
				return Util.getOKStatus();
			}
			// Elements are assumed to be IAdaptable, as workbench resources are; any other element
			// type fails here with ClassCastException.
			IAdaptable item = (IAdaptable) selection[0];
			if (item.getAdapter(IFile.class) == null) {
				return new Status(
						Status.ERROR,
						"a", 1, //$NON-NLS-1$
						com.privavik.eclipse.core.Messages.UIUtil_error_only_file_selection,
						null);
			}
			return Util.getOKStatus();
		}
	}

	/**
	 * Shows a tree of the workbench resources under container, optionally narrowed by filter and
	 * preselected from the given list, and returns the chosen file or null when the dialog is not
	 * closed with OK.
	 */
	public static IFile pickFile(IContainer container, List selection,
			ViewerFilter filter) {
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				getActiveShell(), new WorkbenchLabelProvider(),
				new WorkbenchContentProvider());
		if (filter != null) {
			dialog.addFilter(filter);
		}
		// Single selection plus the validator limit an OK result to one IFile, which is why
		// result[0] is cast directly below.
		dialog.setAllowMultiple(false);
		dialog.setDoubleClickSelects(true);
		dialog.setInput(container);
		dialog.setValidator(new SingleFileSelectionValidator());
		dialog.setInitialElementSelections(selection);
		IFile file = null;
		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			file = (IFile) result[0];
		}
		return file;
	}

	/**
	 * A malformed url or a failure to open the external browser is logged to CommonCore and
	 * swallowed, so the caller gets no signal either way.
	 */
	public static void openInExternalBrowser(String url) {
		try {
			URL theURL = new URL(url);
			IWorkbenchBrowserSupport support = PlatformUI.getWorkbench()
					.getBrowserSupport();
			support.getExternalBrowser().openURL(theURL);
		} catch (MalformedURLException e) {
			CommonCore.getDefault().log(e);
		} catch (PartInitException e) {
			CommonCore.getDefault().log(e);
		}
	}

	/**
	 * Fills its cell horizontally without taking extra width, spans span columns, and takes its
	 * width hint from SWTUtil for this particular button.
	 */
	public static GridData gridDataForButton(Button button, int span) {
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = false;
		gd.horizontalSpan = span;
		gd.widthHint = SWTUtil.getButtonWidthHint(button);
		return gd;
	}

	/**
	 * Turns the action set off in each open perspective of each page of each window, then
	 * refreshes each window's action sets so the change becomes visible. Only the internal
	 * WorkbenchPage and WorkbenchWindow types are handled; other implementations are skipped. An
	 * unknown id is logged and nothing changes.
	 */
	public static void hideActionSet(String actionSetID) {
		IActionSetDescriptor actionSet = WorkbenchPlugin.getDefault()
				.getActionSetRegistry().findActionSet(actionSetID);
		if (actionSet == null) {
			CommonCore.getDefault().log(
					"Missing action set: " + actionSetID); //$NON-NLS-1$
			return;
		}

		IWorkbench workbench = PlatformUI.getWorkbench();

		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchWindow window = windows[i];

			IWorkbenchPage[] pages = window.getPages();
			for (int j = 0; j < pages.length; j++) {
				IWorkbenchPage page = pages[j];

				if (page instanceof WorkbenchPage) {
					WorkbenchPage p = (WorkbenchPage) page;
					IPerspectiveDescriptor[] openPerspectives = p
							.getOpenPerspectives();
					for (int k = 0; k < openPerspectives.length; k++) {
						IPerspectiveDescriptor perspectiveDescriptor = openPerspectives[k];
						Perspective perspective = p
								.findPerspective(perspectiveDescriptor);
						perspective.turnOffActionSet(actionSet);
					}
				}
			}

			// The refresh runs once per window, after all of that window's perspectives have been
			// changed.
			if (window instanceof WorkbenchWindow) {
				WorkbenchWindow w = (WorkbenchWindow) window;
				w.updateActionSets();
			}
		}
	}

	/**
	 * Reads the enabled ids from a working copy and removes activityId from a fresh HashSet copy
	 * so the set can be modified. It then applies the result to the live activity support. An id
	 * that was not enabled leaves the set as it was.
	 */
	public static void disableActivityCategory(String activityId) {
		IMutableActivityManager actManager = PlatformUtil.getWorkbench()
				.getActivitySupport().createWorkingCopy();

		Set enabledActs = new HashSet(actManager.getEnabledActivityIds());
		enabledActs.remove(activityId);

		PlatformUtil.getWorkbench().getActivitySupport()
				.setEnabledActivityIds(enabledActs);
	}

	/**
	 * Mirror of disableActivityCategory that adds activityId; adding an id that is already enabled
	 * changes nothing because the set holds no duplicates.
	 */
	public static void enableActivityCategory(String activityId) {
		IMutableActivityManager actManager = PlatformUtil.getWorkbench()
				.getActivitySupport().createWorkingCopy();

		Set enabledActs = new HashSet(actManager.getEnabledActivityIds());
		enabledActs.add(activityId);

		PlatformUtil.getWorkbench().getActivitySupport()
				.setEnabledActivityIds(enabledActs);
	}

	/**
	 * Mirror of hideActionSet that turns the action set on in each open perspective, with the same
	 * skipping of other page and window types and the same logging of unknown ids.
	 */
	public static void showActionSet(String actionSetID) {
		IActionSetDescriptor actionSet = WorkbenchPlugin.getDefault()
				.getActionSetRegistry().findActionSet(actionSetID);
		if (actionSet == null) {
			CommonCore.getDefault().log(
					"Missing action set: " + actionSetID); //$NON-NLS-1$
			return;
		}

		IWorkbench workbench = PlatformUI.getWorkbench();

		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchWindow window = windows[i];

			IWorkbenchPage[] pages = window.getPages();
			for (int j = 0; j < pages.length; j++) {
				IWorkbenchPage page = pages[j];

				if (page instanceof WorkbenchPage) {
					WorkbenchPage p = (WorkbenchPage) page;
					IPerspectiveDescriptor[] openPerspectives = p
							.getOpenPerspectives();
					for (int k = 0; k < openPerspectives.length; k++) {
						IPerspectiveDescriptor perspectiveDescriptor = openPerspectives[k];
						Perspective perspective = p
								.findPerspective(perspectiveDescriptor);
						perspective
								.turnOnActionSets(new IActionSetDescriptor[] { actionSet });
					}
				}
			}

			if (window instanceof WorkbenchWindow) {
				WorkbenchWindow w = (WorkbenchWindow) window;
				w.updateActionSets();
			}
		}
	}

	/**
	 * Applies the internet-access preference and returns whether the feature may be used. With
	 * allow=false it disables and hides on every call, stores prev=false and returns false. With
	 * allow=true and prev=false it enables and shows once, then stores prev=true. With allow=true
	 * and prev=true nothing changes. Both allow=true cases return true.
	 */
	public static boolean checkInternetFeature(String activityCategoryID,
			final String actionSetId, IPreferenceStore store) {
		if (!store.getBoolean(PREF_ALLOW_INTERNET_ACCESS)) {
			UIUtil.disableActivityCategory(activityCategoryID);
			// The action-set change goes through SWTUtil.postOnDisplayQueue, while the activity
			// change above is made directly in the calling thread.
			SWTUtil.postOnDisplayQueue(new Runnable() {
				public void run() {
					UIUtil.hideActionSet(actionSetId);
				}
			});

			store.setValue(PREF_PREV_ALLOW_INTERNET_ACCESS, false);
			return false;
		}

		if (!store.getBoolean(PREF_PREV_ALLOW_INTERNET_ACCESS)) {
			UIUtil.enableActivityCategory(activityCategoryID);
			SWTUtil.postOnDisplayQueue(new Runnable() {
				public void run() {
					UIUtil.showActionSet(actionSetId);
				}
			});

			store.setValue(PREF_PREV_ALLOW_INTERNET_ACCESS, true);
		}

		return true;
	}

	/**
	 * While GSDCController reports active, the dashboard is not run and an information dialog
	 * without a parent shell shows instead; an ExecutionException from DashboardAction is only
	 * logged.
	 */
	public static void openPluginsManagement() {
		if (!GSDCController.getInstance().isActive()) {
			try {
				new DashboardAction().execute(null);
			} catch (ExecutionException e) {
				CommonCore.getDefault().log(e);
			}
		} else {
			MessageDialog
					.openInformation(
							null,
							Messages.DashboardAction_title_dashboard_na,
							com.privavik.eclipse.core.Messages.UIUtil_message_secure_dashboard_na);
		}
	}
	
	/**
	 * Posts a warning dialog with Restart at index 0 and Cancel at index 1, with Cancel as the
	 * default button. Only a return of 0 restarts the workbench, so Cancel or any other close
	 * leaves it running.
	 */
	public static void promptWorkbenchRestart(final String title,
			final String message) {
		SWTUtil.postOnDisplayQueue(new Runnable() {
			public void run() {
				MessageDialog dialog = new MessageDialog(getActiveShell(), title,
						null,
						message,
						MessageDialog.WARNING,
						new String[] {
								com.privavik.eclipse.core.Messages.UIUtil_message_dialog_restart, 
								com.privavik.eclipse.core.Messages.UIUtil_message_dialog_cancel 
								}, 1);
				if (dialog.open() == 0) {
					PlatformUI.getWorkbench().restart();
				}
			}
		});
	}
}
