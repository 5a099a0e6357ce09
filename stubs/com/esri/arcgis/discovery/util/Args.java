// Stand-in for the maker's argument checks: a null argument is refused with IllegalArgumentException.
package com.esri.arcgis.discovery.util;

public class Args {

	public static void checkForNull(Object... args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null)
				throw new IllegalArgumentException("Argument " + (i + 1) + " is null.");
		}
	}
}
