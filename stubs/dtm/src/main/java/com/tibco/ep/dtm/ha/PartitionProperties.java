// Stand-in for the host platform's partition properties of a data distribution policy: how its
// partitions are enabled, disabled, audited and re-balanced.
package com.tibco.ep.dtm.ha;

import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;

public class PartitionProperties {
	private PartitionManager.EnableAction enableAction = PartitionManager.EnableAction.JOIN_CLUSTER;
	private Partition.Properties.DisableAction disableAction = Partition.Properties.DisableAction.LEAVE_CLUSTER;
	private Partition.Properties.RemoteEnableAction remoteEnableAction = Partition.Properties.RemoteEnableAction.ENABLE_PARTITION;
	private Partition.Properties.ForeignAudit foreignAudit = Partition.Properties.ForeignAudit.VERIFY_NODE_LIST;
	private Partition.Properties.ReplicaAudit replicaAudit = Partition.Properties.ReplicaAudit.WAIT_ACTIVE;
	private boolean forceReplication;
	private long numberOfThreads = 1;
	private long objectsLockedPerTransaction = 1000;

	public PartitionProperties() {
	}

	public PartitionManager.EnableAction getEnableAction() {
		return enableAction;
	}

	public void setEnableAction(PartitionManager.EnableAction enableAction) {
		this.enableAction = enableAction;
	}

	public Partition.Properties.DisableAction getDisableAction() {
		return disableAction;
	}

	public Partition.Properties.RemoteEnableAction getRemoteEnableAction() {
		return remoteEnableAction;
	}

	public void setRemoteEnableAction(Partition.Properties.RemoteEnableAction remoteEnableAction) {
		this.remoteEnableAction = remoteEnableAction;
	}

	public Partition.Properties.ForeignAudit getForeignAudit() {
		return foreignAudit;
	}

	public void setForeignAudit(Partition.Properties.ForeignAudit foreignAudit) {
		this.foreignAudit = foreignAudit;
	}

	public Partition.Properties.ReplicaAudit getReplicaAudit() {
		return replicaAudit;
	}

	public boolean getForceReplication() {
		return forceReplication;
	}

	public long getNumberOfThreads() {
		return numberOfThreads;
	}

	public long getObjectsLockedPerTransaction() {
		return objectsLockedPerTransaction;
	}

	@Override
	public String toString() {
		return "[enableAction=" + enableAction + ", disableAction=" + disableAction + ", remoteEnableAction="
				+ remoteEnableAction + ", foreignAudit=" + foreignAudit + ", replicaAudit=" + replicaAudit
				+ ", forceReplication=" + forceReplication + ", numberOfThreads=" + numberOfThreads
				+ ", objectsLockedPerTransaction=" + objectsLockedPerTransaction + "]";
	}
}
