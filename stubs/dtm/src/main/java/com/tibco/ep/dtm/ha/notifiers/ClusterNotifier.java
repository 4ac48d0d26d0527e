// Stand-in for the host platform's cluster notifier: enabled while this node is active in the
// cluster, also with fewer active nodes than the given number (the notifier compares the two), and
// disabled when it is not. A single node is active: the notifier is enabled after the transaction
// creating it commits.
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
			if (!ManagedObject.isEmpty(this)) {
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
