// Stand-in for the host platform's ReplicaNode: how data is copied to a replica node.
package com.kabira.platform.highavailability;

public final class ReplicaNode {
	public enum ReplicationType { SYNCHRONOUS, ASYNCHRONOUS }

	private ReplicaNode() {
	}
}
