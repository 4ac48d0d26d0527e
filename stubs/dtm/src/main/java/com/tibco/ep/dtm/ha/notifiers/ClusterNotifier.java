// Stand-in for the host platform's cluster notifier: enabled once the cluster has the given number
// of active nodes, disabled when it drops below. On a single node it is enabled, after the
// transaction creating it commits, when that number is at most one.
package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.SharedMemory;
import com.kabira.platform.annotation.Managed;

@Managed
public abstract class ClusterNotifier {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	private final long processingNodeCount;

	protected ClusterNotifier(long clusterStartActiveNodes) {
		processingNodeCount = clusterStartActiveNodes;
		SharedMemory.register(this);
		SharedMemory.notifyAfterCommit(() -> {
			if (!ManagedObject.isEmpty(this) && getActiveNodes().length >= processingNodeCount) {
				enable();
			}
		});
	}

	protected abstract void enable();

	protected abstract void disable();

	public String[] getActiveNodes() {
		return ClusterNodeNotifier.activeNodes();
	}

	public long getProcessingNodeCount() {
		return processingNodeCount;
	}
}
