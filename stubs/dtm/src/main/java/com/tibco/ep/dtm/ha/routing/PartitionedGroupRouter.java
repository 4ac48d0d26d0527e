// Stand-in for the host platform's partitioned group router: a partitioned router over the
// partitions of an availability zone, chosen by its subclass (round robin, hash).
package com.tibco.ep.dtm.ha.routing;

public abstract class PartitionedGroupRouter extends PartitionedRouter {
	private String availabilityZone;
	private String[] partitions;

	protected PartitionedGroupRouter(String routerName, String[] partitions) {
		super(routerName);
		this.partitions = partitions == null ? new String[0] : partitions.clone();
	}

	/** Sets the zone and its partitions and opens the router. */
	public void configure(String availabilityZone, String[] partitions) {
		this.availabilityZone = availabilityZone;
		this.partitions = partitions == null ? new String[0] : partitions.clone();
		configure();
	}

	public String[] getPartitionNames() {
		return partitions.clone();
	}

	public String getAvailabilityZone() {
		return availabilityZone;
	}
}
