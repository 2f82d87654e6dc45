/*
 * A JDT classpath container that holds the library entries JDT resolves, together with the
 * MECPContainerItem objects and the classpath variable name they may have been built from. Its
 * kind starts as K_APPLICATION and can only be changed to a positive value. updateClasspathEntries
 * swaps in new entries and leaves the items and variable name as they were. Equality compares
 * kind, path and entry paths, while hashCode uses the path alone.
 */
package com.privavik.eclipse.core.librarymgmt;

import com.privavik.eclipse.core.util.Util;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

public class MEClasspathContainer implements IClasspathContainer {

  private MECPContainerItem[] meCPContainerItems;

  private IClasspathEntry[] entries;

  private IPath path;

  private String description;

  private int containerType;

  private String cpVarName;
  
  public MEClasspathContainer(IPath thePath, String theDescription, IClasspathEntry[] theEntries) {
    // Items and variable name are left null, so hasMECPEntries reports whether the other
    // constructor supplied items.
    this(thePath, theDescription, theEntries, null, null);
  }

  public MEClasspathContainer(IPath thePath, String theDescription,
      IClasspathEntry[] theEntries, MECPContainerItem[] theMECPContainerItems, String theCPVarName) {
    path = thePath;
    description = theDescription;
    entries = theEntries;
    meCPContainerItems = theMECPContainerItems;
    cpVarName = theCPVarName;
    containerType = IClasspathContainer.K_APPLICATION;
  }
  
  public IClasspathEntry asIClasspathEntry() {
    return JavaCore.newContainerEntry(getPath());
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jdt.core.IClasspathContainer#getClasspathEntries()
   */
  public IClasspathEntry[] getClasspathEntries() {
    return entries;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jdt.core.IClasspathContainer#getDescription()
   */
  public String getDescription() {
    // Falls back to the path's string form when no description was given; with neither set this
    // throws, since the path is dereferenced.
    return !Util.isNullOrEmpty(description) ? description : getPath().toString();
  }

  public int getContainerType() {
    return containerType;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jdt.core.IClasspathContainer#getKind()
   */
  public int getKind() {
    return getContainerType();
  }

  public void setContainerType(int type) {
    // Zero and negative values are ignored and the previous kind is kept.
    if (type > 0) {
      this.containerType = type;
    }
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jdt.core.IClasspathContainer#getPath()
   */
  public IPath getPath() {
    return path;
  }

  public void updateClasspathEntries(IClasspathEntry[] theNewEntries) {
    // Only the resolved entries change; the items array and variable name keep their old values.
    this.entries = theNewEntries;
  }

  public MECPContainerItem[] getMECPContainerItems() {
    return meCPContainerItems;
  }

  public boolean hasMECPEntries() {
    return !Util.isNullOrEmpty(getMECPContainerItems());
  }

  public String getCPVarName() {
    return cpVarName;
  }
  
  @Override
  public boolean equals(Object theObject) {
    // Other IClasspathContainer implementations are never equal, even with the same path and
    // entries.
    if (!(theObject instanceof MEClasspathContainer)) {
      return false;
    }
    IClasspathContainer otherContainer = (IClasspathContainer)theObject;
    // Compare container types
    if (getKind() != otherContainer.getKind()) {
      return false;
    }
 
    // Compare the container paths
    if (getPath() == null ? otherContainer.getPath() != null
        : !getPath().equals(otherContainer.getPath())) {
      return false;
    }
 
    // Compare the classpath entries
    IClasspathEntry[] myEntries = getClasspathEntries();
    IClasspathEntry[] hisEntries = otherContainer.getClasspathEntries();
    if (myEntries.length != hisEntries.length) {
      return false;
    }
 
    // Every entry must have an entry with the same path in the other container
    boolean found = false;
    // Entries are matched by path alone, in any order; other entry attributes such as source paths
    // are not compared.
    for (int i = 0; i < myEntries.length; i++) {
      IClasspathEntry myEntry = myEntries[i];
      found = false;
      for (int j = 0; j < hisEntries.length && found == false; j++) {
        if (myEntry.getPath().equals(hisEntries[j].getPath())) {
            found = true;
        }
      }
      if (found == false) {
        return false;
      }
    }
    return true;
  }

  /**
   * From the path, which equal containers share.
   */
  @Override
  public int hashCode() {
    return getPath() == null ? 0 : getPath().hashCode();
  }

}
