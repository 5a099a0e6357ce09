package com.esri.arcgis.datastore.util;

import java.util.Locale;

/**
 * Text helpers of the data store.
 */
public class StringUtil {

	/** The letter case that <code>normalize</code> brings text to. */
	public enum NormalizationType {
		UPPER, LOWER
	}

	public static final NormalizationType UPPER = NormalizationType.UPPER;

	/**
	 * The text without surrounding blanks, in the given case whatever the
	 * default locale, so that names such as host names compare as equal.
	 */
	public static String normalize(String text, NormalizationType type) {
		// A null type or a null text throws NullPointerException.
		switch (type) {
		case UPPER:
			// Locale.ROOT keeps the result the same on every machine. A default locale can map
			// letters such as i differently.
			return text.trim().toUpperCase(Locale.ROOT);
		default:
			return text.trim().toLowerCase(Locale.ROOT);
		}
	}
}
