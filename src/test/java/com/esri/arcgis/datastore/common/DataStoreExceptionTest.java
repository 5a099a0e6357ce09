/*
 * Checks that a log code's message gets its parameter appended after a space, and that without
 * parameters the bare message is kept.
 */
package com.esri.arcgis.datastore.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataStoreExceptionTest {

	@Test
	void logCodeMessageIsFilledWithItsParameters() {
		DataStoreException e = new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, "frequency");
		assertEquals("Invalid parameter. frequency", e.getMessage());
		assertEquals("Invalid parameter.", new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM).getMessage());
	}
}
