package com.privavik.eclipse.core.common.tests.programs;

import java.io.File;

/**
 * A program the launching tests run: prints its arguments, ECHO_VAR, meprofiler.settings and its
 * working directory; "wait N" makes it sleep N milliseconds.
 */
public class Echo {

	public static void main(String[] args) throws Exception {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			joined.append(i > 0 ? "|" : "").append(args[i]);
		}
		System.out.println("args=" + joined);
		System.out.println("env=" + System.getenv("ECHO_VAR"));
		System.out.println("settings=" + System.getProperty("meprofiler.settings"));
		System.out.println("dir=" + new File(".").getCanonicalPath());
		System.out.flush();
		if (args.length > 1 && args[0].equals("wait")) {
			Thread.sleep(Long.parseLong(args[1]));
		}
	}
}
