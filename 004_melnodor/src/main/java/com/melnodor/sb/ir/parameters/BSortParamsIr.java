/*
 * Holds the bsort operator's parameters: a required order-on string, passes and sort-range
 * strings, a sort type, group-by expressions and a storage method. Unlike the aggregate
 * parameters, createNew and createEmpty both just call the constructor, so a new instance carries
 * no preset entries. getOperatorParams supplies the children that follow the multiplicity
 * BaseOpParamsIr puts first, and getAttrStorageMethod exposes the storage attribute for the
 * IStorageMethodParamOwner interface.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;
import java.util.Map;

/**
 * B-sort operator parameters
 */
public class BSortParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
    
    public final static String TYPE = "bsort";

    
    /* Individual param Descriptors. */
    private final static Desc<String> ORDER_ON   = new Desc<String>("order-on", "").required();
    /**
     * Built with the one-argument Desc constructor, so unlike ORDER_ON these two get no default
     * value here.
     */
    private final static Desc<String> PASSES     = new Desc<String>("passes");
    private final static Desc<String> SORT_RANGE = new Desc<String>("sort-range");
    /**
     * EnumDesc.create takes the enum class from the default's getDeclaringClass, here SortType,
     * and makes TUPLE the default.
     */
    private final static EnumDesc<SortType> SORT_TYPE = EnumDesc.create("sort-type", SortType.TUPLE);

    
    
    /* Param fields. */
    private final AttrString orderOn;
    private final NamedValueExprArrayIr groupBy;
    private final AttrString passes;
    private final AttrString sortRange;
    private final AttrEnum<SortType> sortType;
    private final AttrStorageMethod storageMethod;
    
    
    /* Static ctors. */
    public static BSortParamsIr createNew(LocatedItem loc) {
        // Both factories build the same fresh instance; there is no prototype to copy.
        return new BSortParamsIr(loc);
    }
    public static BSortParamsIr createEmpty(LocatedItem loc) {
        return new BSortParamsIr(loc);
    }
    
    /* Instance ctor. */
    public BSortParamsIr(LocatedItem loc) {
        super(loc);
        orderOn = new AttrString(ORDER_ON, loc);
        passes = new AttrString(PASSES, loc);
        sortRange = new AttrString(SORT_RANGE, loc);
        sortType = new AttrEnum<SortType>(SORT_TYPE, loc);
        groupBy = new NamedValueExprArrayIr("group-by", loc);
        storageMethod = new AttrStorageMethod(loc);
    }
    

	@Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
	    visitor.acceptBSortParams(this);
    }

	@Override
    public List<? extends IrObj> getOperatorParams() {
	    // Children order is order-on, passes, sort-range, sort type, group-by, then storage
	    // method. A new parameter must be added here to be listed as a child.
	    return children(orderOn, passes, sortRange, sortType, groupBy,
	            storageMethod);
    }
	
    
    public LocatedString getOrderOn() {
        return orderOn.getLocated();
    }
    public void setOrderOn(LocatedString set) {
        // The raw Loc cast selects the attribute's set overload that takes a Loc; an argument that
        // is not a Loc throws ClassCastException.
        orderOn.set((Loc) set);
    }
    public void setOrderOn(String set) {
        orderOn.set(set);
    }

    
    public NamedValueMapIr getGroupBy() {
        return groupBy;
    }
    
    public void setGroupBy(NamedValueMapIr set) {
        groupBy.set(set);
    }
    /**
     * Group-by can also be filled from a list of name and value entries; both setters write into
     * the one final group-by object.
     */
    public void setGroupBy(List<Map.Entry<String, String>> set) {
        groupBy.set(set);
    }

    
    public LocatedString getPasses() {
        return passes.getLocated();
    }
    public void setPasses(LocatedString set) {
        passes.set((Loc) set);
    }
    public void setPasses(String set) {
        passes.set(set);
    }

    
    public LocatedString getSortRange() {
        return sortRange.getLocated();
    }
    public void setSortRange(LocatedString set) {
        sortRange.set((Loc) set);
    }
    public void setSortRange(String set) {
        sortRange.set(set);
    }

    
    public Loc<SortType> getSortType() {
        return sortType.getLocated();
    }
    public void setSortType(Loc<SortType> set) {
        sortType.set(set);
    }
    public void setSortType(SortType set) {
        sortType.set(set);
    }
    
    
    public Loc<StorageMethod> getStorageMethod() {
        return storageMethod.getLocated();
    }
    public void setStorageMethod(Loc<StorageMethod> set) {
        // Writes through setStorageMethod rather than set, while the getter reads through
        // getLocated.
        storageMethod.setStorageMethod(set);
    }
    

	@Override
    public AttrStorageMethod getAttrStorageMethod() {
	    return storageMethod;
    }


    /**
     * Represents the sort type.
     */
    public enum SortType {
        /**
         * TUPLE is the default given to SORT_TYPE.
         */
        TUPLE, VALUE
    }
}
