/*
 * Covers workbench utilities through the running workbench: the capability tester, the dashboard
 * command, several dialogs, a rich-text wizard page, file selection validation, the
 * internet-access preference, the restart prompt, the URL image cache and the Java model and
 * content-assist helpers. find and whileModal are the shared helpers, and WizardPagesTest uses
 * them too. find walks a control tree depth first. whileModal arms a timer that polls for a titled
 * shell, runs the action that opens it, and hands that shell to a handler on the display thread.
 */
package com.privavik.eclipse.core.common.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.eclipse.core.CapabilityTester;
import com.privavik.eclipse.core.ui.contentassist.AssistUtils;
import com.privavik.eclipse.core.ui.dialog.ConfigurationSummaryDialog;
import com.privavik.eclipse.core.ui.dialog.LinkDialog;
import com.privavik.eclipse.core.ui.dialog.SimpleTextViewerDialog;
import com.privavik.eclipse.core.ui.wizard.RichTextPage;
import com.privavik.eclipse.core.util.ASTUtil;
import com.privavik.eclipse.core.util.CustomFileStoreEditorInput;
import com.privavik.eclipse.core.util.URLImageRegistry;
import com.privavik.eclipse.core.util.UIUtil;
import com.privavik.eclipse.core.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.WorkbenchPage;
import org.junit.Test;

/**
 * Workbench helpers, the dashboard command, the capability tester, the dialogs and the Java model
 * helpers.
 */
public class WorkbenchHelpersTest {

	/**
	 * Activity category ID the tests enable and disable, and against which capability checks and
	 * checkInternetFeature run.
	 */
	private static final String ACTIVITY = "com.privavik.eclipse.core.common.tests.activity";

	/**
	 * All timers and shell scans go through the workbench display.
	 */
	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** The first control of the given class below the composite, depth first. */
	static <T> T find(Control control, Class<T> type, String text) {
		// Text matching applies only to Button, Link and Text. Any other control has no text here,
		// so it matches only when text is null. Because contains is used, "Cancel" matches a
		// button labelled "Cancel" and one labelled "Cancel all".
		if (type.isInstance(control)) {
			String t = control instanceof Button ? ((Button) control).getText()
					: control instanceof Link ? ((Link) control).getText() : control instanceof Text ? ((Text) control).getText() : null;
			if (text == null || (t != null && t.contains(text))) {
				return type.cast(control);
			}
		}
		// Children are searched in order, depth first, so the first match in tree order is
		// returned.
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the action, which opens a modal shell with this title; hands that shell to the closer. */
	static void whileModal(final String title, final ShellHandler handler, Runnable action) {
		// One-slot arrays let the timer runnable report whether the shell appeared and what it
		// threw, and refer to itself to reschedule.
		final boolean[] seen = new boolean[1];
		final Throwable[] failure = new Throwable[1];
		final Runnable[] poll = new Runnable[1];
		// Scans the display's shells every 100 ms until a visible one has exactly this title, then
		// runs the handler once and stops rescheduling. If the handler throws, the failure is kept
		// and the shell is closed so a blocking action can return. On success the handler is
		// expected to close the shell itself.
		poll[0] = new Runnable() {
			public void run() {
				for (Shell shell : display().getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						seen[0] = true;
						try {
							handler.handle(shell);
						} catch (Throwable e) {
							failure[0] = e;
						} finally {
							if (!shell.isDisposed() && failure[0] != null) {
								shell.close();
							}
						}
						return;
					}
				}
				display().timerExec(100, poll[0]);
			}
		};
		// The poll is armed before the action because a modal action blocks here in its own event
		// loop, and that loop is what fires the timer.
		display().timerExec(100, poll[0]);
		action.run();
		// After the action returns, events run for 1.5 seconds more, so a shell the action opens
		// later can still be found.
		TestSupport.spin(1500);
		// A handler failure is rethrown wrapped in an AssertionError on the test thread, where
		// JUnit reports it.
		assertTrue("no shell titled " + title, seen[0]);
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/**
	 * Called on the display thread with the matched shell, from inside the poll.
	 */
	interface ShellHandler {
		void handle(Shell shell);
	}

	/**
	 * Handler for callers that only need the shell to appear and go away.
	 */
	static final ShellHandler CLOSE = new ShellHandler() {
		public void handle(Shell shell) {
			shell.close();
		}
	};

	/**
	 * Creates the tester from its extension, then checks that it follows the activity's enabled
	 * state and that Util agrees.
	 */
	@Test
	public void capabilityTesterTestsTheActivityThroughItsRegistration() throws Exception {
		// The expression framework only asks testers of active bundles, and this build's start check
		// keeps the plug-in from becoming active: the registered tester is created from its extension.
		PropertyTester tester = null;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.core.expressions.propertyTesters")) {
			// Matches on the namespace and a properties attribute containing capabilityEnabled; if
			// several elements match, the last one is used.
			if ("com.privavik.eclipse.core".equals(element.getAttribute("namespace"))
					&& element.getAttribute("properties").contains("capabilityEnabled")) {
				tester = (PropertyTester) element.createExecutableExtension("class");
			}
		}
		assertTrue(tester instanceof CapabilityTester);
		UIUtil.enableActivityCategory(ACTIVITY);
		// The receiver is null, so the result can rest only on the property name and the activity
		// argument.
		assertTrue(tester.test(null, "capabilityEnabled", new Object[] { ACTIVITY }, null));
		UIUtil.disableActivityCategory(ACTIVITY);
		assertFalse(tester.test(null, "capabilityEnabled", new Object[] { ACTIVITY }, null));
		assertFalse(Util.isCapabilityEnabled(ACTIVITY));
		assertFalse("other arguments test false", new CapabilityTester().test(null, "capabilityEnabled", new Object[] { ACTIVITY, "x" }, null));
		assertFalse(new CapabilityTester().test(null, "capabilityEnabled", new Object[] { Integer.valueOf(1) }, null));
	}

	/**
	 * Runs the dashboard command through the handler service and reads the dialog's link text,
	 * then checks that opening plug-ins management shows the same dialog.
	 */
	@Test
	public void dashboardCommandShowsTheNotAvailableDialog() throws Exception {
		final String[] message = new String[1];
		whileModal("Dashboard Not Available", new ShellHandler() {
			public void handle(Shell shell) {
				message[0] = find(shell, Link.class, null).getText();
				shell.close();
			}
		}, new Runnable() {
			public void run() {
				// executeCommand throws checked exceptions that Runnable.run cannot declare, so
				// they are rethrown unchecked and reach the test through action.run.
				try {
					((IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class))
							.executeCommand("com.privavik.eclipse.core.common.dashboard", null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(message[0].contains("full installation"));
		// The delivery-center controller (its stand-in) is inactive, so plug-ins management runs the same action.
		whileModal("Dashboard Not Available", CLOSE, new Runnable() {
			public void run() {
				UIUtil.openPluginsManagement();
			}
		});
	}

	/**
	 * Opens the summary dialog and checks the lines it holds. It also checks that the Clipboard
	 * button copies the exact text and that the Error Log button is enabled exactly when the log
	 * file exists.
	 */
	@Test
	public void configurationSummaryShowsTheInstallationAndCopiesIt() throws Exception {
		ConfigurationSummaryDialog dialog = new ConfigurationSummaryDialog(null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Text text = find(dialog.getShell(), Text.class, null);
			String summary = text.getText();
			assertTrue(summary.contains("Java version=" + System.getProperty("java.version")));
			assertFalse("the licence stand-in refuses", summary.contains("Subscription information"));
			assertTrue(summary.contains("Dashboard: not available"));
			assertTrue(summary.contains("Eclipse startup command"));
			Button copy = find(dialog.getShell(), Button.class, "Clipboard");
			copy.notifyListeners(SWT.Selection, null);
			// This extra Clipboard holds native resources, so it is disposed as soon as it has
			// been read.
			Clipboard clipboard = new Clipboard(display());
			assertEquals(summary, clipboard.getContents(TextTransfer.getInstance()));
			clipboard.dispose();
			Button log = find(dialog.getShell(), Button.class, "Error Log");
			// Enabled state must equal whether the platform log file exists in this run, whichever
			// way that falls.
			assertEquals(new File(Platform.getLogFileLocation().toOSString()).exists(), log.isEnabled());
		} finally {
			dialog.close();
		}
	}

	/**
	 * The link's runnable must run later on the event loop, and the checkbox state must still be
	 * readable after the dialog closes.
	 */
	@Test
	public void linkDialogPostsItsLinkAndKeepsItsCheckbox() throws Exception {
		final boolean[] ran = new boolean[1];
		final LinkDialog dialog = new LinkDialog(null, "Link", null, "Read <a>more</a>", MessageDialog.INFORMATION,
				new String[] { IDialogConstants.OK_LABEL }, 0, new Runnable() {
					public void run() {
						ran[0] = true;
					}
				});
		dialog.setCheckboxLabel("Do not show again");
		dialog.setBlockOnOpen(false);
		dialog.open();
		find(dialog.getShell(), Link.class, null).notifyListeners(SWT.Selection, null);
		assertFalse("the link runnable is queued, not run at once", ran[0]);
		// Dispatching events for 300 ms lets the queued runnable run.
		TestSupport.spin(300);
		assertTrue(ran[0]);
		// The box is ticked without a Selection event, and getToggleState after close must still
		// report it.
		find(dialog.getShell(), Button.class, "Do not show again").setSelection(true);
		dialog.close();
		assertTrue(dialog.getToggleState());

		// The shell title comes from the third argument, and the text widget must hold the whole
		// text, second line included.
		SimpleTextViewerDialog viewer = new SimpleTextViewerDialog(null, "line one\nline two", "Readme");
		viewer.setBlockOnOpen(false);
		viewer.open();
		assertEquals("Readme", viewer.getShell().getText());
		assertNotNull(find(viewer.getShell(), Text.class, "line two"));
		viewer.close();
	}

	/**
	 * openDoc is overridden to capture the URL, so no document opens. Tabbing to the link and
	 * pressing Enter must pass along its href.
	 */
	@Test
	public void richTextPageShowsItsTextAndOpensItsLinksAsHelpResources() throws Exception {
		final String[] opened = new String[1];
		RichTextPage page = new RichTextPage("rich", "Rich", "A page", null, "<form><p>Old</p></form>") {
			protected void openDoc(String url) {
				opened[0] = url;
			}
		};
		WizardDialog dialog = WizardPagesTest.open(page);
		try {
			// The expected href is the one set here, not anything from the constructor's text.
			page.setRichText("<form><p>See <a href=\"/plugin/doc.html\">the guide</a></p></form>");
			FormText text = find(page.getControl(), FormText.class, null);
			text.setFocus();
			// A Traverse event with TRAVERSE_TAB_NEXT must move FormText's selection onto its
			// link.
			org.eclipse.swt.widgets.Event tab = keyEvent(SWT.TAB);
			tab.detail = SWT.TRAVERSE_TAB_NEXT;
			text.notifyListeners(SWT.Traverse, tab);
			assertEquals("/plugin/doc.html", text.getSelectedLinkHref());
			text.notifyListeners(SWT.KeyDown, keyEvent('\r'));
			assertEquals("/plugin/doc.html", opened[0]);
		} finally {
			dialog.close();
		}
	}

	/**
	 * Sets keyCode and character from the same int, so '\r' gives keyCode 13 and character '\r'.
	 */
	private static org.eclipse.swt.widgets.Event keyEvent(int key) {
		org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
		event.keyCode = key;
		event.character = (char) key;
		return event;
	}

	@Test
	public void pickFileAcceptsOneFileOnly() throws Exception {
		IJavaProject javaProject = TestSupport.javaProject("pick");
		IProject project = javaProject.getProject();
		IFile file = project.getFile("a.txt");
		// An empty a.txt in the project root is enough to stand as a file.
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		UIUtil.SingleFileSelectionValidator validator = new UIUtil.SingleFileSelectionValidator();
		assertTrue(validator.validate(new Object[] { file }).isOK());
		assertTrue(validator.validate(new Object[0]).isOK());
		assertEquals(IStatus.ERROR, validator.validate(new Object[] { file, file }).getSeverity());
		// The src folder exists from javaProject, and a folder on its own must be rejected.
		assertEquals(IStatus.ERROR, validator.validate(new Object[] { project.getFolder("src") }).getSeverity());
	}

	/**
	 * With the preference off, checkInternetFeature returns false and leaves the activity and the
	 * action set off; with it on, both come on. Repeating the call with an unchanged value must
	 * not re-enable the activity after a manual disable.
	 */
	@Test
	public void actionSetsAndInternetFeatureFollowThePreference() throws Exception {
		String actionSet = "org.eclipse.jdt.ui.JavaActionSet";
		WorkbenchPage page = (WorkbenchPage) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		PreferenceStore store = new PreferenceStore();
		store.setValue(UIUtil.PREF_ALLOW_INTERNET_ACCESS, false);
		assertFalse(UIUtil.checkInternetFeature(ACTIVITY, actionSet, store));
		// Events run for 300 ms before checking, so any work queued on the display runs first.
		TestSupport.spin(300);
		assertFalse(Util.isCapabilityEnabled(ACTIVITY));
		assertFalse(isShown(page, actionSet));
		store.setValue(UIUtil.PREF_ALLOW_INTERNET_ACCESS, true);
		assertTrue(UIUtil.checkInternetFeature(ACTIVITY, actionSet, store));
		TestSupport.spin(300);
		assertTrue(Util.isCapabilityEnabled(ACTIVITY));
		assertTrue(isShown(page, actionSet));
		UIUtil.disableActivityCategory(ACTIVITY);
		assertTrue(UIUtil.checkInternetFeature(ACTIVITY, actionSet, store));
		assertFalse("applied once per change", Util.isCapabilityEnabled(ACTIVITY));
	}

	/**
	 * Uses the internal WorkbenchPage.getActionSets to see whether the action set ID is among
	 * those shown.
	 */
	private static boolean isShown(WorkbenchPage page, String actionSet) {
		for (org.eclipse.ui.internal.registry.IActionSetDescriptor shown : page.getActionSets()) {
			if (shown.getId().equals(actionSet)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cancel is pressed through its Selection event, and afterwards the workbench must not be
	 * closing.
	 */
	@Test
	public void restartPromptCancelsWithoutRestarting() throws Exception {
		whileModal("Restart?", new ShellHandler() {
			public void handle(Shell shell) {
				find(shell, Button.class, "Cancel").notifyListeners(SWT.Selection, null);
			}
		}, new Runnable() {
			public void run() {
				UIUtil.promptWorkbenchRestart("Restart?", "Restart now?");
			}
		});
		assertFalse(PlatformUI.getWorkbench().isClosing());
	}

	/**
	 * The gif is first looked up while the file is absent, so the null case is tested before the
	 * cache can hold an image for that URL.
	 */
	@Test
	public void imagesAreCachedPerUrlAndEditorInputsAreNotPersisted() throws Exception {
		File gif = new File(TestSupport.libs(), "i.gif");
		// getResourceAsStream returns null when the resource is absent, hence the fallback to the
		// common plug-in's bundle entry.
		java.io.InputStream in = getClass().getResourceAsStream("/icons/loc.gif");
		if (in == null) {
			in = Platform.getBundle("com.privavik.eclipse.core.common").getEntry("icons/loc.gif").openStream();
		}
		gif.delete();
		String url = gif.toURI().toURL().toString();
		assertNull("a missing file gives null", URLImageRegistry.getImage(url));
		java.nio.file.Files.copy(in, gif.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		assertNotNull(URLImageRegistry.getImage(url));
		// The String and URL forms of the same location must return the identical cached image.
		assertSame(URLImageRegistry.getImage(url), URLImageRegistry.getImage(gif.toURI().toURL()));
		assertNull(URLImageRegistry.getImage("not a url"));
		assertNull(URLImageRegistry.getImage(""));
		assertNull(new CustomFileStoreEditorInput(EFS.getLocalFileSystem().getStore(gif.toURI())).getPersistable());
	}

	/**
	 * Source files are created under src/p, and then the helpers are checked against them.
	 */
	@Test
	public void javaModelHelpersFindBeanPropertiesConstructorsAndProposals() throws Exception {
		IJavaProject javaProject = TestSupport.javaProject("beans");
		IProject project = javaProject.getProject();
		project.getFolder("src/p").create(true, true, null);
		project.getFile("src/p/Base.java").create(new ByteArrayInputStream(
				"package p;\npublic class Base {\n public void setName(String n) {}\n public void setup(int x) {}\n}\n".getBytes()), true, null);
		// Only setName from Base and setItems are expected as properties; setup, static setShared
		// and int-returning setCount are not.
		project.getFile("src/p/Bean.java").create(new ByteArrayInputStream(("package p;\nimport java.util.List;\n"
				+ "public class Bean extends Base {\n public Bean(String a, int b) {}\n Bean() {}\n"
				+ " public void setItems(List l) {}\n public static void setShared(int s) {}\n public int setCount(int c) { return c; }\n}\n").getBytes()), true, null);
		IType bean = javaProject.findType("p.Bean");
		Map properties = ASTUtil.findProperties(bean);
		assertEquals(2, properties.size());
		assertEquals("java.lang.String", properties.get("name"));
		assertEquals("java.util.List", properties.get("items"));
		Collection constructors = ASTUtil.findConstructorArguments(bean);
		// Only the public two-argument constructor is expected; the package-private no-argument
		// one is not listed.
		assertEquals(1, constructors.size());
		assertEquals(java.util.Arrays.asList("java.lang.String", "int"), constructors.iterator().next());
		assertEquals("Bean", ASTUtil.getTypeDeclarationFromType(bean).getName().getIdentifier());
		// Outer.java starts with a top-level First, so a helper that took the file's first type
		// would answer First instead of Inner.
		project.getFile("src/p/Outer.java").create(new ByteArrayInputStream(
				"package p;\nclass First {}\nclass Outer {\n static class Inner {}\n}\n".getBytes()), true, null);
		IType inner = bean.getPackageFragment().getCompilationUnit("Outer.java").getType("Outer").getType("Inner");
		assertEquals("a nested type, not the file's first one", "Inner", ASTUtil.getTypeDeclarationFromType(inner).getName().getIdentifier());

		// Offset 5 is the end of "Strin", where completion is requested.
		Collection proposals = AssistUtils.getProposals("Strin", 5, 100, javaProject.newEvaluationContext(), 0);
		boolean string = false;
		for (Object proposal : proposals) {
			org.eclipse.jface.text.contentassist.ICompletionProposal p = (org.eclipse.jface.text.contentassist.ICompletionProposal) proposal;
			string |= p.getDisplayString().equals("String");
		}
		assertTrue("String is proposed", string);
		String[] applied = { "System.out.println()XYZ", "System.out.println()" };
		for (int mode = 0; mode < 2; mode++) {
			// Offset 15 sits between "prin" and "XYZ", so the chosen proposal replaces "prin", and
			// the rest of the token is either kept or overwritten depending on the mode.
			org.eclipse.jface.text.Document document = new org.eclipse.jface.text.Document("System.out.prinXYZ");
			for (Object proposal : AssistUtils.getProposals(document.get(), 15, 0, javaProject.newEvaluationContext(), mode)) {
				org.eclipse.jface.text.contentassist.ICompletionProposal p = (org.eclipse.jface.text.contentassist.ICompletionProposal) proposal;
				if (p.getDisplayString().startsWith("println")) {
					p.apply(document);
					// Only the first println proposal is applied.
					break;
				}
			}
			assertEquals("mode 0 keeps the rest of the token, another mode overwrites it", applied[mode], document.get());
		}
		// Empty source and a null evaluation context must both give no proposals.
		assertTrue(AssistUtils.getProposals("", 0, 0, javaProject.newEvaluationContext(), 0).isEmpty());
		assertTrue(AssistUtils.getProposals("Strin", 5, 0, null, 0).isEmpty());
	}
}
