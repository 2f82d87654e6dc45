package com.privavik.eclipse.core.common.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.eclipse.core.librarymgmt.MECPContainerItem;
import com.privavik.eclipse.core.librarymgmt.MEClasspathContainer;
import com.privavik.eclipse.core.librarymgmt.MEClasspathContainerInitializer;
import com.privavik.eclipse.core.librarymgmt.MEClasspathContainerManager;
import com.privavik.eclipse.core.librarymgmt.Module;
import com.privavik.eclipse.core.librarymgmt.ModuleManager;
import com.privavik.eclipse.core.util.ClasspathUtil;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.UserLibrary;
import org.eclipse.jdt.internal.core.UserLibraryManager;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Library classpath containers and modules defined by a plug-in's preferences (the tests' bundle
 * plays that plug-in: see its plugin.xml and preferences.ini).
 */
public class LibraryContainersTest {

	private static File libs;

	@BeforeClass
	public static void setUp() throws Exception {
		libs = TestSupport.libs();
	}

	private static String attribute(IClasspathEntry entry, String name) {
		for (IClasspathAttribute attribute : entry.getExtraAttributes()) {
			if (attribute.getName().equals(name)) {
				return attribute.getValue();
			}
		}
		return null;
	}

	private static Preferences prefs() {
		return Platform.getPlugin(TestsPlugin.ID).getPluginPreferences();
	}

	@Test
	public void containerResolvesFromTheDefiningPluginsPreferences() throws Exception {
		IJavaProject project = TestSupport.javaProject("resolve", JavaCore.newContainerEntry(new Path(TestSupport.CORE)));
		IClasspathContainer container = JavaCore.getClasspathContainer(new Path(TestSupport.CORE), project);
		assertTrue(container instanceof MEClasspathContainer);
		assertEquals("Test Core Library", container.getDescription());
		assertEquals(IClasspathContainer.K_APPLICATION, container.getKind());
		IClasspathEntry[] entries = container.getClasspathEntries();
		assertEquals("the missing jar is left out", 1, entries.length);
		assertEquals(new Path(new File(libs, "core.jar").getAbsolutePath()), entries[0].getPath());
		assertEquals(new Path(new File(libs, "core-src.zip").getAbsolutePath()), entries[0].getSourceAttachmentPath());
		assertEquals("file:/doc/core/", attribute(entries[0], IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME));
		assertEquals("srvA,srvB", attribute(entries[0], MECPContainerItem.ME_SERVER_DEPLOY_EXCLUDES_ATTR));
	}

	@Test
	public void updateWritesThePreferenceAndRebindsTheProjects() throws Exception {
		IPath path = new Path(TestSupport.CORE);
		IJavaProject project = TestSupport.javaProject("update", JavaCore.newContainerEntry(path));
		JavaCore.getClasspathContainer(path, project);
		final IClasspathEntry web = JavaCore.newLibraryEntry(new Path(new File(libs, "web.jar").getAbsolutePath()),
				new Path(new File(libs, "core-src.zip").getAbsolutePath()), null);
		String key = TestSupport.CORE + ".classpath";
		try {
			new MEClasspathContainerInitializer().requestClasspathContainerUpdate(path, project, new IClasspathContainer() {
				public IClasspathEntry[] getClasspathEntries() {
					return new IClasspathEntry[] { web };
				}
				public String getDescription() {
					return "suggestion";
				}
				public int getKind() {
					return K_APPLICATION;
				}
				public IPath getPath() {
					return new Path(TestSupport.CORE);
				}
			});
			assertEquals("the source is stored under the jar's variable", "TESTLIBS/web.jar(src=TESTLIBS/core-src.zip)", prefs().getString(key));
			IClasspathEntry[] entries = JavaCore.getClasspathContainer(path, project).getClasspathEntries();
			assertEquals(1, entries.length);
			assertEquals(web.getPath(), entries[0].getPath());
			assertEquals(web.getSourceAttachmentPath(), entries[0].getSourceAttachmentPath());
		} finally {
			prefs().setToDefault(key);
		}
		assertEquals("the default comes back on the project", 1,
				JavaCore.getClasspathContainer(path, project).getClasspathEntries().length);
		assertTrue(JavaCore.getClasspathContainer(path, project).getClasspathEntries()[0].getPath().toString().endsWith("core.jar"));
	}

	@Test
	public void modulesComeFromTheDefiningPluginsPreferences() throws Exception {
		Module[] modules = ModuleManager.getModules(TestsPlugin.ID);
		assertEquals(2, modules.length);
		Module core = ModuleManager.getModule("core");
		Module web = ModuleManager.getModule("web");
		assertEquals("Core Module", core.getName());
		assertArrayEquals(new Module[] { web }, ModuleManager.getModules(TestsPlugin.ID, "web"));
		assertArrayEquals(new Module[] { core }, ModuleManager.getRequiredModules(web));
		assertEquals(0, ModuleManager.getRequiredModules(core).length);
		assertEquals(core, ModuleManager.getModuleForContianer(TestSupport.CORE));
		assertEquals(web, ModuleManager.getModuleForLibraryId(TestSupport.WEB));
		assertNull(ModuleManager.getModuleForLibraryId("melibrary.com.privavik.eclipse.core.common.tests.NONE"));
		assertNull("a plug-in not installed", ModuleManager.getModuleForLibraryId("melibrary.com.privavik.absent.LIB"));
		assertEquals("org.example:web:1.0", web.getMavenPOMs());
		assertArrayEquals(new String[] { libs.getAbsolutePath().replace('\\', '/') + "/extra.jar",
				libs.getAbsolutePath().replace('\\', '/') + "/more.jar" }, web.getServerRequiredLibs("srvA"));
		assertTrue(web.hasServerRequiredLibs("srvB"));
		assertEquals(0, web.getServerRequiredLibs("srvB").length);
		assertFalse(core.hasServerRequiredLibs());
		assertArrayEquals(new String[] { "TESTLIBS/core.tld" }, core.getMeTldClasspathEntries());
	}

	@Test
	public void tldPathsExpandTheirClasspathVariable() throws Exception {
		assertEquals(new Path(libs.getAbsolutePath()).toString() + "/core.tld", ModuleManager.expandTldCPVar("TESTLIBS/core.tld"));
		assertEquals("NOVAR/core.tld", ModuleManager.expandTldCPVar("NOVAR/core.tld"));
		assertEquals("", ModuleManager.expandTldCPVar(""));
	}

	@Test
	public void saveModuleWritesItsPreferences() throws Exception {
		Module core = ModuleManager.getModule("core");
		String name = core.getName();
		try {
			core.setName("Renamed");
			core.setMeTldClasspath("TESTLIBS/a.tld;TESTLIBS/b.tld");
			ModuleManager.saveModule(core);
			assertEquals("Renamed", prefs().getString("module.core.name"));
			assertEquals("TESTLIBS/a.tld;TESTLIBS/b.tld", prefs().getString(ModuleManager.getModuleTagLibraryPrefKey(core)));
			assertEquals(2, core.getMeTldClasspathEntries().length);
		} finally {
			core.setName(name);
			core.setMeTldClasspath("TESTLIBS/core.tld");
			prefs().setToDefault("module.core.name");
			prefs().setToDefault(ModuleManager.getModuleTagLibraryPrefKey(core));
		}
	}

	@Test
	public void managerQueriesTheRegisteredAndTheProjectsContainers() throws Exception {
		IJavaProject project = TestSupport.javaProject("queries", JavaCore.newContainerEntry(new Path(TestSupport.CORE)));
		assertTrue(Arrays.asList(MEClasspathContainerManager.getMEClasspathContainerIds()).containsAll(
				Arrays.asList(TestSupport.CORE, TestSupport.WEB)));
		assertEquals(1, MEClasspathContainerManager.getProjectMEClasspathContainers(project).length);
		assertArrayEquals(new String[] { TestSupport.CORE }, MEClasspathContainerManager.getMECPIdsForMEClasspathContainer(project));
		assertArrayEquals(new String[] { TestSupport.WEB }, MEClasspathContainerManager.getMissingMEClasspathContainerIds(project));
		MEClasspathContainer web = MEClasspathContainerManager.findMEContainerById(TestSupport.WEB);
		assertEquals("Test Web Library", web.getDescription());
		assertEquals(TestSupport.WEB, MEClasspathContainerManager.getMissingMEClasspathContainers(project.getRawClasspath())[0].getPath().toString());
		assertFalse(ClasspathUtil.getPlaceholderProject().exists());
		assertEquals("TESTLIBS/web.jar", MEClasspathContainerManager.createContainerClasspathString(web));
		assertFalse(ClasspathUtil.addMavenDependency(project.getProject(), "g", "a", "1"));
	}

	@Test
	public void userLibraryEntriesAreFoundByLibraryName() throws Exception {
		IClasspathEntry jar = JavaCore.newLibraryEntry(new Path(new File(libs, "extra.jar").getAbsolutePath()), null, null);
		UserLibraryManager.setUserLibrary("MYLIB", new UserLibrary(new IClasspathEntry[] { jar }, false), null);
		IJavaProject project = TestSupport.javaProject("userlib");
		IClasspathEntry[] entries = ClasspathUtil.getUserLibraryEntries(project, "MYLIB");
		assertNotNull(entries);
		assertEquals(jar.getPath(), entries[0].getPath());
	}

	@Test
	public void itemStringsRoundTrip() throws Exception {
		MECPContainerItem item = new MECPContainerItem();
		item.setLibraryPath("/opt/lib/a.jar");
		item.setSrcPath("/opt/src/a-src.zip");
		item.setJavadocPath("file:/opt/doc/a/");
		item.setServerDeploymentExcludes("srv1,srv2");
		MECPContainerItem back = MECPContainerItem.parseItemString(item.asClasspathString());
		assertEquals(item.getLibraryPath(), back.getLibraryPath());
		assertEquals(item.getSrcPath(), back.getSrcPath());
		assertEquals(item.getJavadocPath(), back.getJavadocPath());
		assertArrayEquals(new String[] { "srv1", "srv2" }, back.getServerDeploymentExcludes());

		item.setJavadocPath((java.net.URL) null);
		back = MECPContainerItem.parseItemString(item.asClasspathString());
		assertEquals(item.getSrcPath(), back.getSrcPath());
		assertArrayEquals(new String[] { "srv1", "srv2" }, back.getServerDeploymentExcludes());
	}

	@Test
	public void itemStringEdgeCases() throws Exception {
		assertEquals(0, MECPContainerItem.parseMultiItemString("").length);
		assertEquals(2, MECPContainerItem.parseMultiItemString("a.jar;;b.jar;").length);
		assertNull(MECPContainerItem.parseItemString(""));
		MECPContainerItem markerFirst = MECPContainerItem.parseItemString("(src=x.zip)");
		assertEquals("(src=x.zip)", markerFirst.getLibraryPath().toString());
		assertFalse(markerFirst.hasSrcPath());
		MECPContainerItem entry = MEClasspathContainerManager.parseClasspathEntryString("a.jar(src=s.zip,javadoc=file:/d/)");
		assertEquals("s.zip", entry.getSrcPath().toString());
		assertEquals("file:/d/", entry.getJavadocPath().toString());
		assertEquals("(javadoc=x)", MEClasspathContainerManager.parseClasspathEntryString("(javadoc=x)").getLibraryPath().toString());
		assertNull(MEClasspathContainerManager.parseClasspathEntryString(null));

		MECPContainerItem withVar = MECPContainerItem.parseItemString("TESTLIBS/x.jar");
		assertEquals(new Path(libs.getAbsolutePath()).append("x.jar"), withVar.asClasspathEntry().getPath());
		assertEquals("TESTLIBS", withVar.getClasspathVar());
	}

	@Test
	public void containerIdsMapToTheDefiningPlugin() throws Exception {
		assertEquals(TestsPlugin.ID, ModuleManager.containerNameToPluginId(TestSupport.CORE));
		assertEquals("com.privavik.eclipse.lib.spring2", ModuleManager.containerNameToPluginId("melibrary.com.privavik.eclipse.springframework.X"));
		assertNull(ModuleManager.containerNameToPluginId("melibrary.X"));
		assertNull(ModuleManager.containerNameToPluginId("org.eclipse.jdt.USER_LIBRARY/x"));
		assertNull("an unknown plug-in defines no container",
				MEClasspathContainerManager.newMEClasspathContainer("melibrary.com.privavik.eclipse.nosuch.LIB"));
	}
}
