package com.privavik.eclipse.core.librarymgmt;

import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.util.Util;

import java.util.HashMap;
import java.util.Set;

/**
 * A Module represents a lib that can be added/removed to the build
 */
public class Module {
  
  /**
   * Shared zero-length result, so getServerRequiredLibs never returns null.
   */
  private static final String EMPTY_STRING_ARRAY[] = new String[0];
  
  /** indicates that modules is supported in all versions */
  public static final String ALL_CATEGORY = "MODULE_ALL_CATEOGORY";

  /** the ID of the module */
  private String id;

  /** the user friendly name of the module */
  private String name;
  
  /** the category of the module */
  private String category;

  /** the container type, 1 by default */
  private int containerType=1;
  
  /** id of required modules if any */
  private String[] requiredModuleIds;
    
  /** the id of the plugin that provides this module */
  private String pluginId;

  /** the ID of the ME library (classpath container path) */
  private String meLibraryId;
  
  private String meTldClasspath;
  
  /** the cached list of the ;-separated entries of meTldClasspath */
  private String[] meTldClasspathEntries;
  
  //-----------------------------------------------------------------------
  //               - servers that might require additional libs -
  //-----------------------------------------------------------------------

  /** a HashMap of server that require additional libraries */
  private HashMap serverRequiredLibsMap = new HashMap();
  
  
  //-----------------------------------------------------------------------
  //               - Maven way to ask for new libs -
  //-----------------------------------------------------------------------

  private String mavenPOMs;
  
  public String getId() {
    return id;
  }
  
  public void setId(String theId) {
    this.id = theId;
  }
  
  public String getMeLibraryId() {
    return meLibraryId;
  }
  
  public void setMeLibraryId(String theMeLibraryId) {
    this.meLibraryId = theMeLibraryId;
  }
  
  public String getMeTldClasspath() {
    return meTldClasspath;
  }
  
  public String[] getMeTldClasspathEntries() {
    // Parsed lazily and cached until setMeTldClasspath discards the cache.
    if (meTldClasspathEntries == null) {
      initMETldClasspathEntries();
    }
    return meTldClasspathEntries;
  }

  protected void initMETldClasspathEntries() {
    if (Util.isNullOrEmpty(getMeTldClasspath())) {
      // A null or empty meTldClasspath yields an empty array, never null.
      this.meTldClasspathEntries = new String[0];
    } else {
      this.meTldClasspathEntries = Util.parseString(getMeTldClasspath(), ';');
    }
  }
  
  public void setMeTldClasspath(String theMeTldClasspath) {
    this.meTldClasspath = theMeTldClasspath;
    // Drop the cached entries so the next getMeTldClasspathEntries call parses the new value.
    this.meTldClasspathEntries = null;
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String theName) {
    this.name = theName;
  }
  
  public String getPluginId() {
    return pluginId;
  }
  
  public void setPluginId(String thePluginId) {
    this.pluginId = thePluginId;
  }
  
  public int getContainerType() {
      return containerType;
  }
  
  public void setContainerType(int val) {
      this.containerType = val;
  }
  
  /**
   * May return null when no required ids were set; hasRequriedModuleIds covers both null and
   * empty.
   */
  public String[] getRequriedModuleIds() {
      return requiredModuleIds; 
  }

  public void setRequiredModuleIds(String[] theRequiredModuleIds) {
      requiredModuleIds = theRequiredModuleIds;
  }
  
  public boolean hasRequriedModuleIds() {
      return !Util.isNullOrEmpty(getRequriedModuleIds());
  }
  
  public String getCategory() {
      return category;
  }
  
  public void setCategory(String theCategory) {
      this.category = theCategory;
  }

  public boolean hasVersion() {
      return !Util.isNullOrEmpty(getCategory());
  }

  /**
   * @param theServerId
   * @param libs
   */
  public void addServerRequiredLibs(String theServerId, String[] libs) {
    // A second call for the same server replaces the earlier list. A null list still adds a key,
    // so hasServerRequiredLibs() becomes true while hasServerRequiredLibs(theServerId) stays
    // false.
    serverRequiredLibsMap.put(theServerId, libs);
  }

  
  /**
   * @return true if this module has any server required libraries
   */
  public boolean hasServerRequiredLibs() {
    return !serverRequiredLibsMap.isEmpty();
  }
  
  /**
   * @param theServerId
   * @return true if this module has server required libraries for the given server
   */
  public boolean hasServerRequiredLibs(String theServerId) {
    // A key mapped to null counts as having no required libs.
    if (serverRequiredLibsMap.get(theServerId) != null) {
      return true;
    }
    return false;
  }
  
  /**
   * @param theServerId
   * @return the libraries required by the given server, never null
   */
  public String[] getServerRequiredLibs(String theServerId) {
    String[] libs = null;
    // A null or empty server id skips the lookup and gets the empty array.
    if (!PlatformUtil.isNullOrEmpty(theServerId)) {
      libs = (String[]) serverRequiredLibsMap.get(theServerId);
    }
    return libs != null ? libs : EMPTY_STRING_ARRAY;
  }
  
  
  /**
   * @param theServerId
   * @param theExpandedLib
   * @return true if theExpandedLib is required by theServerId
   */
  public boolean isRequiredServerLib(String theServerId, String theExpandedLib) {
    if (PlatformUtil.isNullOrEmpty(theServerId) || PlatformUtil.isNullOrEmpty(theExpandedLib)) {
      return false;
    }
    if (!hasServerRequiredLibs(theServerId)) {
      return false;
    }
    // Cannot be null here, because hasServerRequiredLibs returned true for this id.
    String[] libs = (String[]) serverRequiredLibsMap.get(theServerId);
    for (int i = 0; i < libs.length; i++) {
      String lib = libs[i];
      // Exact, case-sensitive match; null entries in libs never match.
      if (theExpandedLib.equals(lib)) {
      return true;
      }
    }
    return false;
  }
  
  /**
   * @return a String[] of server ids that have additional server required libs
   */
  public String[] getServersWithRequiredLibs() {
    Set set = serverRequiredLibsMap.keySet();
    // Order follows HashMap key iteration and is unspecified.
    return (String[]) set
      .toArray(new String[set.size()]);
  }

  /**
   * @param mavenPOMs
   * - the maven pom locations
   */
  public void setMavenPOMs(String mavenPOMs) {
    this.mavenPOMs = mavenPOMs;
  }
  
  /**
   * @return the maven pom locations
   */
  public String getMavenPOMs() {
    return mavenPOMs;
  }

}
