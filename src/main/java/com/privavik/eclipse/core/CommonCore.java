package com.privavik.eclipse.core;

import com.privavik.eclipse.core.ui.preference.MECPListContentProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.jface.resource.ImageRegistry;

public class CommonCore extends PrivavikPlugin {

	public static final String PLUGIN_ID = "com.privavik.eclipse.core.common";  //$NON-NLS-1$
	
	public static final String LOC_IMAGE = "icons/loc.gif";  //$NON-NLS-1$

	/**
	 * Set by the constructor. getDefault returns null until the plugin has been constructed.
	 */
	private static CommonCore plugin;
	
	public CommonCore(IPluginDescriptor theDescriptor) {
	    super(theDescriptor);
	    plugin = this;
	}

	/**
	 * Starts up the plugin and verifies MECP Jar signatures.
	 */
    @Override
    public void startup() throws CoreException {
        // The superclass startup runs before the MECP jar signatures are checked.
        super.startup();
        new MECPListContentProvider().verifyJarSignatures();
    }

    public static CommonCore getDefault() {
	    return plugin;
	}

    public void earlyStartup() {
        try {
            // A CoreException is printed rather than passed on, so an early-startup failure does
            // not stop the workbench.
            startup();
        } catch (CoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
	 * Initializes the image registry. Registers commonly used images for use in the UI.
	 *
	 * @param reg an image registry to add to
	 */
	protected void initializeImageRegistry(ImageRegistry reg) {
		addImagesToRegistry(reg, new String[] {
			LOC_IMAGE
		});
	}

}
