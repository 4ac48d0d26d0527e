package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Structured description of the parameters of a Merge operator.
 * 
 */
public class MergeParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
	
	/**
	 * Unique name of this Operator subtype as it is stored in the XML file
	 */
	public static final String TYPE = "merge";

	/** The order-on field parameter */
	private static final Desc<String> ORDER_ON = new Desc<String>("order-on").required();
	
	/** The group-by field parameters */
	private static final ListDesc<LocatedString> GROUP_BY = 
			ListDesc.createParam("group-by", LocatedString.class);
	
	private final AttrString orderOn;
	private final ListStringParamIr groupBy;
	/** The storage method parameter */
	private final AttrStorageMethod storageMethod;

	/**
	 * This method creates a new Merge operator parameters instance
	 * with default values.
	 * 
	 * @param location
	 *            The location where the new operator will be created.	 
	 * @return The default Merge Operator parameters.
	 */
	public static MergeParamsIr createNew(LocatedItem location) {
		// Merge has no default instance, so this is the same as createEmpty. Order-on starts unset
		// even though it is required.
		return new MergeParamsIr(location);
	}
	
	/**
	 * This method creates a new empty Merge Operator at this Location
	 * 
	 * @param location
	 *            The location where the new operator will be created
	 * @return A new Merge Operator at this location
	 */
	public static MergeParamsIr createEmpty(LocatedItem location) {
		return new MergeParamsIr(location);
	}
	
	/**
	 * Constructs the parameters of a Merge operator.
	 * 
	 * @param location
	 *            The location where the merge operator will be created
	 */
	public MergeParamsIr(LocatedItem location) {
		super(location);
		// order-on has no default and is required, so a new instance is incomplete until it is
		// set.
		this.orderOn = new AttrString(ORDER_ON, location);
		this.groupBy = new ListStringParamIr(GROUP_BY, location);
		this.storageMethod = new AttrStorageMethod(location);
	}

	@Override
	public List<? extends IrObj> getOperatorParams() {
		// The children are listed to the superclass in this order.
		return children(orderOn, groupBy, storageMethod);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptMergeParams(this);
	}
	
	public LocatedString getOrderOn() {
		return orderOn.getLocated();
	}
	
	public void setOrderOn(LocatedString orderOn) {
		this.orderOn.set(orderOn);
	}
	
	public void setOrderOn(String orderOn) {
		this.orderOn.set(orderOn);
	}
	
	/**
	 * Returns the live list, so edits change this parameter.
	 */
	public List<LocatedString> getGroupBy() {
		return groupBy;
	}
	
	public void setGroupBy(List<LocatedString> groupBy) {
		this.groupBy.set(groupBy);
	}
	
	public void setGroupBy(List<String> groupBy, LocatedItem location) {
		// Every group-by entry is given the same location.
		this.groupBy.set(groupBy, location);
	}

	@Override
	public AttrStorageMethod getAttrStorageMethod() {
		return storageMethod;
	}

}
