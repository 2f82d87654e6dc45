/*
 * A command handler that loads a handler class from an optional bundle by reflection and runs it.
 * When the bundle is missing, or any step of loading or running that handler fails, it shows an
 * information dialog with a link instead. The dialog is posted to the display queue. Passing true
 * for the startup flag suppresses the dialog entirely.
 */
package com.privavik.eclipse.core.util;

import com.privavik.eclipse.core.ui.dialog.LinkDialog;
import com.privavik.eclipse.core.ui.util.SWTUtil;

import java.lang.reflect.Constructor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.osgi.framework.Bundle;

public class DashboardAction extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Bundle bundle = Platform.getBundle("com.privavik.pulse.client.targetcfg.collab.ui"); //$NON-NLS-1$
		if (bundle != null) {
			try {
				Class handlerClass = bundle.loadClass("com.privavik.pulse.client.targetcfg.collab.ui.jobs.OpenSoftwareAndWorkspaceCenter"); //$NON-NLS-1$
				Constructor constructor = handlerClass.getConstructor();
				AbstractHandler handler = (AbstractHandler)constructor.newInstance();
				// The delegate runs with a null event; an exception it throws lands in the catch
				// below, just as a load failure does.
				handler.execute(null);
			} catch (Exception e) {
				showNoPulseMessage(false);
			}
		} else {
			showNoPulseMessage(false);
		}
		// Returns null in every case, so callers cannot tell whether the delegate ran or the
		// message was shown.
		return null;
	}

	public static void showNoPulseMessage(final boolean startupLaunch) {
		if (startupLaunch) {
			// nothing is shown for startup launches
			return;
		}
		SWTUtil.postOnDisplayQueue(new Runnable() {

			public void run() {
				// The dialog has no parent shell and a single OK button at index 0; the last
				// argument is the runnable that opens the external browser.
				LinkDialog dialog = new LinkDialog(null,
				        Messages.DashboardAction_title_dashboard_na, null,
				        Messages.DashboardAction_message_dash_requires_full_install, 
				        MessageDialog.INFORMATION,
				        new String[] { IDialogConstants.OK_LABEL }, 
				        0, 
				        new Runnable() {
					        public void run() {
								UIUtil.openInExternalBrowser("http://www.vendor.example/module-htmlpages-display-pid-4.html"); //$NON-NLS-1$
					        }
				        });
				dialog.open();
            }
		});
	}
}
