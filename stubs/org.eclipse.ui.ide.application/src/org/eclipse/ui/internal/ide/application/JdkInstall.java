/*
 * STAND-IN (stubs/): part of the IDE application stand-in. JDT 3.3 cannot read a Java 9+ JDK (it
 * has no rt.jar), so this registers the running JDK as the default VM install, with a Java 8 API
 * library generated from the JDK's lib/ct.sym (release 8 entries, *.sig stored as *.class).
 */
package org.eclipse.ui.internal.ide.application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jdt.launching.VMStandin;

public final class JdkInstall {

	public static final String STANDARD_VM_TYPE = "org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType"; //$NON-NLS-1$

	private JdkInstall() {
	}

	/**
	 * Makes the running JDK the default VM install unless a default exists.
	 */
	public static IVMInstall ensureDefaultVM() throws Exception {
		IVMInstall current = JavaRuntime.getDefaultVMInstall();
		if (current != null) {
			return current;
		}
		// getDefaultVMInstall re-creates the install types when it finds nothing: look the type up after it.
		IVMInstallType type = JavaRuntime.getVMInstallType(STANDARD_VM_TYPE);
		File home = new File(System.getProperty("java.home")); //$NON-NLS-1$
		File library = new File(Platform.getConfigurationLocation().getURL().getFile(), "jdk-api-8.jar"); //$NON-NLS-1$
		if (!library.isFile()) {
			writeApiLibrary(new File(home, "lib/ct.sym"), library); //$NON-NLS-1$
		}
		VMStandin standin = new VMStandin(type, "jdk-" + System.getProperty("java.version")); //$NON-NLS-1$ //$NON-NLS-2$
		standin.setName("JDK " + System.getProperty("java.version")); //$NON-NLS-1$ //$NON-NLS-2$
		standin.setInstallLocation(home);
		standin.setLibraryLocations(new LibraryLocation[] {
				new LibraryLocation(new Path(library.getAbsolutePath()), Path.EMPTY, Path.EMPTY) });
		IVMInstall vm = standin.convertToRealVM();
		try {
			JavaRuntime.setDefaultVMInstall(vm, null, true);
		} catch (CoreException e) {
			throw new Exception("Cannot register the JDK", e); //$NON-NLS-1$
		}
		return vm;
	}

	private static void writeApiLibrary(File ctSym, File target) throws Exception {
		target.getParentFile().mkdirs();
		File temp = new File(target.getPath() + ".tmp"); //$NON-NLS-1$
		ZipFile in = new ZipFile(ctSym);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp));
		try {
			byte[] buf = new byte[8192];
			java.util.Set written = new java.util.HashSet();
			for (Enumeration e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				String[] parts = entry.getName().split("/", 3); //$NON-NLS-1$
				if (parts.length < 3 || parts[0].indexOf('8') < 0 || !parts[2].endsWith(".sig")) { //$NON-NLS-1$
					continue;
				}
				String name = parts[2].substring(0, parts[2].length() - 4) + ".class"; //$NON-NLS-1$
				if (!written.add(name)) {
					continue;
				}
				out.putNextEntry(new ZipEntry(name));
				InputStream is = in.getInputStream(entry);
				for (int n; (n = is.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				is.close();
				out.closeEntry();
			}
		} finally {
			out.close();
			in.close();
		}
		temp.renameTo(target);
	}
}
