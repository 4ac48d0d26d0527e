/*
 * IR node for the index a window is mainly reached through, dispatching visitors to
 * acceptPrimaryIndex and giving the fixed GUID segment "primary-index". Every constructor reaches
 * the superclass with BTREE as the index type. The key-list constructor then sets the key and
 * overrides the index type, with no source location.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * An index used for primary lookup.  This index is the primary way to access the window.
 */
@ElementDescriptor(name = "primary-index")
public class PrimaryIndexIr extends IndexIr implements GuidSegmentProvider
{
	public PrimaryIndexIr(LocatedItem loc)
	{
		this("primary-index-type", loc);
	}
	
	public PrimaryIndexIr(String typeName, LocatedItem loc)
	{
		super(IndexType.BTREE, loc);
	}
	
	/**
	 * The type starts as BTREE through the chained constructors, then the given indexType replaces
	 * it.
	 */
	public PrimaryIndexIr(List<String> key, IndexType indexType)
	{
		this(Location.NOWHERE);
		this.setKey(key, Location.NOWHERE);
		this.indexType().set(indexType);
	}
	
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor)
		throws T
	{
		visitor.acceptPrimaryIndex(this);
	}
	
	@Override
	public String getGuidSegment()
	{
		// The segment is constant, so every primary index contributes the same GUID segment.
		return "primary-index";
	}
}
