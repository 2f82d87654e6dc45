/*
 * Provides a fixed pair of application-server descriptions, "srvA" and "srvB", and counts how many
 * providers have been built. Each instance fills its own array through server().
 * findAppServerInfoById scans that array by ID, and getAppServerInfos returns the array itself.
 */
package com.privavik.eclipse.core.common.tests;

import com.privavik.eclipse.appserver.IAppServerInfo;
import com.privavik.eclipse.appserver.IAppServerInfoProvider;

/**
 * The application server provider a server plug-in contributes: two servers.
 */
public class TestServers implements IAppServerInfoProvider {

	/**
	 * Static and bumped by every constructor, so a test can read how many providers were
	 * instantiated.
	 */
	static int created;

	private final IAppServerInfo[] servers = { server("srvA", "Server A"), server("srvB", "Server B") };

	public TestServers() {
		created++;
	}

	private static IAppServerInfo server(final String id, final String name) {
		return new IAppServerInfo() {
			public String getId() {
				return id;
			}
			public String getName() {
				return name;
			}
		};
	}

	/**
	 * Exact ID match in array order; an unknown ID returns null, and so does a null theId, since
	 * equals(null) is false.
	 */
	public IAppServerInfo findAppServerInfoById(String theId) {
		for (IAppServerInfo server : servers) {
			if (server.getId().equals(theId)) {
				return server;
			}
		}
		return null;
	}

	public IAppServerInfo[] getAppServerInfos() {
		return servers;
	}
}
