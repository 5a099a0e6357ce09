// Stand-in for the maker's stream helpers: reads a stream to its end with the JDK and closes it.
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

	public static byte[] readBytesFromStream(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}
}
