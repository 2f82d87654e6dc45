package com.privavik.eclipse.core.util;

import org.eclipse.core.resources.IProject;

/**
 * Implemented by the Maven plug-in, which ClasspathUtil loads by reflection.
 */
public interface MavenHelper {

	boolean isMavenProject(IProject project);

	boolean addDependency(IProject project, String groupId, String artifactId, String version);
}
