// Stand-in for the node agent's context, handed to a plug-in when it loads. The plug-ins of this
// build take nothing from it.
package com.esri.arcgis.discovery.nodeagent;

public class NodeAgentContext {
}
