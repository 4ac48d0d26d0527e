package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Structured description of the parameters of a Map operator.
 * 
 */
public class MapParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
	
	/**
	 * Unique name of this Operator subtype as it is stored in the XML file
	 */
	public static final String TYPE = "map";

	/**
	 * Built once in the static block. createNew clones it so new Map operators start with an
	 * "input" section selecting all fields.
	 */
	private static final MapParamsIr DEFAULT_PARAMS;
	static {
		DEFAULT_PARAMS = new MapParamsIr(Location.NOWHERE);
		TargetListIr targetList = DEFAULT_PARAMS.getTargetList();
		// The section name must match the "input" name given to TargetListIr in the constructor.
		targetList.createFieldSection("input", 
				Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.ALL, DEFAULT_PARAMS));
	}
	
	private final TargetListIr targetList;
	/** The storage method parameter */
	private final AttrStorageMethod storageMethod;
	
	/**
	 * This method creates a new default version of the Map operator
	 * parameters by cloning {@code DEFAULT_PARAMS}. 
	 * 
	 * @param location
	 *            The location where the new operator will be cloned.	 
	 * @return The default Map Operator parameters
	 */
	public static MapParamsIr createNew(LocatedItem location) {
		try { 
			// The cast holds because DEFAULT_PARAMS is a MapParamsIr. The shared default is never
			// handed out directly.
			return (MapParamsIr) DEFAULT_PARAMS.clone(location);
		} catch (CloneNotSupportedException e) {
			// should not happen
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * This method creates a new empty Map Operator at this Location
	 * 
	 * @param location
	 *            The location where the new operator will be created
	 * @return A new Map Operator at this location
	 */
	public static MapParamsIr createEmpty(LocatedItem location) {
		// Unlike createNew, this has no target list field section.
		return new MapParamsIr(location);
	}
	
	/**
	 * This constructor is used primarily during parsing or by the
	 * {@code DEFAULT_PARAMS} member. For an example of how to properly create a new
	 * Map operator, see its {@link MapParamsIr#createNew(LocatedItem)} method.
	 * 
	 * @param location
	 *            The location where the map operator will be created
	 */
	public MapParamsIr(LocatedItem location) {
		super(location);
		// "input" is the only section a Map target list has.
		targetList = new TargetListIr(location, new String[] { "input" });
		storageMethod = new AttrStorageMethod(location);
	}
	
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptMapParams(this);
	}

	@Override
	public List<? extends IrObj> getOperatorParams() {
		// Both params are final and set in place, so this list always holds the same two objects.
		return children(targetList, storageMethod);
	}

	public TargetListIr getTargetList() {
		return targetList;
	}
	
	public void setTargetList(TargetListIr targetList) {
		this.targetList.set(targetList);
	}

	@Override
	public AttrStorageMethod getAttrStorageMethod() {
		return storageMethod;
	} 
	
}
