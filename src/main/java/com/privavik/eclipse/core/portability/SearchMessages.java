/*
 * Holds two localized texts for failing to open a search result view, filled from the bundle named
 * by BUNDLE_NAME when the class is first used.
 */
package com.privavik.eclipse.core.portability;

import org.eclipse.osgi.util.NLS;

public final class SearchMessages extends NLS {
  private static final String BUNDLE_NAME= "com.privavik.eclipse.core.portability.SearchMessages";//$NON-NLS-1$

  private SearchMessages() {
    // Do not instantiate SearchMessages.
  }

  public static String Search_Error_openResultView_title;
  public static String Search_Error_openResultView_message;
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, SearchMessages.class);
  }
}
