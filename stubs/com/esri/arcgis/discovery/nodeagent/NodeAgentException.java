// Stand-in for the node agent's exception: a plug-in's failure in one of its steps.
package com.esri.arcgis.discovery.nodeagent;

public class NodeAgentException extends Exception {

	private static final long serialVersionUID = 1L;

	public NodeAgentException(String message) {
		super(message);
	}
}
