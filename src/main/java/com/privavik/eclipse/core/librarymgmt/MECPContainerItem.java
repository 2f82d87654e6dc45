/*
 * Holds one library of a classpath container: its path, an optional classpath variable name, a
 * source path, a javadoc URL and the server IDs it must not be deployed to. The static parsers
 * read a text form such as "path(src=...,javadoc=...,deploy-excludes=a,b)", with several items
 * joined by ";", and asClasspathString writes that same layout back. fromClasspathEntry and
 * asClasspathEntry translate between items and JDT library entries. On the way in, paths under a
 * classpath variable are rewritten relative to the variable's name, and on the way out they are
 * expanded again.
 */
package com.privavik.eclipse.core.librarymgmt;

import com.privavik.eclipse.core.util.ClasspathUtil;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.ClasspathAttribute;
import org.eclipse.jdt.internal.core.ClasspathEntry;
import org.eclipse.jdt.ui.JavaUI;

/**
 * Mutable value object with public setters; any field may be null, and the has* methods report
 * which ones are set.
 */
public class MECPContainerItem { 

  private static final boolean DEBUG = false;

  /**
   * Name of the classpath attribute and also of the key in the text form; parseItemString skips 16
   * characters past the key's index, which is the length of this name plus "=", so renaming it
   * means changing that offset too.
   */
  public static final String ME_SERVER_DEPLOY_EXCLUDES_ATTR = "deploy-excludes";

  public static final String ME_SERVER_DEPLOY_INCLUDES_ATTR = "deploy-includes";

  private IPath libraryPath;

  /**
   * Variable name the library path is expressed against; set by fromClasspathEntry when it
   * compresses the path and by asClasspathEntry when it expands one.
   */
  private String classpathVar;

  private IPath srcPath;

  /**
   * Null when unset, or when the string given to setJavadocPath(String) was not a valid URL.
   */
  private URL javadocPath;

  /**
   * Server IDs excluded from deployment, null when there are none; built from a comma-separated
   * list by parserServerIds.
   */
  private String[] serverDeploymentExcludes;

  /**
   * Checks to see if the specified classpath entry has server deployment excludes attribute defined.
   * 
   * @param theCPEntry The classpath entry to check.
   * @return True if a server deployment excludes attribute with a value exists in the specified classpath entry.
   */
  public static boolean scanForServerDeploymentExcludes(IClasspathEntry theCPEntry) {
    // A null entry has no attributes, so it reports no excludes.
    if (theCPEntry == null) {
      return false;
    }
    boolean result = false;
    IClasspathAttribute[] attrs = theCPEntry.getExtraAttributes();
    for (int i = 0; attrs != null && i < attrs.length; i++) {
      IClasspathAttribute attribute = attrs[i];
      if (attribute != null && ME_SERVER_DEPLOY_EXCLUDES_ATTR.equals(attribute.getName())) {
        // Only the first attribute with this name is examined, and an empty value still yields
        // true, since only null is rejected.
        result = attribute.getValue() != null;
        break;
      }
    }
    
    return result;
  }
  
  /**
   * Converts a libraries item string into an array of MECPContainerItem objects.
   * 
   * @param theMultiCPLibraryItemString A string containing classpath entry strings which are semicolon separated.
   * @return An array of MECPContainerItem objects corresponding to the input string.
   */
  public static MECPContainerItem[] parseMultiItemString(String theMultiCPLibraryItemString) {
    if (Util.isNullOrEmpty(theMultiCPLibraryItemString)) {
      return new MECPContainerItem[0];
    }
    String itemString = theMultiCPLibraryItemString.trim();
    // StringTokenizer skips empty tokens, so ";;" or a trailing ";" adds nothing, and items that
    // parse to null are dropped rather than kept as gaps.
    StringTokenizer toker = new StringTokenizer(itemString, ";");
    ArrayList list = new ArrayList(toker.countTokens());
    while (toker.hasMoreTokens()) {
      String token = toker.nextToken();
      MECPContainerItem item = parseItemString(token);
      if (item != null) {
        list.add(item);
      }
    }
    return (MECPContainerItem[]) list.toArray(new MECPContainerItem[list.size()]);
  }

  /**
   * Converts a single library item string into a MECPContainerItem object.
   * 
   * @param theMECPLibraryString A string containing a single classpath entry.
   * @return A MECPContainerItem object created from the input string.
   */
  public static MECPContainerItem parseItemString(String theMECPLibraryString) {
    if (Util.isNullOrEmpty(theMECPLibraryString)) {
      return null;
    }
    String cpEntryString = theMECPLibraryString.trim();

    String token = "";
    int startIdx = 0; 
    int endIdx = 0;

    boolean hasAttrs = false;
    // The library path ends at "(src=", else "(javadoc=", else "(deploy-excludes=", tried in that
    // order; a marker at index 0 is not taken, so such a string is read whole as the library path.
    endIdx = cpEntryString.indexOf("(src=");
    hasAttrs = endIdx > 0;
    if (!hasAttrs) {
      endIdx = cpEntryString.indexOf("(javadoc=");
      hasAttrs = endIdx > 0;
    }
    if (!hasAttrs) {
      endIdx = cpEntryString.indexOf("(" + ME_SERVER_DEPLOY_EXCLUDES_ATTR + "=");
      hasAttrs = endIdx > 0;
    }
    endIdx = endIdx > 0 ? endIdx : cpEntryString.length();

    // Example: for "lib/a.jar(src=s.zip,javadoc=file:/d)" the marker sits at 9, so the token is
    // "lib/a.jar".
    token = cpEntryString.substring(startIdx, endIdx).trim();
    if (Util.isNullOrEmpty(token)) {
      return null;
    }
    MECPContainerItem item = new MECPContainerItem();
    item.setLibraryPath(token);

    if (!hasAttrs) {
      return item;
    }
    
    // Only need to parse the attribute string at this point 
    cpEntryString = cpEntryString.substring(endIdx + 1, cpEntryString.length() - 1);
    startIdx = 0; 
    
    // The "(" and the final character, expected to be ")", were just cut off, leaving e.g.
    // "src=s.zip,javadoc=file:/d"; each key is found anywhere in it, and a value ends one before
    // the next key, which drops the separating comma.
    int javadocIdx = cpEntryString.indexOf("javadoc=");
    boolean hasJavadoc = javadocIdx > -1;

    int deployExcludeIdx = cpEntryString.indexOf(ME_SERVER_DEPLOY_EXCLUDES_ATTR + "=");
    boolean hasDeployExcludes = deployExcludeIdx > -1;
    
    int srcIdx = cpEntryString.indexOf("src=");
    boolean hasSrc = srcIdx > -1;
    if (hasSrc) {
      // strip it out
      if (hasJavadoc) {
        endIdx = javadocIdx - 1;
      } else if (hasDeployExcludes) {
        endIdx = deployExcludeIdx - 1;
      } else {
        endIdx = cpEntryString.length();
      }
      // Assumes src comes first, since the value starts at 4, just past "src="; in the example
      // javadocIdx is 10, giving substring(4, 9) = "s.zip".
      String srcData = cpEntryString.substring(4, endIdx);
      if (!PlatformUtil.isNullOrEmpty(srcData)) {
        item.setSrcPath(srcData);
      }
    } 

    if (hasJavadoc) {
      // strip it out
      if (hasDeployExcludes) {
        endIdx = deployExcludeIdx - 1;
      } else {
        endIdx = cpEntryString.length();
      }
      // Eight is the length of "javadoc=", so the example yields substring(18) = "file:/d"; text
      // that is not a valid URL leaves javadocPath null.
      String javadocData = cpEntryString.substring(javadocIdx + 8, endIdx);
      if (!PlatformUtil.isNullOrEmpty(javadocData)) {
        item.setJavadocPath(javadocData); 
      }
    } 

    if (hasDeployExcludes) {
      // The rest of the string is the comma-separated server list that parserServerIds splits.
      String deployExcludedData = cpEntryString.substring(deployExcludeIdx + 16);
      if (!PlatformUtil.isNullOrEmpty(deployExcludedData)) {
        item.setServerDeploymentExcludes(deployExcludedData);
      }
    }
    return item;
  }

  /**
   * Splits on commas without trimming, and StringTokenizer skips empty tokens, so "a,,b" gives [a,
   * b] while "a, b" gives [a, " b"]; empty input returns null, not an empty array.
   */
  public static String[] parserServerIds(String theServerIdsString) {
    if (PlatformUtil.isNullOrEmpty(theServerIdsString)) {
      return null;
    }
    StringTokenizer toker = new StringTokenizer(theServerIdsString, ",");
    ArrayList serverIdsList = new ArrayList();
    while (toker.hasMoreTokens()) {
      String serverId = toker.nextToken();
      serverIdsList.add(serverId);
    }
    return (String[]) serverIdsList.toArray(new String[serverIdsList.size()]);
  }
  
  /**
   * Returns null for anything other than a binary library entry. If the path lies under the value
   * of theCPVarName, it is rewritten relative to the variable. With VAR = /opt/libs,
   * /opt/libs/x/a.jar becomes VAR/x/a.jar; its source path is then stored under VAR as well.
   */
  public static MECPContainerItem fromClasspathEntry(IClasspathEntry theEntry, String theCPVarName) {
    if (theEntry.getEntryKind() != IClasspathEntry.CPE_LIBRARY) {
      return null;
    }
    if (theEntry.getContentKind() != IPackageFragmentRoot.K_BINARY) {
      return null;
    }
    MECPContainerItem item = new MECPContainerItem();
    IPath path = theEntry.getPath();
    // The variable's value comes from ClasspathUtil here, whereas compress and asClasspathEntry
    // look it up through JavaCore.getClasspathVariable.
    IPath cpPath = Util.isNullOrEmpty(theCPVarName) ? null : ClasspathUtil
      .getClasspathVariableValue(theCPVarName);
    // With VAR at /opt/libs, the prefix has 2 segments, so /opt/libs/x/a.jar drops them to x/a.jar
    // and becomes VAR/x/a.jar.
    if (cpPath != null && cpPath.isPrefixOf(path)) {
      path = path.removeFirstSegments(cpPath.segmentCount());
      path = new Path(theCPVarName).append(path);
      item.classpathVar = theCPVarName;
    }
    item.setLibraryPath(path);

    URL url = JavaUI.getLibraryJavadocLocation(theEntry);
    // A missing javadoc location goes through the String setter as null and clears the field.
    item.setJavadocPath(url != null ? url.toString() : null);

    path = theEntry.getSourceAttachmentPath();
    // The source path is rewritten only when the library path was, and compress leaves it as is if
    // it lies outside the variable.
    if (path != null && item.hasClasspathVar()) {
      path = compress(path, item.getClasspathVar());
    }
    item.setSrcPath(path);

    IClasspathAttribute[] attrs = theEntry.getExtraAttributes();
    for (int i = 0; attrs != null && i < attrs.length; i++) {
      IClasspathAttribute attribute = attrs[i];
      // An empty attribute value is turned into null, which leaves the excludes unset.
      if (attribute != null && ME_SERVER_DEPLOY_EXCLUDES_ATTR.equals(attribute.getName())) {
        String serverIdsString = attribute.getValue();
        if (PlatformUtil.isNullOrEmpty(serverIdsString)) {
          serverIdsString = null;
        }
        item.setServerDeploymentExcludes(serverIdsString);
        break;
      }
    }
    
    return item;
  }

  /**
   * Same rewrite as in fromClasspathEntry: with the variable at /opt/libs, /opt/libs/src/a.zip
   * becomes VAR/src/a.zip; an undefined variable or a path outside it returns the path unchanged.
   */
  protected static IPath compress(IPath thePath, String theClasspathVar) {
    // may compress the external path into a classpath variable
    IPath varPath = JavaCore.getClasspathVariable(theClasspathVar);
    if (varPath == null) {
      return thePath;
    }
    if (!varPath.isPrefixOf(thePath)) {
      return thePath;
    }
    IPath result = thePath.removeFirstSegments(varPath.segmentCount());
    result = new Path(theClasspathVar).append(result);
    return result;
  }

  /**
   * The library path must be set. If its first segment names a defined classpath variable, the
   * path, and a source path under the same variable, are expanded and classpathVar is recorded.
   * The deploy-excludes attribute is always added, with "" when there are none, and the javadoc
   * attribute precedes it when present.
   */
  public IClasspathEntry asClasspathEntry() {
    IPath path = getLibraryPath();
    IPath srcPath = getSrcPath();
    // The first segment of a stored path such as "VAR/x/a.jar"; when it names no defined variable,
    // JavaCore returns null and both paths are used exactly as stored.
    String varPathString = path.segment(0);
    IPath varPath = JavaCore.getClasspathVariable(varPathString);
    if (varPath != null) {
      this.classpathVar = varPathString;
      path = varPath.append(path.removeFirstSegments(1));
      if (srcPath != null && varPathString.equals(srcPath.segment(0))) {
        srcPath = varPath.append(srcPath.removeFirstSegments(1));
      }
    }
    IClasspathAttribute javaDocAttr = hasJavadocPath() ? new ClasspathAttribute(
      IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, getJavadocPath().toString())
      : null;

    IClasspathAttribute serverDeployFilterAttr = new ClasspathAttribute(
      ME_SERVER_DEPLOY_EXCLUDES_ATTR, getServerDeploymentExcludesString());

    // No source root path and no access rules are given, and the entry is not exported.
    return JavaCore.newLibraryEntry(path, srcPath, null, ClasspathEntry.NO_ACCESS_RULES,
      javaDocAttr != null ? new IClasspathAttribute[] {javaDocAttr, serverDeployFilterAttr}
        : new IClasspathAttribute[] {serverDeployFilterAttr}, false);
  }

  public String asClasspathString() {
    // Without a library path nothing is written, even when other fields are set.
    if (!hasLibraryPath()) {
      return "";
    }
    StringBuffer buf = new StringBuffer(250);
    buf.append(getLibraryPath());
    // Example output: "VAR/x/a.jar(src=VAR/s.zip,deploy-excludes=s1,s2)"; a comma goes between src
    // and javadoc and before deploy-excludes, matching the cuts parseItemString makes.
    boolean hasAttrs = hasSrcPath() || hasJavadocPath() || hasServerDeploymentExcludes(); 
    if (hasAttrs) {
      buf.append("(");
    }
    if (hasSrcPath()) {
      buf.append("src=").append(getSrcPath());
      if (hasJavadocPath()) {
        buf.append(",");
      }
    }
    if (hasJavadocPath()) {
      buf.append("javadoc=").append(getJavadocPath());
    }
    if (hasServerDeploymentExcludes()) {
      String[] serverIds = getServerDeploymentExcludes();
      if (!PlatformUtil.isNullOrEmpty(serverIds)) {
        if (hasSrcPath() || hasJavadocPath()) {
          buf.append(",");
        }
        buf.append(ME_SERVER_DEPLOY_EXCLUDES_ATTR + "=");
        for (int i=0; i<serverIds.length; i++) {
          String serverId = serverIds[i];
          buf.append(serverId);
          if (i < serverIds.length - 1) { 
            buf.append(",");
          }
        }
      }
    }
    if (hasAttrs) {
      buf.append(")");
    }
    return buf.toString();
  }

  /**
   * @return Returns the javadocPath.
   */
  public URL getJavadocPath() {
    return javadocPath;
  }

  /**
   * The input is trimmed; a MalformedURLException is swallowed and clears the javadoc path instead
   * of propagating.
   */
  public void setJavadocPath(String theJavadocURLString) {
    URL url = null;
    if (!Util.isNullOrEmpty(theJavadocURLString)) {
      try {
        url = new URL(theJavadocURLString.trim());
      } catch (MalformedURLException e) {
        url = null;
      }
    }
    setJavadocPath(url);
  }

  /**
   * @param theURL The javadocPath to set.
   */
  public void setJavadocPath(URL theURL) {
    this.javadocPath = theURL;
  }

  public boolean hasJavadocPath() {
    if (getJavadocPath() != null) {
      return true;
    }
    return false;
  }

  /**
   * @return Returns the libraryPath.
   */
  public IPath getLibraryPath() {
    return libraryPath;
  }

  /**
   * Null or empty input clears the path; otherwise the trimmed string becomes a Path.
   */
  public void setLibraryPath(String theLibraryPathString) {
    IPath path = null;
    if (!Util.isNullOrEmpty(theLibraryPathString)) {
      path = new Path(theLibraryPathString.trim());
    }
    setLibraryPath(path);
  }

  /**
   * @param thePath The libraryPath to set.
   */
  public void setLibraryPath(IPath thePath) {
    this.libraryPath = thePath;
  }

  public boolean hasLibraryPath() {
    if (getLibraryPath() != null) {
      return true;
    }
    return false;
  }

  /**
   * @return Returns the srcPath.
   */
  public IPath getSrcPath() {
    return srcPath;
  }

  /**
   * Same rules as setLibraryPath(String): null or empty input clears the field.
   */
  public void setSrcPath(String theSrcPathString) {
    IPath path = null;
    if (!Util.isNullOrEmpty(theSrcPathString)) {
      path = new Path(theSrcPathString.trim());
    }
    setSrcPath(path);
  }

  /**
   * @param thePath The srcPath to set.
   */
  public void setSrcPath(IPath thePath) {
    this.srcPath = thePath;
  }

  public boolean hasSrcPath() {
    if (getSrcPath() != null) {
      return true;
    }
    return false;
  }

  public String getClasspathVar() {
    return classpathVar;
  }

  public boolean hasClasspathVar() {
    return !Util.isNullOrEmpty(getClasspathVar());
  }

  public String[] getServerDeploymentExcludes() {
    return serverDeploymentExcludes;
  }

  /**
   * Comma-joined form that asClasspathEntry stores in the deploy-excludes attribute; "" when there
   * are none.
   */
  public String getServerDeploymentExcludesString() {
    if (!hasServerDeploymentExcludes()) {
      return "";
    }
    String[] serverIds = getServerDeploymentExcludes();
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<serverIds.length; i++) {
      buf.append(serverIds[i]);
      if (i < serverIds.length - 1) {
        buf.append(",");
      }
    }
    return buf.toString();
  }
  
  public void setServerDeploymentExcludes(String[] serverIdArray) {
    this.serverDeploymentExcludes = serverIdArray;
  }
  
  /**
   * Goes through parserServerIds, so null or empty input clears the excludes.
   */
  public void setServerDeploymentExcludes(String serverIdsString) {
    setServerDeploymentExcludes(parserServerIds(serverIdsString));
  }

  public boolean hasServerDeploymentExcludes() {
    return !PlatformUtil.isNullOrEmpty(getServerDeploymentExcludes());
  }

  /**
   * Exact, case-sensitive match against each stored ID, so a stored " b" does not match "b"; a
   * null or empty ID never matches.
   */
  public boolean excludesServerId(String theServerId) {
    if (!hasServerDeploymentExcludes()) {
      return false;
    }
    if (PlatformUtil.isNullOrEmpty(theServerId)) {
      return false;
    }
    String[] excludedServerIds = getServerDeploymentExcludes();
    for (int i=0; i<excludedServerIds.length; i++) {
      String excludedServerId = excludedServerIds[i];
      if (theServerId.equals(excludedServerId)) {
        return true;
      }
    }
    return false;
    
  }

  /**
   * Runs the parsers on sample strings; only the last single-item result is printed, and the
   * multi-item result is discarded.
   */
  public static void main(String[] args) {
    String string1 = "c:/foo/bar/goo.jar";
    String string2 = "c:/foo/bar/goo.jar(src=d:/bar x3y.jar javadoc=e:\\xyz\\foo.zip";
    String string3 = "c:/foo/bar /(goo)(src).jar(javadoc=e:\\xyz\\foo.zip";
    String string4 = "c:/foo/bar /(goo)(src).jar";
    MECPContainerItem item = MECPContainerItem.parseItemString(string1);
    item = MECPContainerItem.parseItemString(string2);
    item = MECPContainerItem.parseItemString(string3);
    item = MECPContainerItem.parseItemString(string4);
    String string5 = string1 + ";" + string2 + ";" + string3 + ";" + string4;
    MECPContainerItem.parseMultiItemString(string5);
    System.out.println(item);
  }

}
