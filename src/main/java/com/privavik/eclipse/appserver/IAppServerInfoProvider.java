package com.privavik.eclipse.appserver;

/**
 * Contributed through the appServerInfoProvider extension point: the application servers a
 * library jar can be excluded from.
 */
public interface IAppServerInfoProvider {

	IAppServerInfo findAppServerInfoById(String theId);

	IAppServerInfo[] getAppServerInfos();
}
