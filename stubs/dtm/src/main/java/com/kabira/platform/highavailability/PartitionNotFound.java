// Stand-in for the host platform's PartitionNotFound: no partition of the given name.
package com.kabira.platform.highavailability;

public class PartitionNotFound extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PartitionNotFound(String message) {
		super(message);
	}
}
