package com.esri.arcgis.datastore.common;

/**
 * Status of a machine of a data store.
 */
public enum DataStoreMachineStatus {
	/**
	 * The config store keeps a status by its name(), so renaming a constant changes the stored
	 * text. A new constant counts as none of the states below until it is added to their tests.
	 */
	Unknown, Unconfigured, Configuring, Reconfiguring, Configured, Starting, Started, StartFailed, Stopped;

	/** Configuration has completed: the machine is configured, running, stopped or failed to start. */
	public boolean isConfigured() {
		return this == Configured || this == Starting || this == Started || this == StartFailed || this == Stopped;
	}

	public boolean isConfiguring() {
		return this == Configuring;
	}

	public boolean isReconfiguring() {
		return this == Reconfiguring;
	}

	/** The machine is on its way between two settled states. */
	public boolean isTransitional() {
		// Starting is the only transitional state; there is no stopping state.
		return this == Starting;
	}

	/** The machine is running and serving its store. */
	public boolean isActive() {
		return this == Started;
	}
}
