package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.highavailability.NodeNotifier;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

/**
 * this class is used to be notified about other nodes
 * in an availability zone
 *
 * When a node becomes unavailable, it is removed from the
 * availability zone and the partitions are re-balanced
 */
class RebalanceNodeNotifier extends NodeNotifier {

    private final PartitionBalancer m_pb;
    /**
     * Copied at construction so the zone name can be read when initialize scans older notifiers.
     */
    private final String m_availabilityZoneName;

    RebalanceNodeNotifier(PartitionBalancer pb){
        m_pb = pb;
        m_availabilityZoneName = pb.availabilityZone.getName();
    }

    @Override
    public void active(String remoteNode){
  
        if(m_pb != null) {
        	if(m_pb.availabilityZone != null){
	            // look up the data distribution policy
	        	DynamicDataDistributionPolicy policy = null;
	        	try {
	        		policy = (DynamicDataDistributionPolicy)m_pb.availabilityZone.getDataDistributionPolicy();
	        	} catch (HighAvailabilityException e) {
	        		return;
	        	}
	        }
        }
    }

    @Override
    public void unavailable(String remoteNode){
        if(m_pb != null) {
        	if(m_pb.availabilityZone != null){
        		// delete it from the availability zone
        		AvailabilityZone zone = m_pb.availabilityZone;
        		// The node leaves the zone first; a rebalance is requested only when a hash
        		// balancer is registered under the zone name.
        		zone.deleteNode(remoteNode);
        		final ConsistentHashBalancer balancer = ConsistentHashBalancer.get(zone.getName());
        		if(balancer != null) {
        			balancer.rebalancePartitions(m_pb, NodeAction.REMOVE_NODE);
        		}
        	}            
        }
    }
    
    String getAvailabilityZoneName(){
    	return m_availabilityZoneName;
    }
}
