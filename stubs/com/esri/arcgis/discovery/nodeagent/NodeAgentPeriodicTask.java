// Stand-in for the node agent's periodic task: work that the node agent runs on a period.
package com.esri.arcgis.discovery.nodeagent;

public abstract class NodeAgentPeriodicTask implements Runnable {

	/** Minutes between the end of one run and the start of the next. */
	public abstract long getPeriodicInterval();
}
