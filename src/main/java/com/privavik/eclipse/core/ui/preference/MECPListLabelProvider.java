/*
 * Supplies label text for classpath list entries, turning the server deployment excludes attribute
 * into a list of server names looked up through the app server info provider and leaving every
 * other attribute to the JDT superclass.
 */
package com.privavik.eclipse.core.ui.preference;

import com.privavik.eclipse.appserver.AppServerInfoProviderFactory;
import com.privavik.eclipse.appserver.IAppServerInfo;
import com.privavik.eclipse.appserver.IAppServerInfoProvider;
import com.privavik.eclipse.core.librarymgmt.MECPContainerItem;
import com.privavik.eclipse.core.util.PlatformUtil;

import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListElementAttribute;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListLabelProvider;

public class MECPListLabelProvider extends CPListLabelProvider {

    /**
     * Appended after the header when the attribute holds no server ids.
     */
    public static final String NOVALUE_TEXT = "(None)";

    /**
     * For "deploy-excludes", builds "Server deployment excludes:" followed by server names. Ids a
     * and b give " NameA, NameB", an id of no known server is shown as it is, and no parsed ids
     * give " (None)". Other keys use the superclass text.
     */
    @Override
    public String getCPListElementAttributeText(CPListElementAttribute attrib) {
        String text = null;
        String key = attrib.getKey();
        if (key.equals(MECPContainerItem.ME_SERVER_DEPLOY_EXCLUDES_ATTR)) {
            String serverIdsString = (String) attrib.getValue();
            text = "Server deployment excludes:";
            String[] serverIds = MECPContainerItem
                .parserServerIds(serverIdsString);
            if (PlatformUtil.isNullOrEmpty(serverIds)) {
                text += " " + NOVALUE_TEXT;
                return text;
            }
            // Without a provider the header is returned alone, with neither names nor the (None)
            // marker.
            IAppServerInfoProvider appServerInfoProvider = AppServerInfoProviderFactory
                .getAppServerInfoProvider();
            if (appServerInfoProvider == null) {
                return text;
            }
            for (int i = 0; i < serverIds.length; i++) {
                String serverId = serverIds[i];
                IAppServerInfo serverInfo = appServerInfoProvider
                    .findAppServerInfoById(serverId);
                // Blank ids are skipped. Every other id adds its server's name, or the raw id when
                // no server matches, with a comma after each one that is not in the last array
                // slot.
                if (!PlatformUtil.isNullOrEmpty(serverId)) {
                    text += " " + (serverInfo != null ? serverInfo.getName() : serverId);
                    if (i < serverIds.length - 1)
                        text += ",";
                }
            }
        } else {
            // Attributes other than the deployment excludes get the JDT superclass text unchanged.
            text = super.getCPListElementAttributeText(attrib);
        }

        return text;
    }

}
