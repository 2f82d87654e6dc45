/*
 * STAND-IN (stubs/): the workbench advisor of the IDE application stand-in (see IDEApplication).
 */
package org.eclipse.ui.internal.ide.application;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.ide.model.WorkbenchAdapterBuilder;

public class IDEWorkbenchAdvisor extends WorkbenchAdvisor {

	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		WorkbenchAdapterBuilder.registerAdapters();
	}

	public String getInitialWindowPerspectiveId() {
		// A fixed perspective id, unlike the real IDE advisor, which works out the first window's
		// perspective itself and falls back to the Resource perspective.
		return "org.eclipse.jdt.ui.JavaPerspective"; //$NON-NLS-1$
	}

	public IAdaptable getDefaultPageInput() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	public void postShutdown() {
		try {
			ResourcesPlugin.getWorkspace().save(true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			public void preWindowOpen() {
				getWindowConfigurer().setShowCoolBar(true);
				getWindowConfigurer().setShowStatusLine(true);
				getWindowConfigurer().setShowPerspectiveBar(true);
				// A fixed title, unlike the real IDE window advisor, which builds the title from
				// the active page, editor and workspace.
				getWindowConfigurer().setTitle("Eclipse 3.3 (stand-in IDE application)"); //$NON-NLS-1$
			}

			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer abc) {
				return new MenuAdvisor(abc);
			}
		};
	}

	private static final class MenuAdvisor extends ActionBarAdvisor {

		MenuAdvisor(IActionBarConfigurer configurer) {
			super(configurer);
		}

		protected void fillMenuBar(IMenuManager menuBar) {
			IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
			MenuManager file = new MenuManager("&File", IWorkbenchActionConstants.M_FILE); //$NON-NLS-1$
			file.add(register(ActionFactory.NEW_WIZARD_DROP_DOWN.create(window)));
			file.add(new Separator());
			file.add(register(ActionFactory.SAVE.create(window)));
			file.add(register(ActionFactory.CLOSE.create(window)));
			file.add(new Separator());
			file.add(register(ActionFactory.REFRESH.create(window)));
			file.add(register(ActionFactory.PROPERTIES.create(window)));
			file.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			file.add(new Separator());
			file.add(register(ActionFactory.QUIT.create(window)));
			MenuManager edit = new MenuManager("&Edit", IWorkbenchActionConstants.M_EDIT); //$NON-NLS-1$
			edit.add(register(ActionFactory.UNDO.create(window)));
			edit.add(register(ActionFactory.REDO.create(window)));
			edit.add(new Separator());
			edit.add(register(ActionFactory.CUT.create(window)));
			edit.add(register(ActionFactory.COPY.create(window)));
			edit.add(register(ActionFactory.PASTE.create(window)));
			edit.add(register(ActionFactory.DELETE.create(window)));
			edit.add(register(ActionFactory.SELECT_ALL.create(window)));
			edit.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW); //$NON-NLS-1$
			windowMenu.add(register(ActionFactory.OPEN_PERSPECTIVE_DIALOG.create(window)));
			windowMenu.add(register(ActionFactory.RESET_PERSPECTIVE.create(window)));
			windowMenu.add(new Separator());
			windowMenu.add(register(ActionFactory.PREFERENCES.create(window)));
			windowMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			MenuManager help = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP); //$NON-NLS-1$
			help.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			help.add(new Separator());
			help.add(register(ActionFactory.ABOUT.create(window)));
			menuBar.add(file);
			menuBar.add(edit);
			menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			menuBar.add(windowMenu);
			menuBar.add(help);
		}

		private org.eclipse.jface.action.IAction register(ActionFactory.IWorkbenchAction action) {
			super.register(action);
			return action;
		}
	}
}
