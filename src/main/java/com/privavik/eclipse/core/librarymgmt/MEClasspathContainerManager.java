/*
 * Builds and keeps up to date JDT classpath containers whose contents are stored as encoded
 * strings in a contributing plugin's preferences, and answers which of those containers a project
 * uses or lacks. Container ids are recognised by prefix, and ContainerIdInterpreter turns an id
 * into a plugin id and the preference keys for classpath, type and description.
 * newMEClasspathContainer reads those preferences, retrying while the plugin or the value is
 * absent, splits the string on ';' into items and keeps only entries whose files exist. The first
 * build for a plugin attaches a shared listener to its preferences. A later write to a classpath
 * key, for example by updateMEClasspathContainer with new entries, then rebuilds the container and
 * rebinds it.
 */
package com.privavik.eclipse.core.librarymgmt;

import com.privavik.eclipse.core.CommonCore;
import com.privavik.eclipse.core.Messages;
import com.privavik.eclipse.core.util.ClasspathUtil;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Static-only holder; the listener and the set of plugins it is attached to are shared by every
 * caller.
 */
public class MEClasspathContainerManager {

	private final static boolean	DEBUG							= false;

	public static final String		MELIB_ID_PREFIX1				= "melibrary";
	public static final String		MELIB_ID_PREFIX2				= "com.privavik.eclipse";
	/**
	 * Evaluates to "melibrary.com.privavik.eclipse". Every id and preference key this class reacts
	 * to starts with it or with one of the two legacy container ids.
	 */
	public static final String		MELIB_ID_PREFIX					= MELIB_ID_PREFIX1
																			+ '.'
																			+ MELIB_ID_PREFIX2;

	/**
	 * Each suffix is appended to a container id after a dot to form a preference key, e.g.
	 * "<id>.classpath" or "<id>.containerType".
	 */
	public static final String		MELIB_PREF_CPSUFFIX				= "classpath";
	public static final String		MELIB_PREF_CONTAINERTYPE_SUFFIX	= "containerType";
	public static final String		MELIB_PREF_CPDESCRIPTION		= "description";

	// preference key of the classpath variable used by the library entries
	public static final String		MELIB_PREF_CPVARNAME			= "classpath-variable";

	/**
	 * Legacy ids accepted by startsWithContainerId alongside MELIB_ID_PREFIX; they are matched by
	 * prefix, so longer ids that begin with them count too.
	 */
	public static final String		OLD_ME_J2EE13_CONTAINER			= "com.privavik.eclipse.j2eedt.core.J2EE13_CONTAINER";
	public static final String		OLD_ME_J2EE14_CONTAINER			= "com.privavik.eclipse.j2eedt.core.J2EE14_CONTAINER";

	/**
	 * Zero-length, so one instance can be returned to every caller without any of them being able
	 * to change it.
	 */
	public static final String[]	EMPTY_STRING_ARRAY				= new String[0];

	/**
	 * Plugins whose preferences already carry the listener, so registerListenerIfNeeded attaches
	 * it at most once per plugin; nothing here ever removes an entry.
	 */
	private static HashSet prefListenerPlugins = new HashSet();

	/**
	 * Serves both the Preferences property API and IEclipsePreferences scopes; both routes hand
	 * only the changed key to change.
	 */
	static class ContainerPreferenceListener implements Preferences.IPropertyChangeListener, IEclipsePreferences.IPreferenceChangeListener {
		public void propertyChange(Preferences.PropertyChangeEvent event) {
			change(event.getProperty());
		}

		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			change(event.getKey());
		}

		/**
		 * Keys that pass the prefix test but do not end in "classpath", such as "<id>.description"
		 * or "<id>.containerType", make fromPreferenceKey return null and are only logged, so
		 * changing a description alone does not rebuild the container.
		 */
		private void change(String prefKey) {
			if (startsWithContainerId(prefKey)) {
				try {
					ContainerIdInterpreter interp = ContainerIdInterpreter.fromPreferenceKey(prefKey);
					if (interp != null) {
						// Rebuilds the container from the current preferences and passes it to
						// ClasspathUtil.rebindClasspathEntries; failures there surface as the
						// JavaModelException logged below.
						updateMEClasspathContainer(interp.getContainerId());
					} else {
						CommonCore.getDefault().log("Invalid prefKey for myeclipse library '" + prefKey);
					}
				} catch (JavaModelException ex) {
					CommonCore.getDefault().log("Exception while processing pref change: " + prefKey, ex);
				}
			}
		}
	}

	/**
	 * One instance serves every plugin and scope registration.
	 */
	private static ContainerPreferenceListener listener = new ContainerPreferenceListener();

	/**
	 * Only CPE_CONTAINER entries count; a library or variable entry whose path starts with the
	 * prefix still returns false.
	 */
	public static boolean isMEClasspathContainer(IClasspathEntry theCPEntry) {
		boolean result = false;
		if (theCPEntry.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
			String cpPath = theCPEntry.getPath().toString();
			result = startsWithContainerId(cpPath);
		}

		return result;
	}

	/**
	 * A null container returns false; otherwise the same prefix test is applied to its path, with
	 * no check on entry kind.
	 */
	public static boolean isMEClasspathContainer(
			IClasspathContainer theCPContainer) {
		if (theCPContainer == null)
			return false;
		String containerId = theCPContainer.getPath().toString();
		return startsWithContainerId(containerId);
	}

	/**
	 * The cast requires the id to resolve to an MEClasspathContainer or to null; any other
	 * container type throws ClassCastException.
	 */
	public static MEClasspathContainer findMEContainerById(String theId) {
		return (MEClasspathContainer) ClasspathUtil.findContainerById(theId);
	}

	public static MEClasspathContainer findMEContainerByIdWithRetry(String theId) {
		return findMEContainerByIdWithRetry(theId, 3);
	}

	/**
	 * With retryAttempts 3 there are at most three lookups, and a sleep of
	 * emergencyLibraryInitWaitMillis follows each miss, the third included; 0 or a negative count
	 * still gives one lookup. Null is returned only after logging.
	 */
	public static MEClasspathContainer findMEContainerByIdWithRetry(String theId, int retryAttempts) {
		MEClasspathContainer container = null;
		int attempts = Math.max(1,retryAttempts);
		for (int i = 1; (container == null) && (i <= attempts); i++) {
			container = findMEContainerById(theId);
			if (container != null) {
				break;
			}

			PlatformUtil.sleep(ClasspathUtil.emergencyLibraryInitWaitMillis());
		}
		
		if (container == null) {
			CommonCore.getDefault().log("Unable to initialize library: " + theId);
		}
		
		return container;
	}

	/**
	 * Filters the ids registered with the Java model by startsWithContainerId, keeping their
	 * order; never returns null.
	 */
	public static String[] getMEClasspathContainerIds() {
		String[] containerIds = JavaModelManager.getRegisteredContainerIDs();
		if (Util.isNullOrEmpty(containerIds))
			return EMPTY_STRING_ARRAY;
		ArrayList idList = new ArrayList(containerIds.length);
		for (int i = 0; i < containerIds.length; i++) {
			String containerId = containerIds[i];
			if (startsWithContainerId(containerId)) {
				idList.add(containerId);
			}
		}
		return (idList.isEmpty()) ? EMPTY_STRING_ARRAY
				: (String[]) idList.toArray(new String[idList.size()]);
	}

	/**
	 * Get a list of MyEclipse library classpath entries that have a non-null
	 * pathname
	 * 
	 * @param theJavaProject
	 * @return classpath entry (array)
	 */
	public static IClasspathEntry[] getProjectMEClasspathContainers(
			IJavaProject theJavaProject) {
		IClasspathEntry[] cpEntries = null;
		try {
			// If reading the raw classpath fails, the exception is logged and cpEntries stays
			// null, which yields an empty array below.
			cpEntries = theJavaProject.getRawClasspath();
		} catch (JavaModelException ex) {
			CommonCore.getDefault().log(ex);
		}

		if (Util.isNullOrEmpty(cpEntries))
			return new IClasspathEntry[0];

		ArrayList cpeList = new ArrayList(cpEntries.length);
		for (int i = 0; i < cpEntries.length; i++) {
			IClasspathEntry cpEntry = cpEntries[i];
			if (isMEClasspathContainer(cpEntry)) {
				cpeList.add(cpEntry);
			}
		}
		return (IClasspathEntry[]) cpeList.toArray(new IClasspathEntry[cpeList
				.size()]);
	}

	/**
	 * Get the paths of all entries on the project's raw classpath
	 * 
	 * @param theJavaProject
	 * @return array of strings, i.e. classpath entry paths
	 */
	public static String[] getProjectMEClasspathContainerIds(
			IJavaProject theJavaProject) {

		IClasspathEntry[] cpEntries = getProjectMEClasspathContainers(theJavaProject);
		try {
			// This replaces the filtered array from the line above, so the loop sees every raw
			// entry, container or not. Only if this call throws does the filtered array from
			// getProjectMEClasspathContainers remain.
			cpEntries = theJavaProject.getRawClasspath();
		} catch (JavaModelException ex) {
			CommonCore.getDefault().log(ex);
		}

		if (Util.isNullOrEmpty(cpEntries))
			return EMPTY_STRING_ARRAY;

		ArrayList idList = new ArrayList(cpEntries.length);
		for (int i = 0; i < cpEntries.length; i++) {
			IClasspathEntry cpEntry = cpEntries[i];
			String cpPath = cpEntry.getPath().toString();
			idList.add(cpPath);
		}

		return (idList.isEmpty()) ? EMPTY_STRING_ARRAY
				: (String[]) idList.toArray(new String[idList.size()]);
	}

	public static String[] getMECPIdsForMEClasspathContainer(
			IJavaProject theJavaProject) {
		IClasspathEntry[] cpEntries = getProjectMEClasspathContainers(theJavaProject);
		try {
			// The raw classpath replaces the filtered array, but the loop filters again with
			// isMEClasspathContainer, so either way only library container paths are collected.
			cpEntries = theJavaProject.getRawClasspath();
		} catch (JavaModelException ex) {
			CommonCore.getDefault().log(ex);
		}

		if (Util.isNullOrEmpty(cpEntries))
			return EMPTY_STRING_ARRAY;

		ArrayList idList = new ArrayList(cpEntries.length);
		for (int i = 0; i < cpEntries.length; i++) {
			IClasspathEntry cpEntry = cpEntries[i];
			String cpPath = cpEntry.getPath().toString();
			if (isMEClasspathContainer(cpEntry)) {
				idList.add(cpPath);
			}
		}

		return (idList.isEmpty()) ? EMPTY_STRING_ARRAY
				: (String[]) idList.toArray(new String[idList.size()]);
	}

	public static String[] getMissingMEClasspathContainerIds(
			IJavaProject theJavaProject) {
		// The project's library containers go to getMissingMEClasspathContainers, which returns
		// the registered ones not among them; their ids are then sorted in natural String order.
		IClasspathEntry[] cpEntries = getProjectMEClasspathContainers(theJavaProject);

		MEClasspathContainer[] missingCPEntries = getMissingMEClasspathContainers(cpEntries);
		String[] ids = new String[missingCPEntries.length];
		for (int i = 0; i < missingCPEntries.length; i++) {
			ids[i] = missingCPEntries[i].getPath().toString();
		}

		Arrays.sort(ids);
		return ids;
	}

	/**
	 * Get the list of MyEclipse library Ids that are available, but apparently
	 * not in "currentEntries"
	 * 
	 * @param currentEntries
	 * @return array of container (library) ids; should be an empty array if all
	 *         defined CPEs are already in "currentEntries"
	 */
	public static String[] getMissingMEClasspathContainerIds(
			IClasspathEntry[] currentEntries) {

		String[] meContainerLibIds = getMEClasspathContainerIds();
		// With no current entries every registered library id is returned, the shared empty array
		// when none are registered.
		if (Util.isNullOrEmpty(currentEntries))
			return meContainerLibIds;

		// now remove any MyEclipse Libraries from the list that are part of
		// "currentEntries"...

		ArrayList usedMEIds = new ArrayList(currentEntries.length);
		for (int i = 0; i < currentEntries.length; i++) {
			IClasspathEntry curr = currentEntries[i];
			// Every container entry's path is collected, not just library ones; other paths simply
			// match nothing in removeAll. Example: registered {A, B, C} and project containers {B,
			// JRE} leave {A, C}.
			if (curr.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
				String cpPath = curr.getPath().toString();
				usedMEIds.add(cpPath);
			}
		}

		ArrayList meContainerLibList = new ArrayList(Arrays.asList(meContainerLibIds));
		meContainerLibList.removeAll(usedMEIds);

		return (meContainerLibList.isEmpty()) ? EMPTY_STRING_ARRAY
				: (String[]) meContainerLibList
						.toArray(new String[meContainerLibList.size()]);
	}

	public static MEClasspathContainer[] getMissingMEClasspathContainers(
			IClasspathEntry[] currentEntries) {

		String[] missingCPIds = getMissingMEClasspathContainerIds(currentEntries);
		if ((missingCPIds == null) || (missingCPIds.length == 0))
			return new MEClasspathContainer[0];
		// Containers are filled in the same order as the missing ids.
		MEClasspathContainer[] containers = new MEClasspathContainer[missingCPIds.length];
		for (int i = 0; i < missingCPIds.length; i++) {
			String id = missingCPIds[i];
			containers[i] = findMEContainerById(id);
		}

		return containers;
	}

	public static MEClasspathContainer newMEClasspathContainer(
			String theContainerId) throws CoreException {
		return newMEClasspathContainer(theContainerId, false);
	}

	/**
	 * Create a MyEclipse Classpath Container from the "source of truth", i.e.
	 * from the provider plugin's preferences
	 * 
	 * @param theContainerId
	 *            , e.g: melibrary.com.privavik.eclipse.er.core.
	 *            internal_tools_container
	 * @param shouldLoadDefault
	 *            whether to read the default classpath preference value
	 * @return the container, or null if the provider plugin is not found
	 * @throws CoreException
	 */
	public static MEClasspathContainer newMEClasspathContainer(
			String theContainerId, boolean shouldLoadDefault)
			throws CoreException {
		ContainerIdInterpreter interp = new ContainerIdInterpreter(
				theContainerId);

		Plugin plugin = Platform.getPlugin(interp.getPluginId());
		// One initial lookup plus up to six retries 250 ms apart, so about 1.5 s of waiting at
		// most before logging and returning null.
		for (int i = 0; (plugin == null) && (i < 6); i++) {
			PlatformUtil.sleep(250);
			plugin = Platform.getPlugin(interp.getPluginId());
			CommonCore.getDefault().log("ClasspathContainer init retry: " + interp.getPluginId());
		}

		if (plugin == null) {
			CommonCore.getDefault().log("ClasspathContainer - no plugin found: " + interp.getPluginId());
			return null;
		}

		// put something in place so that we recover if somebody is changing the
		// default -------
		registerListenerIfNeeded(plugin);

		// recover the container type
		int containerType = plugin.getPluginPreferences().getInt(
				interp.getContainerTypePreferenceKey());

		// recover the "encoded classpath" [represented as a string]
		String encodedClasspathString = null;
		// Up to six reads, with a 250 ms sleep after each empty one, the last included.
		// shouldLoadDefault selects the default value instead of the current one.
		for (int i = 0; (plugin != null)
				&& Util.isNullOrEmpty(encodedClasspathString) && (i < 6); i++) {

			// UI plugins are read through their JFace preference store, other plugins through
			// their plugin preferences; both use the "<id>.classpath" key.
			if (plugin instanceof AbstractUIPlugin) {
				// use the PreferenceStore (not the pluginPreferences)
				IPreferenceStore pstore = ((AbstractUIPlugin) plugin).getPreferenceStore();
				encodedClasspathString = (shouldLoadDefault) ? pstore.getDefaultString(interp.getCPPreferenceKey()) : pstore.getString(interp.getCPPreferenceKey());
			} else {
				// non-UI plugins: use the plugin preferences
				encodedClasspathString = (shouldLoadDefault) ? plugin.getPluginPreferences().getDefaultString(interp.getCPPreferenceKey()) : plugin.getPluginPreferences().getString(interp.getCPPreferenceKey());
			}

			if (Util.isNullOrEmpty(encodedClasspathString)) {
				PlatformUtil.sleep(250);
				CommonCore.getDefault().log("ClasspathContainer requery for classpath-string: " + interp.getPluginId());
			}

		}

		// Diagnostics only; an empty value still flows on, and the builder below then returns
		// null.
		if (Util.isNullOrEmpty(encodedClasspathString)) {
			CommonCore.getDefault().log("encodedClasspathString is null, container=" + theContainerId);
			CommonCore.getDefault().log("shouldLoadDefault = "+ shouldLoadDefault);
			CommonCore.getDefault().log("default pref: "+ plugin.getPluginPreferences().getDefaultString(interp.getCPPreferenceKey()));
			CommonCore.getDefault().log("std pref: "+ plugin.getPluginPreferences().getString(interp.getCPPreferenceKey()));
		}

		String description = null;
		// The key is set whenever the id contains a dot after its first character; the stored text
		// is then looked up through Messages.getString. An empty result makes the builder fall
		// back to the container id as the description.
		if (!Util.isNullOrEmpty(interp.getDescriptionPreferenceKey())) {
			description = plugin.getPluginPreferences().getString(
					interp.getDescriptionPreferenceKey());
			description = Messages.getString(description);
		}

		// Read from the fixed key "classpath-variable", so every container of one plugin shares
		// the same variable name.
		String cpVarName = plugin.getPluginPreferences().getString(
				interp.getCPVarNamePreferenceKey());

		return newMEClasspathContainerFromEncodedCPString(theContainerId,
				containerType, encodedClasspathString, description, cpVarName);
	}

	/**
	 * Sets the container type only on a successful build; a null result from an empty id or string
	 * is logged and returned as is.
	 */
	public static MEClasspathContainer newMEClasspathContainerFromEncodedCPString(
			String theContainerId, int containerType, String theEncodedCPString,
			String description, String cpVarName) {

		MEClasspathContainer container = newMEClasspathContainerFromEncodedCPString(
				theContainerId, theEncodedCPString, description, cpVarName);

		if (container != null)
			container.setContainerType(containerType);
		else
			CommonCore.getDefault().log(
					"Container Init Problem for: " + theContainerId);

		return container;
	}

	private static MEClasspathContainer newMEClasspathContainerFromEncodedCPString(
			String theContainerId, String theEncodedCPString,
			String description, String cpVarName) {

		MEClasspathContainer result = null;

		// Both the id and the encoded string must be non-empty; otherwise each missing part is
		// logged and null is returned.
		if (!Util.isNullOrEmpty(theContainerId)
				&& !Util.isNullOrEmpty(theEncodedCPString)) {
			MECPContainerItem[] meEntries = parseMultiClasspathEntryString(theEncodedCPString);

			// Items whose files are missing are dropped from cpEntries but stay in meEntries, so
			// the container can hold more items than classpath entries.
			IClasspathEntry[] cpEntries = meCPContainerItems2ClasspathEntries(meEntries);
			result = new MEClasspathContainer(new Path(theContainerId),
					(!Util.isNullOrEmpty(description)) ? description
							: theContainerId, cpEntries, meEntries, cpVarName);

			return result;

		} else {

			if (Util.isNullOrEmpty(theContainerId))
				CommonCore.getDefault().log(
						"Container Init: containerId is undefined");

			if (Util.isNullOrEmpty(theEncodedCPString))
				CommonCore
						.getDefault()
						.log(
								"Container Init: encodedCPString is undefined for "
										+ theContainerId);
			return result;
		}
	}

	private static MECPContainerItem[] parseMultiClasspathEntryString(
			String theMultiCPLibraryItemString) {

		if (Util.isNullOrEmpty(theMultiCPLibraryItemString))
			return new MECPContainerItem[0];

		String itemString = theMultiCPLibraryItemString.trim();

		// Splits on ';' after trimming; StringTokenizer skips empty tokens, so "a.jar;;b.jar"
		// gives two tokens. Items for which parseItemString returns null are dropped.
		StringTokenizer toker = new StringTokenizer(itemString, ";");
		ArrayList list = new ArrayList(toker.countTokens());

		while (toker.hasMoreTokens()) {
			String token = toker.nextToken();
			MECPContainerItem item = MECPContainerItem.parseItemString(token);
			if (item != null)
				list.add(item);
		}

		return (MECPContainerItem[]) list.toArray(new MECPContainerItem[list
				.size()]);
	}

	public static MECPContainerItem parseClasspathEntryString(
			String theMECPLibraryString) {

		if (Util.isNullOrEmpty(theMECPLibraryString))
			return null;

		String cpEntryString = theMECPLibraryString.trim();

		String token = "";
		int startIdx = 0;
		int curIdx = 0;
		int endIdx = 0;

		boolean hasSrc = false;
		boolean hasJavadoc = false;

		// Expected form is a path, then optionally "(src=S" and/or "javadoc=J" with one separator
		// character between them and a closing character at the end, e.g.
		// "lib/a.jar(src=s.zip,javadoc=doc)". A marker at index 0 does not count, since the tests
		// use > 0, so the whole string becomes the path.
		endIdx = cpEntryString.indexOf("(src=");
		hasSrc = endIdx > 0;

		if (endIdx < 0) {
			// check for "(javadoc=..." suffix
			endIdx = cpEntryString.indexOf("(javadoc=");
			hasJavadoc = endIdx > 0;
		}

		// With no marker, the whole trimmed string is the library path.
		endIdx = (endIdx > 0) ? endIdx : cpEntryString.length();

		token = cpEntryString.substring(startIdx, endIdx).trim();
		if (Util.isNullOrEmpty(token))
			return null;

		MECPContainerItem item = new MECPContainerItem();
		item.setLibraryPath(token);
		cpEntryString = cpEntryString.substring(endIdx);

		// now deal with "src"
		startIdx = 0;

		if (hasSrc) {
			// Skips the five characters of "(src=". In the example the remainder is
			// "(src=s.zip,javadoc=doc)", "javadoc=" is at 11 so endIdx is 10, and the source path
			// is substring(5, 10) = "s.zip". Without javadoc, endIdx is length-1, which drops the
			// closing ")".
			startIdx += 5;
			curIdx = startIdx;
			endIdx = cpEntryString.indexOf("javadoc=", curIdx + 1) - 1;
			hasJavadoc = endIdx > 1;
			if (!hasJavadoc)
				endIdx = cpEntryString.length() - 1;

			token = cpEntryString.substring(startIdx, endIdx).trim();
			if (!Util.isNullOrEmpty(token))
				item.setSrcPath(token);
			cpEntryString = cpEntryString.substring(endIdx);
			startIdx = 0;
		}

		// In the example the remainder is now ",javadoc=doc)", the marker is at 1 and the token is
		// substring(9, 12) = "doc"; the last character is always dropped as the closing bracket.
		// "a.jar(javadoc=d)" gives path "a.jar" and javadoc "d".
		startIdx = cpEntryString.indexOf("javadoc=");

		if (startIdx > -1) {
			token = cpEntryString.substring(startIdx + 8, cpEntryString.length() - 1);
			if (!Util.isNullOrEmpty(token))
				item.setJavadocPath(token);
		}

		return item;
	}

	public static IClasspathEntry[] meCPContainerItems2ClasspathEntries(
			MECPContainerItem[] items) {

		// Null or empty input gives an empty array.
		if (Util.isNullOrEmpty(items))
			return new IClasspathEntry[0];

		ArrayList entries = new ArrayList(items.length);
		for (int i = 0; i < items.length; i++) {
			MECPContainerItem item = items[i];
			IClasspathEntry cpItem = item.asClasspathEntry();
			// Each entry's path is checked as a local file; missing ones are logged as errors and
			// left out, so the result can be shorter than items.
			if (!cpItem.getPath().toFile().exists()) {
				CommonCore.getDefault().log("Unable to find MEContainer jar: " + item.getLibraryPath(), IStatus.ERROR);
			} else {
				entries.add(cpItem);
			}
		}

		return (IClasspathEntry[]) entries
				.toArray(new IClasspathEntry[entries.size()]);
	}

	public static String createContainerClasspathString(
			MEClasspathContainer theContainer) {

		// Encodes the container's current entries using its own variable name.
		return createContainerClasspathString(theContainer.getClasspathEntries(), theContainer
				.getCPVarName());

	}

	/**
	 * theCPEntries must be non-null. Items with an empty string form are skipped without leaving a
	 * stray ';', so strings "a", "", "b" give "a;b", and no entries give "".
	 */
	public static String createContainerClasspathString(
			IClasspathEntry[] theCPEntries, String cpVarName) {

		StringBuffer buf = new StringBuffer(1024);

		boolean separatorRequired = false;
		for (int i = 0; i < theCPEntries.length; i++) {
			IClasspathEntry cpEntry = theCPEntries[i];
			MECPContainerItem item = MECPContainerItem.fromClasspathEntry(
					cpEntry, cpVarName);
			String cpString = item.asClasspathString();
			if (!Util.isNullOrEmpty(cpString)) {
				if (separatorRequired)
					buf.append(';');

				buf.append(cpString);
				separatorRequired = true;
			}
		}

		return buf.toString();

	}

	/**
	 * Yields "<id>.classpath", the key newMEClasspathContainer reads and
	 * updateMEClasspathContainer writes.
	 */
	public static String containerId2ClasspathPreferenceKey(
			String theClasspathId) {
		ContainerIdInterpreter interp = new ContainerIdInterpreter(
				theClasspathId);
		return interp.getCPPreferenceKey();
	}

	/**
	 * Keyed by plugin object, so a second call for the same plugin does nothing.
	 */
	private static void registerListenerIfNeeded(Plugin thePlugin) {
		if ((thePlugin != null) && (!prefListenerPlugins.contains(thePlugin))) {
			thePlugin.getPluginPreferences().addPropertyChangeListener(listener);
			prefListenerPlugins.add(thePlugin);
		}
	}

	/**
	 * Scopes are not recorded in prefListenerPlugins, so repeated calls are not filtered here.
	 */
	public static void registerPreferenceListener(IEclipsePreferences scope) {
		scope.addPreferenceChangeListener(listener);
	}

	/**
	 * The plugin is looked up once, with no retry. The written key reaches the listener only if
	 * newMEClasspathContainer has already attached it to this plugin's preferences.
	 */
	public static void updateMEClasspathContainer(IPath theContainerId, IClasspathEntry[] theNewCPEntries)
			throws JavaModelException {
		ContainerIdInterpreter interp = new ContainerIdInterpreter(theContainerId.toString());

		Plugin plugin = Platform.getPlugin(interp.getPluginId());
		String cpVarName = plugin.getPluginPreferences().getString(interp.getCPVarNamePreferenceKey());
		String encodedClasspathString = createContainerClasspathString(theNewCPEntries, cpVarName);

		// the registered preference listener picks up this change and rebinds
		// the container
		plugin.getPluginPreferences().setValue(interp.getCPPreferenceKey(), encodedClasspathString);
	}

	/**
	 * A CoreException from building is logged and swallowed; a JavaModelException from rebinding
	 * propagates to the caller.
	 */
	public static void updateMEClasspathContainer(String theMEContainerId)
			throws JavaModelException {
		try {
			MEClasspathContainer newContainer = newMEClasspathContainer(theMEContainerId);
			ClasspathUtil.rebindClasspathEntries(newContainer, null);
		} catch (CoreException ex) {
			CommonCore.getDefault().log(ex);
		}
	}

	/**
	 * Null or empty ids never match; the three prefixes are tested with plain startsWith.
	 */
	static boolean startsWithContainerId(String theId) {
		if (PlatformUtil.isNullOrEmpty(theId))
			return false;
		if (theId.startsWith(MELIB_ID_PREFIX))
			return true;
		if (theId.startsWith(MEClasspathContainerManager.OLD_ME_J2EE14_CONTAINER))
			return true;
		if (theId.startsWith(MEClasspathContainerManager.OLD_ME_J2EE13_CONTAINER))
			return true;

		return false;
	}

	/**
	 * Derives, once per id, the plugin id and the preference keys that newMEClasspathContainer and
	 * the listener use.
	 */
	static class ContainerIdInterpreter {
		/**
		 * e.g: melibrary.com.privavik.eclipse.newtool.core.internal_tools_container
		 */
		private String containerId;
		private String pluginId;
		private String containerName;
		private String containerTypePreferenceKey;
		private String cpPreferenceKey;
		private String descriptionPreferenceKey;
		private String cpVarNamePreferenceKey;
		private boolean isValid;

		static ContainerIdInterpreter fromPreferenceKey(String theCPPrefKey){
			if (startsWithContainerId(theCPPrefKey)
					&& theCPPrefKey.endsWith(MELIB_PREF_CPSUFFIX)) {
				// Subtracting one also drops the dot before the suffix, so
				// "melibrary.com.privavik.eclipse.a.b.classpath" yields
				// "melibrary.com.privavik.eclipse.a.b".
				String containerId = theCPPrefKey.substring(0, theCPPrefKey.lastIndexOf(MELIB_PREF_CPSUFFIX) -1);
				return new ContainerIdInterpreter(containerId);
			} else {
				return null;
			}
		}

		/**
		 * For "melibrary.com.privavik.eclipse.a.b", containerName is "b" and the keys are
		 * "...a.b.containerType", "...a.b.classpath" and "...a.b.description". An id with no dot,
		 * or with its only dot at index 0, leaves every derived field null and isValid false.
		 */
		ContainerIdInterpreter(String theContainerId) {
			this.containerId = theContainerId;
			int idx = theContainerId.lastIndexOf('.');
			if (idx > 0) {
				// The plugin id comes from ModuleManager using the full container id, not the text
				// before the last dot.
				this.pluginId = ModuleManager
						.containerNameToPluginId(theContainerId);
				this.containerName = theContainerId.substring(idx + 1);
				this.containerTypePreferenceKey = theContainerId + '.'
						+ MELIB_PREF_CONTAINERTYPE_SUFFIX;
				this.cpPreferenceKey = theContainerId + '.' + MELIB_PREF_CPSUFFIX;
				this.descriptionPreferenceKey = theContainerId + '.'
						+ MELIB_PREF_CPDESCRIPTION;
				// this preference key is conventional for all "myeclipse"
				// libraries
				this.cpVarNamePreferenceKey = MELIB_PREF_CPVARNAME;
				this.isValid = true;
			}
		}

		public String getContainerId() {
			return containerId;
		}

		public String getPluginId() {
			return pluginId;
		}

		public String getContainerName() {
			return containerName;
		}

		public String getContainerTypePreferenceKey() {
			return containerTypePreferenceKey;
		}

		public String getCPPreferenceKey() {
			return cpPreferenceKey;
		}

		public String getDescriptionPreferenceKey() {
			return descriptionPreferenceKey;
		}

		public String getCPVarNamePreferenceKey() {
			return cpVarNamePreferenceKey;
		}

	}

	/**
	 * Prevents instantiation; every member is static.
	 */
	private MEClasspathContainerManager() {
	}

}
