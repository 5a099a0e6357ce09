// Stand-in for the node agent's plug-in interface: the steps the node agent takes with a plug-in.
package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

public interface NodeAgentPlugin {

	String getName();

	void install() throws NodeAgentException;

	void uninstall() throws NodeAgentException;

	/** Called once with the plug-in's settings before it starts. */
	void load(Map<String, String> config, NodeAgentContext context) throws NodeAgentException;

	void start() throws NodeAgentException;

	void stop() throws NodeAgentException;

	/** True if the node agent should call run() on the plug-in's period. */
	boolean isPeriodicTask();
}
