/*
 * Holds the outcome of a cluster health check as a mutable bean: whether the cluster could be
 * reached, the registered machines, the active nodes, an error text from node init reset, and
 * flags for a forced bootstrap or detach. Callers create it with defaults, fill it through the
 * setters and read it back through the getters.
 */
package com.esri.arcgis.datastore.model.elasticsearch.Metadata;

import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchDataItem;

import java.util.List;

// {"canConnectToCluster":true , 
// "registeredNodes": [{"machineName":..., "machineIp":...}, ...] , 
// "activeNodes": [{"nodeName":..., "nodeIp":...}, ...] , 
// "nodeInitReset":"error message"
// }

public class ClusterHealthCheckResult {

	/**
	 * Registered entries reuse the machine type nested in ElasticsearchDataItem, while activeNodes
	 * uses NodeInfo, matching the two node shapes in the sample above.
	 */
	private List<ElasticsearchDataItem.ElasticsearchItemInfo.ElasticsearchMachine> registeredNodes;
	private List<NodeInfo> activeNodes;
	private boolean canConnectToCluster;
	/**
	 * Null when no message was set.
	 */
	private String nodeInitReset;
	
	/**
	 * Both forced flags are extra to the sample JSON shape above and start false.
	 */
	private boolean forcedBootstrap;
	private boolean forcedDetachFromCluster;

	/**
	 * Reachability defaults to true until a check sets it false, and both lists stay null rather
	 * than empty, so readers must handle null.
	 */
	public ClusterHealthCheckResult() {
		registeredNodes = null;
		activeNodes = null;
		canConnectToCluster = true;
		nodeInitReset = null;

		forcedBootstrap = false;
		forcedDetachFromCluster = false;
	}

	public void setCanConnectToCluster(boolean canConnectToCluster) {
		this.canConnectToCluster = canConnectToCluster;
	}
	
	public boolean getCanConnectToCluster() {
		return this.canConnectToCluster;
	}
	
	/**
	 * The list reference is stored as given, so later changes by the caller show through
	 * getRegisteredNodes.
	 */
	public void setRegisteredNodes(List<ElasticsearchDataItem.ElasticsearchItemInfo.ElasticsearchMachine> regNodes) {
		this.registeredNodes = regNodes;
	}

	public List<ElasticsearchDataItem.ElasticsearchItemInfo.ElasticsearchMachine> getRegisteredNodes() {
		return this.registeredNodes;
	}

	public void setActiveNodes(List<NodeInfo> activeNodes) {
		this.activeNodes = activeNodes;
	}

	public List<NodeInfo> getActiveNodes() {
		return this.activeNodes;
	}

	public void setNodeInitReset(String nodeInitReset) {
		this.nodeInitReset = nodeInitReset;
	}

	public String getNodeInitReset() {
		return this.nodeInitReset;
	}

	public void setForcedBootstrap(boolean forced) 	{
		this.forcedBootstrap = forced;
	}
	
	public boolean getForcedBootstrap() 	{
		return this.forcedBootstrap;
	}
	
	public void setForcedDetachFromCluster(boolean forced) 	{
		this.forcedDetachFromCluster = forced;
	}

	public boolean getForcedDetachFromCluster() 	{
		return this.forcedDetachFromCluster;
	}
}
