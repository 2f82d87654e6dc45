/*
 * Reads module definitions from each plugin's preference store, caches them, and answers lookups
 * by plugin, category, module id or classpath container name. Modules load lazily: the first
 * getModules call for a plugin reads the semicolon-separated id list, builds one Module per id
 * through loadModule, and records it in two shared static maps. The maps are a per-plugin array
 * cache and a global id index. Container and library lookups first turn a "melibrary." name into a
 * plugin id, so that plugin's modules are loaded before they are searched. saveModule writes a
 * subset of a module's fields back under the same "module.<id>.<key>" scheme that loadModule
 * reads.
 */
package com.privavik.eclipse.core.librarymgmt;

import com.privavik.eclipse.core.Messages;
import com.privavik.eclipse.core.util.ClasspathUtil;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.JavaCore;

public class ModuleManager {

    /**
     * Every module key is built from this prefix, the module id and a base key, for example
     * "module.web.libId".
     */
    public static final String                 MODULE_PREF_KEY_PREFIX = "module"; //$NON-NLS-1$

    /**
     * Plugin-level key, not built by makeModulePrefKey; its value lists the plugin's module ids
     * separated by ';'.
     */
    public static final String                 MODULE_IDS_PREF_KEY    = "module.moduleIds";             //$NON-NLS-1$
    public static final String                 ID_PREF_KEY            = "id";                           //$NON-NLS-1$
    public static final String                 NAME_PREF_KEY          = "name";                         //$NON-NLS-1$
    public static final String                 CATEGORY_PREF_KEY      = "category";                     //$NON-NLS-1$
    public static final String                 CONTAINERTYPE_PREF_KEY = "containerType";                //$NON-NLS-1$
    public static final String                 REQUIRED_PREF_KEY      = "required";                     //$NON-NLS-1$
    public static final String                 LIB_ID_PREF_KEY        = "libId";                        //$NON-NLS-1$
    public static final String                 TLD_CLASSPATH_PREF_KEY = "tldClasspath";                 //$NON-NLS-1$
    public static final String                 SRV_REQD_LIBS_BASE_PREF_KEY = "serverRequiredLibs";      //$NON-NLS-1$
    public static final String                 SRV_REQD_LIBS_SRV_PREF_KEY = "servers";                  //$NON-NLS-1$
    /**
     * Read at plugin level (without the module prefix) and used only when expanding
     * server-required library paths.
     */
    public static final String                 CLASSPATH_VAR_PREF_KEY = "classpath-variable";           //$NON-NLS-1$
    public static final String                 MAVEN_PREF_KEY         = "maven";                        //$NON-NLS-1$

    /**
     * Shared zero-length result, so callers get an empty array rather than null when nothing
     * matches.
     */
    private static final Module[]              EMPTY_MODULE_ARRAY     = new Module[0];

    public static final String                 J2EEDT_CORE_PLUGIN_ID  = "com.privavik.eclipse.j2eedt.core";  //$NON-NLS-1$

    /**
     * Per-plugin cache of every module the plugin defines, filled by loadModules and cleared per
     * plugin by flushModules.
     */
    private static HashMap<String, Module[]> moduleMap              = new HashMap<String, Module[]>();

    /**
     * Global index from module id to module across all loaded plugins; a later module with the
     * same id replaces the earlier one.
     */
    private static HashMap<String, Module>     allModulesMap          = new HashMap<String, Module>();

    /**
     * Loads the plugin's modules if they are not cached yet, so that getModule and
     * getRequiredModules can find them by id.
     */
    public static void initializeModules(String thePluginId) {
        getModules( thePluginId );
    }

    /**
     * Only finds modules whose plugin has already been loaded; this call never triggers loading.
     */
    public static Module getModule(String theModuleId) {
        return allModulesMap.get( theModuleId );
    }

    public static Module[] getModules(Plugin thePlugin) {
        return getModules( thePlugin, Module.ALL_CATEGORY );
    }

    public static Module[] getModules(String thePluginId) {
        return getModules( thePluginId, Module.ALL_CATEGORY );
    }

    /**
     * Resolves the plugin's unique id through its descriptor and delegates to the string-based
     * lookup.
     */
    public static Module[] getModules(Plugin thePlugin, String theCategory) {
        String pluginId = thePlugin.getDescriptor().getUniqueIdentifier();
        return getModules( pluginId, theCategory );
    }

    public static Module[] getModules(String thePluginId, String theCategory) {
        Module[] allModules = moduleMap.get( thePluginId );
        // A cached array that is empty is treated like a missing one, so a plugin that defines no
        // modules is re-read from preferences on every call.
        if (Util.isNullOrEmpty( allModules )) {
            allModules = loadModules( thePluginId );
            moduleMap.put( thePluginId, allModules );
        }

        // The unfiltered result is the cached array itself, not a copy.
        if (Util.isNullOrEmpty( theCategory ) || Module.ALL_CATEGORY.equals( theCategory )) {
            return allModules;
        }

        ArrayList<Module> modList = new ArrayList<Module>( allModules.length );

        for (int i = 0 ; i < allModules.length ; i++) {
            String moduleCategory = allModules[i].getCategory();
            // Modules without a category never match a specific category filter.
            if (Util.isNullOrEmpty( moduleCategory )) {
                continue;
            }

            if (theCategory.equals( moduleCategory )) {
                modList.add( allModules[i] );
            }
        }

        return modList.isEmpty() ? EMPTY_MODULE_ARRAY : modList.toArray( new Module[modList.size()] );
    }

    /**
     * Resolves each required id through the global index only; ids whose plugin has not been
     * loaded, or that are unknown, are dropped without error.
     */
    public static Module[] getRequiredModules(Module theModule) {
        String[] requiredModuleIds = theModule.getRequriedModuleIds();
        if (Util.isNullOrEmpty( requiredModuleIds )) {
            return EMPTY_MODULE_ARRAY;
        }

        ArrayList<Module> requiredModules = new ArrayList<Module>();

        for (int i = 0 ; i < requiredModuleIds.length ; i++) {
            final String requiredModuleId = requiredModuleIds[i];
            final Module module = getModule( requiredModuleId );
            if (null != module) {
                requiredModules.add( module );
            }
        }

        return requiredModules.isEmpty()
                ? EMPTY_MODULE_ARRAY : requiredModules.toArray( new Module[requiredModules.size()] );
    }

    /**
     * Uses the container path's portable string as the container name, the same form stored as a
     * module's library id.
     */
    public static Module getModuleForCPContainer(MEClasspathContainer theContainer) {
        if (null == theContainer) {
            return null;
        }

        String containerName = theContainer.getPath().toPortableString();
        return getModuleForContianer( containerName );
    }

    public static Module getModuleForContainer(IClasspathContainer theContainer) {
        if (null == theContainer) {
            return null;
        }

        String containerName = theContainer.getPath().toPortableString();
        return getModuleForContianer( containerName );
    }

    /**
     * Loads the modules of the plugin derived from the name, then returns the first whose library
     * id equals the full container name, or null.
     */
    public static Module getModuleForContianer(String containerName) {
        final String pluginId = containerNameToPluginId( containerName );
        if (Util.isNullOrEmpty( pluginId )) {
            return null;
        }

        Module result = null;
        Module[] modules = getModules( pluginId );
        for (int i = 0 ; i < modules.length ; i++) {
            Module module = modules[i];
            if (containerName.equals( module.getMeLibraryId() )) {
                result = module;
                break;
            }
        }

        return result;
    }

    /**
     * Searches the modules already loaded first. Only on a miss does it derive the owning plugin,
     * load that plugin, and search again.
     */
    public static Module getModuleForLibraryId(String theLibraryId) {
        if (PlatformUtil.isNullOrEmpty( theLibraryId )) {
            return null;
        }

        Module result = findModuleForLibraryId( theLibraryId );
        if (result == null) {
            String pluginId = containerNameToPluginId( theLibraryId );
            if (pluginId != null) {
                initializeModules( pluginId );
                result = findModuleForLibraryId( theLibraryId );
            }
        }
        return result;
    }

    /**
     * Linear scan over the global index; with duplicate library ids, which one wins depends on
     * HashMap iteration order.
     */
    private static Module findModuleForLibraryId(String theLibraryId) {
        Module result = null;
        Collection<Module> collect = allModulesMap.values();
        for (Iterator<Module> iter = collect.iterator() ; iter.hasNext() ; ) {
            Module module = iter.next();
            if (theLibraryId.equals( module.getMeLibraryId() )) {
                result = module;
                break;
            }
        }
        return result;
    }

    /**
     * Maps a "melibrary." container name to the id of the plugin whose preferences define it, by
     * dropping the prefix and the last dot segment. For example,
     * "melibrary.com.privavik.eclipse.foo.LIB" gives "com.privavik.eclipse.foo". A name with no
     * dot after the prefix, or whose last dot is at index 0 or 1, yields null.
     */
    public static String containerNameToPluginId(String theCPContainerName) {
        if (Util.isNullOrEmpty( theCPContainerName )) {
            return null;
        }

        // special case
        if (theCPContainerName.startsWith( J2EEDT_CORE_PLUGIN_ID )) {
            return J2EEDT_CORE_PLUGIN_ID;
        }

        if (!theCPContainerName.startsWith( "melibrary." )) { //$NON-NLS-1$
            return null;
        }

        String pluginId = theCPContainerName.substring( "melibrary.".length() ); //$NON-NLS-1$
        final int idx = pluginId.lastIndexOf( '.' );
        // The last dot splits the plugin id from the library suffix; too small an index leaves no
        // usable plugin id.
        if (idx < 2) {
            return null;
        }

        pluginId = pluginId.substring( 0, idx );

        // These three derived ids are redirected, so lookups read the module preferences of a
        // different plugin than the container name suggests.
        if ("com.privavik.eclipse.springframework".equals( pluginId )) {                  //$NON-NLS-1$
            return "com.privavik.eclipse.lib.spring2";                                    //$NON-NLS-1$
        }

        if ("com.privavik.eclipse.hibernate".equals( pluginId )) {                        //$NON-NLS-1$
            return "com.privavik.eclipse.lib.hibernate33";                                //$NON-NLS-1$
            
        }

        if ("com.privavik.eclipse.struts2".equals( pluginId )) {                          //$NON-NLS-1$
            return "com.privavik.eclipse.lib.struts2";                                    //$NON-NLS-1$
            
        }
        
        return pluginId;
    }

    public static void flushModules(Plugin thePlugin) {
        String pluginId = thePlugin.getDescriptor().getUniqueIdentifier();
        flushModules( pluginId );
    }

    /**
     * Clears only the per-plugin cache; the modules stay in the global id index, so getModule
     * keeps returning them until a reload replaces them by id.
     */
    public static void flushModules(String thePluginId) {
        Module[] modules = moduleMap.get( thePluginId );
        if (modules != null) {
            moduleMap.remove( thePluginId );
        }
    }

    /**
     * Treats the first path segment as a JDT classpath variable and replaces that prefix with the
     * variable's value. For example, "TLDS/web/c.tld" with TLDS set to "/opt/tlds" gives
     * "/opt/tlds/web/c.tld". If the variable is undefined or the string is empty, the input comes
     * back unchanged.
     */
    public static String expandTldCPVar(String theTldPathString) {
        if (Util.isNullOrEmpty( theTldPathString )) {
            return theTldPathString;
        }

        Path entryPath = new Path( theTldPathString );
        String varString = entryPath.segment( 0 );
        if (Util.isNullOrEmpty( varString )) {
            return theTldPathString;
        }

        IPath varPath = JavaCore.getClasspathVariable( varString );
        if (varPath == null) {
            return theTldPathString;
        }

        String varValue = varPath.toString();

        // A path with a leading "/" has the variable as its first segment but does not start with
        // it, so it is returned unchanged.
        if (theTldPathString.startsWith( varString )) {
            String newTldCPEntry = theTldPathString.substring( varString.length() );
            if (varValue != null) {
                newTldCPEntry = varValue + newTldCPEntry;
            }

            return newTldCPEntry;
        }

        return theTldPathString;
    }

    /**
     * Each module is indexed by the id read from its own preferences, not by the id in the list.
     */
    private static Module[] loadModules(String thePluginId) {
        String[] moduleIds = loadModuleIds( thePluginId );

        ArrayList<Module> modulesList = new ArrayList<Module>( moduleIds.length );
        for (int i = 0 ; i < moduleIds.length ; i++) {
            String moduleId = moduleIds[i];
            Module module = loadModule( thePluginId, moduleId );
            modulesList.add( module );
            allModulesMap.put( module.getId(), module );
        }

        Module[] modules = modulesList.toArray( new Module[modulesList.size()] );
        moduleMap.put( thePluginId, modules );

        return modules;
    }

    /**
     * Returns an empty array when the plugin cannot be resolved or defines no id list.
     */
    private static String[] loadModuleIds(String thePluginId) {
        Preferences prefs = getModulePreferences( thePluginId );
        if (null == prefs) {
            return new String[0];
        }

        String idsString = prefs.getString( MODULE_IDS_PREF_KEY );
        if (Util.isNullOrEmpty( idsString )) {
            return new String[0];
        }

        return ClasspathUtil.parseClasspathString( idsString, ';' );
    }

    /**
     * Reads prefs without a null check; this is reached only through loadModules, after
     * loadModuleIds has already found preferences for the same plugin.
     */
    private static Module loadModule(String thePluginId, String theModuleId) {
        Module module = new Module();

        Preferences prefs = getModulePreferences( thePluginId );

        String id = prefs.getString( makeModulePrefKey( theModuleId, ID_PREF_KEY ) );
        String name = prefs.getString( makeModulePrefKey( theModuleId, NAME_PREF_KEY ) );
        String category = prefs.getString( makeModulePrefKey( theModuleId, CATEGORY_PREF_KEY ) );
        String containerType = prefs.getString( makeModulePrefKey( theModuleId, CONTAINERTYPE_PREF_KEY ) );
        String requiredModules = prefs.getString( makeModulePrefKey( theModuleId, REQUIRED_PREF_KEY ) );
        String meLibraryId = prefs.getString( makeModulePrefKey( theModuleId, LIB_ID_PREF_KEY ) );
        String meTldClasspath = prefs.getString( makeModulePrefKey( theModuleId, TLD_CLASSPATH_PREF_KEY ) );
        String serverRequiredLibsServersProp = prefs.getString( makeModulePrefKey( theModuleId, SRV_REQD_LIBS_BASE_PREF_KEY, SRV_REQD_LIBS_SRV_PREF_KEY ) );
        String mavenPOMs = prefs.getString( makeModulePrefKey( theModuleId, MAVEN_PREF_KEY ) );

        // The stored name is passed through Messages, so the preference value acts as a message
        // key for the displayed name.
        name = Messages.getString( name );

        module.setId( id );
        module.setName( name );
        module.setCategory( category );
        if (!PlatformUtil.isNullOrEmpty( containerType )) {
            // A non-numeric container type value throws NumberFormatException and stops loading of
            // the whole plugin.
            module.setContainerType( Integer.parseInt( containerType ) );
        }
        module.setRequiredModuleIds( ClasspathUtil.parseClasspathString( requiredModules ) );
        module.setPluginId( thePluginId );
        module.setMeLibraryId( meLibraryId );
        module.setMeTldClasspath( meTldClasspath );
        module.setMavenPOMs( mavenPOMs );

        if (PlatformUtil.isNullOrEmpty( serverRequiredLibsServersProp )) {
            // exit here as there are no required libraries for specific servers
            return module;
        }

        // The servers key names the servers, and each server's libraries are then read from
        // "module.<id>.serverRequiredLibs.<server>".
        String[] servers = ClasspathUtil.parseClasspathString( serverRequiredLibsServersProp );

        String cpVarName = prefs.getString( CLASSPATH_VAR_PREF_KEY );

        // The plugin-level classpath variable's value is handed to the parser together with its
        // name, so library paths can be expanded by that parser.
        IPath cpVarPath = PlatformUtil.isNullOrEmpty( cpVarName )
                ? null : ClasspathUtil.getClasspathVariableValue( cpVarName );

        for (int i = 0 ; i < servers.length ; i++) {
            final String server = servers[i];
            final String serverPrefKey = makeModulePrefKey( theModuleId, SRV_REQD_LIBS_BASE_PREF_KEY, server );
            final String libsString = prefs.getString( serverPrefKey );

            if (!PlatformUtil.isNullOrEmpty( libsString )) {

                String[] libs = ClasspathUtil.parseClasspathString(
                        libsString,
                        cpVarName,
                        cpVarPath != null ? cpVarPath.toString() : null,
                        ClasspathUtil.DELIMITTER_CHAR );

                module.addServerRequiredLibs( server, libs );
            } else if (libsString != null) {

                module.addServerRequiredLibs( server, new String[0] );
            }
        }

        return module;
    }

    /**
     * Needs the module's plugin to resolve, because prefs is used without a null check. Only id,
     * name, category, required ids, library id and TLD classpath are written. Container type,
     * Maven POMs, server libraries and the plugin's module id list are left as they are.
     */
    public static void saveModule(Module theModule) {
        Preferences prefs = getModulePreferences( theModule.getPluginId() );
        prefs.setValue( makeModulePrefKey( theModule.getId(), ID_PREF_KEY ), theModule.getId() );
        prefs.setValue( makeModulePrefKey( theModule.getId(), NAME_PREF_KEY ), theModule.getName() );
        prefs.setValue( makeModulePrefKey( theModule.getId(), CATEGORY_PREF_KEY ), theModule.getCategory() );
        prefs.setValue( makeModulePrefKey( theModule.getId(), REQUIRED_PREF_KEY ), ClasspathUtil.createPathString( theModule.getRequriedModuleIds() ) );
        prefs.setValue( makeModulePrefKey( theModule.getId(), LIB_ID_PREF_KEY ), theModule.getMeLibraryId() );
        prefs.setValue( getModuleTagLibraryPrefKey( theModule ), theModule.getMeTldClasspath() );
    }

    /**
     * Exposes the TLD classpath key, the same key loadModule reads, so callers can address that
     * value directly.
     */
    public static String getModuleTagLibraryPrefKey(Module theModule) {
        return makeModulePrefKey( theModule.getId(), TLD_CLASSPATH_PREF_KEY );
    }

    private static String makeModulePrefKey(Module theModule, String theBaseKey) {
        return makeModulePrefKey( theModule.getId(), theBaseKey );
    }

    private static String makeModulePrefKey(String theModuleId, String theBaseKey) {
        return MODULE_PREF_KEY_PREFIX + "." + theModuleId + "." + theBaseKey; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Three-part form used for server-required libraries, for example
     * "module.web.serverRequiredLibs.servers".
     */
    private static String makeModulePrefKey(String theModuleId, String theBaseKey1, String theBaseKey2) {
        return MODULE_PREF_KEY_PREFIX + "." + theModuleId + "." + theBaseKey1 + "." + theBaseKey2; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns null when no plugin with this id resolves; loadModuleIds checks for that, while
     * loadModule and saveModule do not.
     */
    private static Preferences getModulePreferences(String thePluginId) {
        Plugin plugin = Platform.getPlugin( thePluginId );
        return plugin != null ? plugin.getPluginPreferences() : null;
    }

    /**
     * Static members only; no instances.
     */
    private ModuleManager() {
    }

}
