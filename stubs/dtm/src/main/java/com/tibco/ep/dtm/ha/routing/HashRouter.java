// Stand-in for the host platform's hash router: a hash value picks the partition.
package com.tibco.ep.dtm.ha.routing;

public abstract class HashRouter extends PartitionedGroupRouter {
	protected HashRouter(String routerName, String[] partitions) {
		super(routerName, partitions);
	}

	public String getPartition(int hash) {
		String[] partitions = getPartitionNames();
		return partitions.length == 0 ? null : partitions[Math.floorMod(hash, partitions.length)];
	}
}
