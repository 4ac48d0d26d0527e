package com.melnodor.sb.operator;

/**
 * Indicates a desired storage method for the H2 storage engine or one of the advanced Object Layer storage methods (HEAP and TRANSACTIONAL_MEMORY).
 * These DO NOT map to H2's storage method names.  Mapping to H2 method names occurs internally to the H2 adapter
 * 
 */

public enum StorageMethod {
	/**
	 * Default storage method backed by the embedded H2 database. Your table data will survive restarts of the application and host
	 * environment.
	 * 
	 * @see ExternalStoreTableManager#setStorageMethod(String)
	 */
	HEAP,

	/**
	 * Advanced storage method for use only in Enterprise StreamBase applications and certain very high-end Community applications.
	 * Accessing table data with this storage method automatically uses transactions. Your table data will survive restarts of the
	 * application and host environment.
	 * 
	 * @see ExternalStoreTableManager#setStorageMethod(String)
	 */
	TRANSACTIONAL_MEMORY
}
