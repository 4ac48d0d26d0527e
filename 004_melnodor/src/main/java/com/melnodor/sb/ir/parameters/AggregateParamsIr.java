/*
 * Holds the aggregate operator's parameters: a required list of dimensions, a flag for outputting
 * the group-by fields, a target list, group-by expressions and a storage method. createNew returns
 * a clone of a static prototype whose target list already holds an INCLUDE entry for "*" with the
 * expression "lastval(*)"; createEmpty builds a bare instance without that entry. Multiplicity,
 * legacy parameters and the full children list come from BaseOpParamsIr, which places multiplicity
 * ahead of the parameters returned here.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Aggregate operator parameters
 */
public class AggregateParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
	public final static String TYPE = "aggregate";
    /**
     * Assigned in the static block below. Static initializers run in textual order, so DIMENSIONS
     * and OUTPUT_GROUP_BY are already set when that block calls the constructor, which reads both;
     * the block must stay after them.
     */
    private final static AggregateParamsIr DEFAULT_PARAMS;
    /**
     * createParam turns on indexed names, and required() adds the default Attr.Required.Error
     * message key.
     */
    private final static ListDesc<AggregateDimensionIr> DIMENSIONS = ListDesc.createParam("dimension-name",
            AggregateDimensionIr.class).required();
    /**
     * Defaults to true.
     */
    private final static Desc<Boolean> OUTPUT_GROUP_BY = new Desc<Boolean>("output-group-by", true);
    
    public static AggregateParamsIr createNew(LocatedItem loc) {
        try {
            return (AggregateParamsIr) DEFAULT_PARAMS.clone(loc);
        } catch (CloneNotSupportedException e) {
            // clone declares CloneNotSupportedException, so it is rethrown unchecked and the
            // factory needs no throws clause.
            throw new RuntimeException(e);// should be impossible
        }
    }
    public static AggregateParamsIr createEmpty(LocatedItem loc) {
        return new AggregateParamsIr(loc);
    }
    
    private final AttrStorageMethod storageMethod;
    private final ListIrObjs<AggregateDimensionIr> dimensions;
    private final NamedValueExprArrayIr groupBy;
    private final AttrBool shouldOutputGroupBy;
    private final TargetListIr targetList;
    
    static {
        // lastval(*)
        DEFAULT_PARAMS = new AggregateParamsIr(Location.NOWHERE);
        TargetListIr tml = DEFAULT_PARAMS.getTargetList();
        tml.getAdditionalExpressions().add(
                new TargetFieldChangeIr(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, "*", "lastval(*)"));
    }

    
    public AggregateParamsIr(LocatedItem loc) {
        super(loc);
        dimensions = new ListIrObjs<AggregateDimensionIr>(DIMENSIONS, loc);
        shouldOutputGroupBy = new AttrBool(OUTPUT_GROUP_BY, loc);
        groupBy = new NamedValueExprArrayIr("group-by", loc);
        targetList = new TargetListIr(loc, new String[0]);
        storageMethod = new AttrStorageMethod(loc);
    }
    

	@Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
	    visitor.acceptAggregateParams(this);
    }
	
	@Override
    public List<? extends IrObj> getOperatorParams() {
	    // Order of the operator parameters: dimensions, the output flag, target list, group-by and
	    // storage method.
	    return children(dimensions, shouldOutputGroupBy, targetList, groupBy, storageMethod);
    }

    
    public TargetListIr getTargetList() {
        return targetList;
    }
    public void setTargetList(TargetListIr set) {
        // Setters pass the value to the existing final field object's set rather than replacing
        // the field.
        targetList.set(set);
    }

    public List<AggregateDimensionIr> getDimensions() {
        return dimensions;
    }
    public void setDimensions(List<AggregateDimensionIr> set) {
        dimensions.set(set);
    }
    
    public NamedValueMapIr getGroupBy() {
        return groupBy;
    }
    public void setGroupBy(NamedValueMapIr set) {
        groupBy.set(set);
    }
    
    public Loc<Boolean> getShouldOutputGroupBy() {
        return shouldOutputGroupBy.getLocated();
    }
    public void setShouldOutputGroupBy(Loc<Boolean> set) {
        shouldOutputGroupBy.set(set);
    }
    public void setShouldOutputGroupBy(boolean set) {
        shouldOutputGroupBy.set(Boolean.valueOf(set));
    }

	@Override
    public AttrStorageMethod getAttrStorageMethod() {
	    return storageMethod;
    }
}
