// Stand-in for the maker's log settings of a store, which the config stores hand on.
package com.esri.arcgis.discovery.logging;

public class LogConfig {
}
