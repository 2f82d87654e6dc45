/*
 * The base class of the Privavik UI plug-ins. Log writes a Status tagged with the bundle's
 * symbolic name. Images are registered by path through addImagesToRegistry and read back by the
 * same path through getImage.
 */
package com.privavik.eclipse.core;

import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Base of the Privavik plug-ins: logging into the plug-in's log and images from its registry.
 */
public abstract class PrivavikPlugin extends AbstractUIPlugin {

	/**
	 * Set by each constructor call, so getDefault returns the instance constructed last.
	 */
	private static PrivavikPlugin plugin;

	public PrivavikPlugin(IPluginDescriptor theDescriptor) {
		super(theDescriptor);
		plugin = this;
	}

	public static PrivavikPlugin getDefault() {
		return plugin;
	}

	public void log(String message) {
		log(message, IStatus.INFO);
	}

	public void log(String message, int severity) {
		// String.valueOf turns a null message into the text "null" instead of passing null to
		// Status.
		getLog().log(new Status(severity, getBundle().getSymbolicName(), IStatus.OK, String.valueOf(message), null));
	}

	public void log(String message, Throwable ex) {
		getLog().log(new Status(IStatus.ERROR, getBundle().getSymbolicName(), IStatus.OK, String.valueOf(message), ex));
	}

	public void log(Throwable ex) {
		// When the throwable has no message, the entry reads "null".
		log(ex.getMessage(), ex);
	}

	public Image getImage(String path) {
		// Returns null for any path not registered through addImagesToRegistry.
		return getImageRegistry().get(path);
	}

	/**
	 * Registers each bundle-relative image under its path.
	 */
	protected void addImagesToRegistry(ImageRegistry reg, String[] paths) {
		for (int i = 0; i < paths.length; i++) {
			// The path serves as both the registry key and the location of the image inside this
			// plug-in's bundle.
			reg.put(paths[i], imageDescriptorFromPlugin(getBundle().getSymbolicName(), paths[i]));
		}
	}
}
