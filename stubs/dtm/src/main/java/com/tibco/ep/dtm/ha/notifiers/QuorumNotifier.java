// Stand-in for the host platform's quorum notifier of an availability zone: activated when the zone
// has quorum, asked before and told after a deactivation. A single node holds every vote, so the
// zone has quorum and the notifier is activated after the transaction creating it commits.
package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.SharedMemory;
import com.kabira.platform.annotation.Managed;

@Managed
public abstract class QuorumNotifier {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	private final String availabilityZone;

	protected QuorumNotifier(String availabilityZone) {
		this.availabilityZone = availabilityZone;
		SharedMemory.register(this);
		SharedMemory.notifyAfterCommit(() -> {
			if (!ManagedObject.isEmpty(this)) {
				activate();
			}
		});
	}

	public abstract void activate();

	/** Asked before the zone loses quorum; false keeps this node's partitions. */
	public abstract boolean preDeactivate(String reason);

	public abstract void postDeactivate();

	public String getAvailabilityZone() {
		return availabilityZone;
	}
}
