package com.esri.arcgis.datastore.plugins;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentHost;

/**
 * Asks the node agent that hosts the data store's plug-ins to act on them.
 */
public class NodeAgentUtil {

	/** Restarts the node agent plug-in of that name, so that it reads its settings again. */
	public static void restartNodeAgentPlugin(String pluginName) throws DataStoreException {
		try {
			NodeAgentHost.restartPlugin(pluginName);
		} catch (Exception e) {
			// Any failure of the restart, checked or not, reaches callers wrapped as a
			// DataStoreException.
			throw new DataStoreException(e);
		}
	}
}
