// Stand-in for the maker's logger: writes to the JDK's logging. A message may be any object,
// such as a log code, and is logged as its text.
package com.esri.arcgis.discovery.logging;

public class Logger {

	private final java.util.logging.Logger jdkLogger;

	private Logger(String name) {
		this.jdkLogger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public void log(Level level, Object message, Throwable thrown) {
		jdkLogger.log(level.jdkLevel, String.valueOf(message), thrown);
	}

	/** Logs the message followed by its parameters, if any. */
	public void log(Level level, Object message, Object... params) {
		StringBuilder text = new StringBuilder(String.valueOf(message));
		for (Object param : params)
			text.append(' ').append(param);
		jdkLogger.log(level.jdkLevel, text.toString());
	}

	public void debug(Object message) {
		if (message instanceof Throwable)
			jdkLogger.log(java.util.logging.Level.FINE, "", (Throwable) message);
		else
			jdkLogger.fine(String.valueOf(message));
	}
}
