/*
 * Holds cluster-aware settings for a node: a type chosen from ClusterAwareType, a quorum-lost
 * flag, an availability zone name, a node count and a list of partition fields. All five are
 * returned as children, so BaseIr's set, deepSet, compareTo, equals and toString cover each of
 * them in declaration order. The node supplies the same GUID segment for every instance, and
 * visitors are sent to acceptClusterAware.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class ClusterAwareIr extends BaseIr implements GuidSegmentProvider {
	
	/**
	 * START_WITH_MODULE is the default that the type descriptor below gives to new nodes.
	 */
	public enum ClusterAwareType {
		START_WITH_MODULE,
		TRUE,
		DONT_AUTOSTART, 
		FALSE,
		ACTIVE_SINGLE_NODE,
		ACTIVE_ZONE,
		ACTIVE_MULTIPLE_NODES,
		ACTIVE_PARTITIONS;
	}
	
	/**
	 * Defaults per descriptor: type START_WITH_MODULE, quorum-lost false, zone name the fixed zone
	 * string, node count 1. Going by the constructor comments, the plain XML names such as
	 * "value", "name" and "number" belong to separate child elements of the clusteraware element.
	 */
	private static final EnumDesc<ClusterAwareType> CLUSTERAWARE_TYPE = EnumDesc.create("type", ClusterAwareType.START_WITH_MODULE).xmlAttr();
	private static final Desc<Boolean> CLUSTERAWARE_QUORUM_LOST = new Desc<Boolean>("value", false).xmlAttr();
	private static final Desc<String> CLUSTERAWARE_ACTIVE_AVAILABILITY_ZONE =  new Desc<String>("name", "default-cluster-wide-availability-zone").xmlAttr();
	private static final Desc<Integer> CLUSTERAWARE_ACTIVE_NODES =  new Desc<Integer>("number", 1).xmlAttr();
	private static final ListDesc<PartitionFieldIr> CLUSTERAWARE_ACTIVE_PARTITIONS = ListDesc.create(PartitionFieldIr.class);
	
	/**
	 * Each field is final and built once in the constructor; callers change settings through the
	 * returned attribute objects, not by replacing them.
	 */
	private final AttrEnum<ClusterAwareType> clusterAwareType;
	private final AttrBool clusterAwareQuorumLost;
	private final AttrString clusterAwareActiveAvailabilityZone;
	private final AttrInt clusterAwareActiveNodes;
	private final NamedListIr<PartitionFieldIr> clusterAwareActivePartitions;

	public ClusterAwareIr(LocatedItem location) {
		super(location);
		
		// Attribute for clusteraware tag/element
		this.clusterAwareType = new AttrEnum<ClusterAwareType>(CLUSTERAWARE_TYPE, location);
		
		// Optional attribute for clusteraware tag/element
		this.clusterAwareQuorumLost = new AttrBool(CLUSTERAWARE_QUORUM_LOST, location);
		
		// Attributes for clusteraware/zone
		this.clusterAwareActiveAvailabilityZone = 
		            new AttrString(CLUSTERAWARE_ACTIVE_AVAILABILITY_ZONE, location);
		
		// Attributes for clusteraware/nodes
		this.clusterAwareActiveNodes = new AttrInt(CLUSTERAWARE_ACTIVE_NODES, location);
		
		// Attributes for clusteraware/partitions
		this.clusterAwareActivePartitions = new NamedListIr<PartitionFieldIr>(
		        CLUSTERAWARE_ACTIVE_PARTITIONS, location);		
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		// Dispatches to the visitor's cluster-aware callback; whether the children are then
		// visited is up to the visitor.
		visitor.acceptClusterAware(this);
	}
	
	@Override
	public String getGuidSegment() {
		// A constant, so every instance gives the same segment.
		return "clusteraware";
	}

	@Override
	public List<? extends IrObj> getChildren() {
		// setImpl and compareTo pair these by index, so adding or reordering a child changes how
		// two instances are matched.
		return children(clusterAwareType, clusterAwareQuorumLost, clusterAwareActiveAvailabilityZone, 
				clusterAwareActiveNodes, clusterAwareActivePartitions);
	}

	// TODO: Why is type not optional and the quorum-lost optional?
	
	public AttrEnum<ClusterAwareType> clusterAwareType() {
		// Each accessor returns the live attribute held by this node, so a change made through it
		// changes this node.
		return clusterAwareType;
	}

	public AttrBool clusterAwareQuorumLost() {
		return clusterAwareQuorumLost;
	}

	public AttrString clusterAwareActiveAvailabilityZone() {
		return clusterAwareActiveAvailabilityZone;
	}

	public AttrInt clusterAwareActiveNodes() {
		return clusterAwareActiveNodes;
	}

	public NamedListIr<PartitionFieldIr> clusterAwareActivePartitions() {
		return clusterAwareActivePartitions;
	}

}
