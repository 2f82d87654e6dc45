package com.privavik.eclipse.appserver;

/**
 * An application server known to the workbench; other plug-ins implement it.
 */
public interface IAppServerInfo {

	String getId();

	String getName();
}
