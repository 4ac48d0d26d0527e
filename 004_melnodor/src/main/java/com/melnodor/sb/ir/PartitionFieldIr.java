package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * A field named in the active-partitions setting of a cluster-aware operator.
 */
@ElementDescriptor(name = "partition")
public class PartitionFieldIr extends NamedIrObj {
	public PartitionFieldIr(LocatedItem location) {
		super(location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptPartitionField(this);
	}
}
