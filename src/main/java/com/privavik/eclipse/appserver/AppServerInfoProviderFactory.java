package com.privavik.eclipse.appserver;

import com.privavik.eclipse.core.CommonCore;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPluginRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Resolves one IAppServerInfoProvider from the appServerInfoProvider extension point the first
 * time it is requested and caches it in static state.
 */
public final class AppServerInfoProviderFactory {

    private static final String PLUGIN_ID = "com.privavik.eclipse.core.common";
    private static final String EXTENSION_POINT_ID = "appServerInfoProvider";
    private static final String APPSERVERINFOPROVIDER_EXTENSION_TAG = "appServerInfoProvider";
    private static final String EXTENSION_TAG_CLASS_ATTRIB = "class";
    private static IPluginRegistry pluginRegistry = Platform.getPluginRegistry();
    private static IExtensionPoint resolverPoint = pluginRegistry.getExtensionPoint(PLUGIN_ID,
            EXTENSION_POINT_ID);
    private static boolean loadAttempted = false;
    private static IAppServerInfoProvider appServerInfoProvider = null;

    public static IAppServerInfoProvider getAppServerInfoProvider() {
        if (!loadAttempted)
            loadProvider();
        return appServerInfoProvider;
    }

    private static void setProvider(IConfigurationElement configElement) {
        try {
            // Set before instantiation, so a failed createExecutableExtension is not retried and
            // the previous provider, or null, stays in place.
            loadAttempted = true;
            appServerInfoProvider = (IAppServerInfoProvider) configElement
                    .createExecutableExtension(EXTENSION_TAG_CLASS_ATTRIB);
        } catch (CoreException e) {
            CommonCore.getDefault().log("Error loading extentions to appServerInfoProvider", e);// $NON-NLS-1$
        }
    }

    /**
     * Every matching element goes through setProvider, so with several contributions the last one
     * wins. The flag is set only when a matching tag exists, so with no contribution the
     * extensions are scanned again on each call.
     */
    private static void loadProvider() {
        if (loadAttempted)
            return;

        IExtension[] extensions = resolverPoint.getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            IExtension currentExtension = extensions[i];
            IConfigurationElement[] tags = currentExtension.getConfigurationElements();
            for (int j = 0; j < tags.length; j++) {
                IConfigurationElement currentTag = tags[j];
                if (currentTag.getName().equals(APPSERVERINFOPROVIDER_EXTENSION_TAG)) {
                    setProvider(currentTag);
                }
            }
        }
    }

    private AppServerInfoProviderFactory() {

    }
}
