package com.privavik.eclipse.core.property;

import java.util.ArrayList;

import org.eclipse.jdt.core.IJavaElement;

/**
 * A node of the project's structure tree: a Java element and the nodes below it.
 */
public class MetricSummary {

	private final IJavaElement javaElement;

	private final ArrayList children = new ArrayList();

	public MetricSummary(IJavaElement theJavaElement) {
		this.javaElement = theJavaElement;
	}

	/**
	 * 1 project, 2 source folder, 3 package, 4 compilation unit.
	 */
	public int getType() {
		return javaElement.getElementType() - 1;
	}

	public IJavaElement getJavaElement() {
		return javaElement;
	}

	public void addChild(MetricSummary theChild) {
		children.add(theChild);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public ArrayList getChildren() {
		return children;
	}
}
