// Stand-in for the host platform's round robin router: each call picks the next partition.
package com.tibco.ep.dtm.ha.routing;

public abstract class RoundRobinRouter extends PartitionedGroupRouter {
	private int next;

	protected RoundRobinRouter(String routerName, String[] partitions) {
		super(routerName, partitions);
	}

	public String getPartition() {
		String[] partitions = getPartitionNames();
		if (partitions.length == 0) {
			return null;
		}
		String p = partitions[Math.floorMod(next, partitions.length)];
		next = Math.floorMod(next + 1, partitions.length);
		return p;
	}
}
