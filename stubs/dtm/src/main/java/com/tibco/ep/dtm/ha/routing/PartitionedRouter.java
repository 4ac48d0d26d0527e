// Stand-in for the host platform's partitioned router: sends a payload to the active node of a
// named partition, which here is this node.
package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.SharedMemory;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;

public abstract class PartitionedRouter extends Router {
	protected PartitionedRouter(String routerName) {
		super(routerName);
	}

	@Override
	public void sendRequest(RequestType type, String partitionName, byte[] payload) throws ResourceUnavailableException {
		Partition p = PartitionManager.getPartition(partitionName);
		if (p.getCurrentState() != Partition.State.ACTIVE || !SharedMemory.nodeName().equals(p.getActiveNode())) {
			throw new ResourceUnavailableException("Partition " + partitionName + " is " + p.getCurrentState());
		}
		deliver(type, payload);
	}
}
