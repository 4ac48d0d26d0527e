// Stand-in for the host platform's availability zone notifier: told when this node joins or leaves
// the zone. A notifier made for a zone this node has already joined is told so after the
// transaction creating it commits.
package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.SharedMemory;
import com.kabira.platform.annotation.Managed;

@Managed
public abstract class AvailabilityZoneNotifier {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	final String availabilityZoneName;

	protected AvailabilityZoneNotifier(String availabilityZoneName) {
		this.availabilityZoneName = availabilityZoneName;
		SharedMemory.register(this);
		SharedMemory.notifyAfterCommit(() -> {
			if (!ManagedObject.isEmpty(this) && AvailabilityZoneNodeNotifier.localNodeJoined(availabilityZoneName)) {
				join();
			}
		});
	}

	protected abstract void join();

	protected abstract void leave();
}
