/*
 * Exercises the server launch helpers against a small Echo program that runs from the tests' own
 * bundle jar. The tests cover hidden run launches with arguments and environment, one-shot
 * profiling, saved server launch configurations, command-line servers shown in a custom console,
 * and a debugger attaching to a VM waiting on a socket. They also cover finding and terminating
 * launches by server id, VM queries, and the profiler registry's tracking of profile launches. The
 * helpers wait by spinning the UI event loop and read output from stream monitors or console
 * documents. MARKING prefixes output so a test can tell that the provider's writer reached the
 * console.
 */
package com.privavik.eclipse.core.common.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.eclipse.core.JavaVMUtility;
import com.privavik.eclipse.core.LaunchConfigurationUtil;
import com.privavik.eclipse.core.ui.console.CustomConsoleColorProvider;
import com.privavik.eclipse.core.ui.console.CustomConsoleLaunch;
import com.privavik.eclipse.core.ui.console.CustomConsoleProcess;
import com.privavik.eclipse.core.ui.console.IConsoleColorProviderFactory;
import com.privavik.eclipse.profiler.ProfilerLaunchRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.TextConsole;
import org.junit.Test;

/**
 * Server launching and debugging, the profiler registry and the custom console.
 */
public class LaunchingTest {

	/**
	 * As the assertions read it, Echo prints its arguments joined by |, the ECHO_VAR variable, a
	 * settings value and its working directory; with the argument wait it stays alive for the
	 * given number of milliseconds.
	 */
	static final String ECHO = "com.privavik.eclipse.core.common.tests.programs.Echo";

	/** The tests' bundle jar, which holds the Echo program. */
	static String jar() {
		// The text after file: in the bundle location is taken as a path, and a relative path is
		// resolved against the install location.
		String location = Platform.getBundle(TestsPlugin.ID).getLocation();
		File file = new File(location.substring(location.indexOf("file:") + 5));
		if (!file.isAbsolute()) {
			file = new File(Platform.getInstallLocation().getURL().getFile(), file.getPath());
		}
		try {
			// Canonical form resolves any relative segments left over from joining the path with
			// the install location.
			return file.getCanonicalPath();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String java() {
		// The launcher of the VM that runs the tests, so the waiting VM and command-line servers
		// use the same Java.
		return new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
	}

	static void waitTerminated(ILaunch launch) {
		// Up to 600 spins of 50 ms, about 30 s, for the launch to end; the extra 300 ms gives
		// trailing output time to reach the stream monitors.
		for (int i = 0; i < 600 && !launch.isTerminated(); i++) {
			TestSupport.spin(50);
		}
		TestSupport.spin(300);
	}

	static String output(ILaunch launch) {
		waitTerminated(launch);
		// Only the first process is read; its output and error contents are joined, so an
		// assertion matches text printed on either stream.
		IProcess process = launch.getProcesses()[0];
		return process.getStreamsProxy().getOutputStreamMonitor().getContents() + process.getStreamsProxy().getErrorStreamMonitor().getContents();
	}

	static String console(IProcess process, String expected) {
		String text = "";
		// Polls the process console's document every 100 ms, up to 200 times (about 20 s), until
		// it holds the expected text. The text last read is returned, empty when no text console
		// was found, so the caller's assertion message shows it.
		for (int i = 0; i < 200 && !text.contains(expected); i++) {
			TestSupport.spin(100);
			Object console = DebugUITools.getConsole(process);
			text = console instanceof TextConsole ? ((TextConsole) console).getDocument().get() : "";
		}
		return text;
	}

	/** A provider that marks each line of output it passes to the console. */
	static final IConsoleColorProviderFactory MARKING = new IConsoleColorProviderFactory() {
		public CustomConsoleColorProvider createConsoleColorProvider() {
			return new CustomConsoleColorProvider() {
				// Each appended output text is written through the provider's console writer with
				// "> " in front of it; the error stream gets no listener, since its getter returns
				// null.
				private final IStreamListener out = new IStreamListener() {
					public void streamAppended(String text, IStreamMonitor monitor) {
						getConsoleOutputStreamWriter().appendText("> " + text);
					}
				};
				protected IStreamListener getProcessErrorStreamListener() {
					return null;
				}
				protected IStreamListener getProcessOutputStreamListener() {
					return out;
				}
			};
		}
	};

	@Test
	public void executeRunsTheClassHiddenWithItsArgumentsAndEnvironment() throws Exception {
		// The assertions show that this call runs Echo with the jar as classpath, the arguments "a
		// b" and "c", the libs directory as working directory and ECHO_VAR set. The launch runs in
		// run mode, is marked temporary and not shutdown, and is not registered with the launch
		// manager.
		File dir = TestSupport.libs();
		Launch launch = JavaVMUtility.execute(ECHO, new String[] { jar() }, new String[] { "-Dx=1" }, new String[] { "a b", "c" },
				dir.getAbsolutePath(), null, false, "srv.run", "echo", null, false,
				Collections.singletonMap("ECHO_VAR", "hello"), null);
		assertEquals(ILaunchManager.RUN_MODE, launch.getLaunchMode());
		assertEquals("srv.run", launch.getLaunchConfiguration().getAttribute(JavaVMUtility.SERVER_TYPE_ID_ATTR, ""));
		assertEquals("true", launch.getLaunchConfiguration().getAttribute(JavaVMUtility.LAUNCH_IS_TEMPORARY, ""));
		assertEquals("false", launch.getLaunchConfiguration().getAttribute(JavaVMUtility.LAUNCH_IS_SHUTDOWN, ""));
		assertFalse("hidden from the user", DebugPlugin.getDefault().getLaunchManager().isRegistered(launch));
		String out = output(launch);
		// "a b|c" shows that the argument containing a space reached the program as one argument.
		assertTrue(out, out.contains("args=a b|c"));
		assertTrue(out, out.contains("env=hello"));
		assertTrue(out, out.contains("settings=null"));
		// The program prints its directory in canonical form, so the expected directory is
		// canonicalized too.
		assertTrue(out, out.contains("dir=" + dir.getCanonicalPath()));
	}

	@Test
	public void anEnabledProfilerProfilesOneLaunchOfItsServer() throws Exception {
		// Counts the factory's calls; it is an array so the anonymous class can change it.
		final int[] asked = new int[1];
		// Enabling a profiler for srv.prof makes the next launch of that server run in profile
		// mode and hand the settings path to the program.
		ProfilerLaunchRegistry.enableProfiler("srv.prof", "/tmp/prof.settings");
		Launch launch = JavaVMUtility.execute(ECHO, new String[] { jar() }, new String[0], new String[0], null, null, false,
				"srv.prof", "echo", null, false, null, new IConsoleColorProviderFactory() {
					public CustomConsoleColorProvider createConsoleColorProvider() {
						asked[0]++;
						return MARKING.createConsoleColorProvider();
					}
				});
		assertTrue(launch instanceof CustomConsoleLaunch);
		assertTrue(launch.getProcesses()[0] instanceof CustomConsoleProcess);
		assertEquals("the factory's provider feeds the process's one console", 1, asked[0]);
		assertEquals(ILaunchManager.PROFILE_MODE, launch.getLaunchMode());
		// The launch uses up the enablement, so afterwards the registry has no profiler id for the
		// server.
		assertNull("disabled again", ProfilerLaunchRegistry.getProfilerId("srv.prof"));
		assertTrue(output(launch).contains("settings=/tmp/prof.settings"));
	}

	@Test
	public void serverLaunchConfigurationsAreSavedWithTheServerAttributes() throws Exception {
		File dir = TestSupport.libs();
		IVMInstall vm = JavaRuntime.getDefaultVMInstall();
		// The saved configuration stores the server id My.Server with its dot turned into a colon
		// and the deploy directory with forward slashes. VM and program arguments that contain a
		// space are quoted when they are joined into one string.
		ILaunchConfigurationWorkingCopy wc = JavaVMUtility.createLaunchConfiguration(ECHO, new String[] { jar() },
				new String[] { "-Dp=a b" }, new String[] { "x", "y z" }, dir.getAbsolutePath(), null, false, null, "ignored",
				"My.Server", "bundle.id", "ServerClass", "icon.gif", "C:\\deploy", true);
		assertEquals(LaunchConfigurationUtil.ME_LAUNCH_CONFIG_TYPE_ID, wc.getType().getIdentifier());
		assertTrue(LaunchConfigurationUtil.isLaunchConfigServerType(wc));
		assertTrue(wc.getOriginal().exists());
		assertEquals("My:Server", wc.getAttribute(JavaVMUtility.SERVER_TYPE_ID_ATTR, ""));
		assertEquals("C:/deploy", wc.getAttribute(JavaVMUtility.SERVER_DEPLOY_BASE_DIR_ATTR, ""));
		assertEquals("-Dp=\"a b\"", wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));
		assertEquals("x \"y z\"", wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, ""));
		assertEquals(JavaRuntime.newJREContainerPath(vm).toPortableString(),
				wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, ""));
		List classpath = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, (List) null);
		// The given jar comes first on the classpath, and further entries follow it.
		assertTrue("the given entries first: " + classpath, ((String) classpath.get(0)).contains(new File(jar()).getName()));
		assertTrue(classpath.size() > 1);
		// This process factory is why the launched process checked below is a
		// CustomConsoleProcess.
		assertEquals(LaunchConfigurationUtil.CUSTOM_CONSOLE_PROCESS_FACTORY_ID, wc.getAttribute("process_factory_id", ""));
		assertTrue(LaunchConfigurationUtil.getMEServerLaunchConfigurations().contains(wc.getOriginal()));

		// The custom console: the process shows its output through the custom provider's monitors.
		ILaunch launch = wc.launch(ILaunchManager.RUN_MODE, null);
		// The program's output is checked in the process console, which shows it through the
		// custom provider's monitors.
		waitTerminated(launch);
		IProcess process = launch.getProcesses()[0];
		assertTrue(process instanceof CustomConsoleProcess);
		String text = console(process, "args=x|y z");
		assertTrue(text, text.contains("args=x|y z"));

		// A second configuration, given a host and debug port 8000, is marked as a command-line
		// server and must get a name different from the first one.
		ILaunchConfigurationWorkingCopy commandLine = JavaVMUtility.createLaunchConfiguration(ECHO, new String[0], new String[0],
				new String[0], null, vm, false, null, "ignored", "My.Server", "b", "c", "i", "d", "localhost", 8000, false);
		assertTrue(commandLine.getAttribute(JavaVMUtility.SERVER_IS_COMMAND_LINE, false));
		assertEquals("8000", commandLine.getAttribute(JavaVMUtility.SERVER_DEBUG_PORT, ""));
		assertFalse("names are unique", commandLine.getName().equals(wc.getName()));
	}

	@Test
	public void commandLineServersRunAsProcessesOfACustomConsoleLaunch() throws Exception {
		// executeCommandline runs the given command array itself, here the test VM's java running
		// Echo with the argument cmd, and its output passes through MARKING, so the console shows
		// "> args=cmd".
		Launch launch = JavaVMUtility.executeCommandline(ECHO, new String[0], new String[0],
				new String[] { java(), "-cp", jar(), ECHO, "cmd" }, TestSupport.libs().getAbsolutePath(), null, false,
				"srv.cmd", "cmd", null, false, "localhost", 8001, MARKING);
		assertTrue(launch instanceof CustomConsoleLaunch);
		assertTrue(launch.getLaunchConfiguration().getAttribute(JavaVMUtility.SERVER_IS_COMMAND_LINE, false));
		IProcess process = launch.getProcesses()[0];
		assertTrue(process instanceof CustomConsoleProcess);
		String text = console(process, "> args=cmd");
		assertTrue("the provider's writer reaches the console: " + text, text.contains("> args=cmd"));
	}

	/** A VM of Echo waiting for a debugger on 127.0.0.1; its port is the array's other element. */
	static Object[] waitingVM() throws Exception {
		// Binding port 0 makes the system pick a free port; the socket is closed so the debuggee
		// can bind that port.
		ServerSocket socket = new ServerSocket(0);
		String port = String.valueOf(socket.getLocalPort());
		socket.close();
		// suspend=y holds the VM until a debugger attaches, so it cannot finish before the test
		// connects, and wait keeps Echo alive after that.
		Process vm = new ProcessBuilder(java(), "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:" + port,
				"-cp", jar(), ECHO, "wait", "20000").redirectErrorStream(true).start();
		// Reading one line blocks until the JDWP agent reports it is listening, so attaching does
		// not race the VM's startup; stderr is merged into stdout so that line arrives on this
		// stream.
		new BufferedReader(new InputStreamReader(vm.getInputStream())).readLine(); // "Listening for transport ..."
		return new Object[] { vm, port };
	}

	@Test
	public void theDebuggerAttachesToAWaitingVM() throws Exception {
		Object[] vm = waitingVM();
		try {
			Launch launch = new Launch(null, ILaunchManager.DEBUG_MODE, null);
			// Attaching directly by host and port into a fresh debug launch must add exactly one
			// debug target.
			JavaVMUtility.launch("127.0.0.1", (String) vm[1], ILaunchManager.DEBUG_MODE, "attach", launch, null);
			assertEquals(1, launch.getDebugTargets().length);
			launch.getDebugTargets()[0].disconnect();
		} finally {
			((Process) vm[0]).destroy();
		}
		// A second VM is needed because the first was destroyed; this time host and port come from
		// a remote launch configuration's server attributes.
		vm = waitingVM();
		try {
			ILaunchConfigurationWorkingCopy config = LaunchConfigurationUtil.getRemoteLaunchConfiguration("srv.debug", false);
			config.setAttribute(JavaVMUtility.SERVER_DEBUG_PORT, (String) vm[1]);
			config.setAttribute(JavaVMUtility.SERVER_HOST_NAME, "127.0.0.1");
			Launch launch = new Launch(config, ILaunchManager.DEBUG_MODE, null);
			LaunchConfigurationUtil.startDebugging(config, ILaunchManager.DEBUG_MODE, launch, null);
			assertEquals("attached through the connect map", 1, launch.getDebugTargets().length);
			launch.getDebugTargets()[0].disconnect();
		} finally {
			((Process) vm[0]).destroy();
		}
	}

	@Test
	public void launchesAreFoundByServerIdAndTerminatedWithAMessage() throws Exception {
		// Two launches of one server id: a normal one and a shutdown one (last flag true, as the
		// lookup with true shows). Both wait 30 s so they are still running during the lookups.
		Launch server = JavaVMUtility.execute(ECHO, new String[] { jar() }, new String[0], new String[] { "wait", "30000" }, null,
				null, false, "srv.find", "server", null, false);
		Launch shutdown = JavaVMUtility.execute(ECHO, new String[] { jar() }, new String[0], new String[] { "wait", "30000" }, null,
				null, false, "srv.find", "shutdown", null, true);
		// execute leaves a launch hidden from the launch manager, as the first test checks; both
		// launches go through showInDebugger before they are looked up.
		JavaVMUtility.showInDebugger(server);
		JavaVMUtility.showInDebugger(shutdown);
		assertSame(server, JavaVMUtility.getLaunchByServerId("srv.find"));
		assertSame(shutdown, JavaVMUtility.getLaunchByServerId("srv.find", true));
		assertNull(JavaVMUtility.getLaunchByServerId("srv.none"));
		// Waits until Echo has started and its console holds output before the launch is
		// terminated.
		console(server.getProcesses()[0], "args=wait");
		// terminate ends the launch and writes the message into its console, which the next check
		// reads.
		JavaVMUtility.terminate(server, "server stopped");
		assertTrue(server.isTerminated());
		assertTrue(console(server.getProcesses()[0], "server stopped").contains("server stopped"));
		// The shutdown launch is still running, but the lookup without the flag does not return
		// it.
		assertNull("terminated launches are skipped", JavaVMUtility.getLaunchByServerId("srv.find"));
		shutdown.terminate();
	}

	@Test
	public void vmChecks() throws Exception {
		// These checks expect the default VM to be 64-bit, to count as Java 5 and 6, and to have
		// no jre folder, as a Java 9 or newer JDK has.
		IVMInstall vm = JavaRuntime.getDefaultVMInstall();
		// getVMInstall accepts either a VM name or its install location and returns the same
		// install; an unknown key gives null.
		assertSame(vm, JavaVMUtility.getVMInstall(vm.getName()));
		assertSame(vm, JavaVMUtility.getVMInstall(vm.getInstallLocation()));
		assertNull(JavaVMUtility.getVMInstall("no such VM"));
		assertTrue(JavaVMUtility.isJava5(vm.getName()));
		assertTrue(JavaVMUtility.isJava6(vm.getName()));
		assertEquals(new File(vm.getInstallLocation(), "lib/tools.jar").exists(), JavaVMUtility.isJDK(vm));
		assertEquals(vm, JavaVMUtility.decode(JavaVMUtility.encode(vm)));
		assertEquals("64", JavaVMUtility.getJVMArch(vm.getName(), null));
		assertNull(JavaVMUtility.getJVMArch("", null));
		final boolean[] result = new boolean[1];
		// whileModal runs the call while expecting a dialog titled JDK Not Found and closes that
		// dialog; an unknown VM does not count as Java 5.
		WorkbenchHelpersTest.whileModal("JDK Not Found", WorkbenchHelpersTest.CLOSE, new Runnable() {
			public void run() {
				result[0] = JavaVMUtility.isJava5("no such VM");
			}
		});
		assertFalse(result[0]);
		// A Java 9+ JDK has no jre folder: it is not taken for a full JDK.
		WorkbenchHelpersTest.whileModal("JDK Required", WorkbenchHelpersTest.CLOSE, new Runnable() {
			public void run() {
				result[0] = JavaVMUtility.vmIsFullJDK(JavaRuntime.getDefaultVMInstall().getName());
			}
		});
		assertFalse(result[0]);
		// Dots and slashes both become colons, and null gives an empty id.
		assertEquals("my:server:1", LaunchConfigurationUtil.generateLaunchConfigServerId("my.server/1"));
		assertEquals("", LaunchConfigurationUtil.generateLaunchConfigServerId(null));
		// "-Dp=a b" is quoted after its = sign, while "x y" is quoted whole; elements without
		// spaces are left as they are.
		assertEquals("-Xmx1m -Dp=\"a b\" \"x y\"", JavaVMUtility.stringArrayToString(new String[] { "-Xmx1m", "-Dp=a b", "x y" }));
	}

	@Test
	public void profilerRegistryTracksProfileLaunchesButNoShutdownOnes() throws Exception {
		ProfilerLaunchRegistry registry = ProfilerLaunchRegistry.getInstance();
		Launch shutdown = new Launch(LaunchConfigurationUtil.getRemoteLaunchConfiguration("srv.p", true), ILaunchManager.PROFILE_MODE, null);
		Launch profiled = new Launch(LaunchConfigurationUtil.getRemoteLaunchConfiguration("srv.p", false), ILaunchManager.PROFILE_MODE, null);
		Launch run = new Launch(LaunchConfigurationUtil.getRemoteLaunchConfiguration("srv.p", false), ILaunchManager.RUN_MODE, null);
		// The registry ignores shutdown launches and run-mode launches, so with only these added
		// the profiler still counts as available.
		registry.launchesAdded(new ILaunch[] { shutdown, run });
		assertTrue("neither shutdown nor run launches are tracked", ProfilerLaunchRegistry.profilerAvailable());
		// A profile launch that is not a shutdown one is tracked; profilerAvailable then asks in a
		// Profiling Active dialog, and answering Yes ends the launch and gives true.
		registry.launchesAdded(new ILaunch[] { shutdown, profiled });
		final boolean[] available = new boolean[1];
		WorkbenchHelpersTest.whileModal("Profiling Active", new WorkbenchHelpersTest.ShellHandler() {
			public void handle(Shell shell) {
				WorkbenchHelpersTest.find(shell, Button.class, "Yes").notifyListeners(SWT.Selection, null);
			}
		}, new Runnable() {
			public void run() {
				available[0] = ProfilerLaunchRegistry.profilerAvailable();
			}
		});
		assertTrue("the profiled launch is ended on request", available[0]);
		// Once the profiled launch is removed, nothing is tracked and the profiler is available
		// without a dialog.
		registry.launchesRemoved(new ILaunch[] { profiled });
		assertTrue(ProfilerLaunchRegistry.profilerAvailable());
	}
}
