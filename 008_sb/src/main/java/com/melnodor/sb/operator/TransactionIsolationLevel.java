package com.melnodor.sb.operator;

/**
 * Defines the available transaction isolation levels supported by the
 * transactional object layer.  These are translated into unique
 * H2 {@link BaseConnectionEnhancer} instances for use by transaction-mode tables.
 *
 */

public enum TransactionIsolationLevel {
    /**
     * Read-committed-snapshot transaction isolation. The read-committed-snapshot
     * transaction isolation level provides the best performance characteristics 
     * while avoiding any phantom reads.  It is the default isoaltion level in
     * the transactional object layer.
     */
    READ_COMMITTED_SNAPSHOT,

	/**
	 * Serializable transaction isolation.  This is the highest
	 * isolation level available.
	 */
    SERIALIZABLE;
}
