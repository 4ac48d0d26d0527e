// Stand-in for the host platform's Partition: a snapshot of a data partition. On this single node
// every partition is hosted here: ACTIVE with this node as its active node and no replicas, until
// it is disabled.
package com.kabira.platform.highavailability;

import com.kabira.platform.ResourceUnavailableException;

public final class Partition {
	public enum State { INITIAL, ACTIVE, MIGRATING, REPLICATING, UNAVAILABLE }

	/** How a partition is enabled, disabled and audited. */
	public static class Properties {
		public enum ForeignAudit { VERIFY_NODE_LIST, IGNORE_NODE_LIST }

		public enum RemoteEnableAction { ENABLE_PARTITION, NO_ACTION }

		public enum DisableAction { LEAVE_CLUSTER, LEAVE_CLUSTER_FORCE }

		public enum ReplicaAudit { WAIT_ACTIVE, DISCARD_REPLICA, IGNORE_REPLICA }

		private long numberOfThreads = 1;
		private long objectsLockedPerTransaction = 1000;
		private boolean forceReplication;
		private String restoreFromNode;
		private ForeignAudit foreignAudit = ForeignAudit.VERIFY_NODE_LIST;
		private RemoteEnableAction remoteEnableAction = RemoteEnableAction.ENABLE_PARTITION;
		private ReplicaAudit replicaAudit = ReplicaAudit.WAIT_ACTIVE;

		public Properties() {
		}

		public long getNumberOfThreads() {
			return numberOfThreads;
		}

		public void setNumberOfThreads(long numberOfThreads) {
			this.numberOfThreads = numberOfThreads;
		}

		public long getObjectsLockedPerTransaction() {
			return objectsLockedPerTransaction;
		}

		public void setObjectsLockedPerTransaction(long objects) {
			this.objectsLockedPerTransaction = objects;
		}

		public boolean getForceReplication() {
			return forceReplication;
		}

		public void forceReplication(boolean forceReplication) {
			this.forceReplication = forceReplication;
		}

		/** Node to load the partition's data from when it is restored; null for none. */
		public String getRestoreFromNode() {
			return restoreFromNode;
		}

		public void restoreFromNode(String nodeName) {
			this.restoreFromNode = nodeName;
		}

		public ForeignAudit getForeignAudit() {
			return foreignAudit;
		}

		public void setForeignAudit(ForeignAudit foreignAudit) {
			this.foreignAudit = foreignAudit;
		}

		public RemoteEnableAction getRemoteEnableAction() {
			return remoteEnableAction;
		}

		public void setRemoteEnableAction(RemoteEnableAction action) {
			this.remoteEnableAction = action;
		}

		public ReplicaAudit getReplicaAudit() {
			return replicaAudit;
		}

		public void setReplicaAudit(ReplicaAudit replicaAudit) {
			this.replicaAudit = replicaAudit;
		}
	}

	private final String name;
	private final State state;
	private final String activeNode;

	Partition(String name, State state, String activeNode) {
		this.name = name;
		this.state = state;
		this.activeNode = activeNode;
	}

	public String getName() {
		return name;
	}

	public State getCurrentState() {
		return state;
	}

	public String getActiveNode() {
		return activeNode;
	}

	/** Nodes holding a replica; a single node has none. */
	public String[] getReplicaNodes() {
		return new String[0];
	}

	/** Adds a notifier told of this partition's state changes. */
	public void setNotifier(PartitionNotifier notifier) {
		PartitionManager.addNotifier(name, notifier);
	}

	/**
	 * Brings the partition up on this node: it becomes ACTIVE. With no other node to join, purge
	 * or restore from, every action only activates it.
	 */
	public void enable(PartitionManager.EnableAction action) throws ResourceUnavailableException {
		PartitionManager.changeState(name, State.ACTIVE);
	}

	/** Takes the partition off this node: it becomes UNAVAILABLE. */
	public void disable(Properties.DisableAction action) throws ResourceUnavailableException {
		PartitionManager.changeState(name, State.UNAVAILABLE);
	}

	@Override
	public String toString() {
		return "Partition " + name + " " + state + " on " + activeNode;
	}
}
