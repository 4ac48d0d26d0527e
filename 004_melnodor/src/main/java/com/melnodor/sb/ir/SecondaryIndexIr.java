/*
 * IR node for a table's secondary index, serialized as an index element. It starts as a hash
 * index, and the other constructors then overwrite the type and key with explicit values or with
 * values from a runtime TableIndex.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Secondary index on one or more fields; hash by default
 */
@ElementDescriptor(name = "index")
public class SecondaryIndexIr extends IndexIr implements GuidSegmentProvider {
	public SecondaryIndexIr(LocatedItem location) {
		super(IndexType.HASH, location);
	}

	public SecondaryIndexIr(List<String> key, IndexType indexType) {
		this(Location.NOWHERE);
		setKey(key, Location.NOWHERE);
		indexType().set(indexType);
	}

	public SecondaryIndexIr(TableIndex tableIndex) {
		// The cast selects the location constructor, so the runtime index supplies this node's
		// location.
		this((LocatedItem) tableIndex);
		indexType().set(tableIndex.getType());
		setKey(tableIndex);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptSecondaryIndex(this);
	}

	@Override
	public String getGuidSegment() {
		// Fixed segment this node contributes wherever GUID segments are collected.
		return "index";
	}
}
