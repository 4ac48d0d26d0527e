package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base type for all OpParams.
 */
public abstract class BaseOpParamsIr extends BaseIr implements OpParamsIr {
    private final MultiplicityIr multiplicity;
    private final ClusterAwareIr clusterAware;
    /**
     * Not final, because setImpl and setLegacyParams replace the whole map.
     */
    private Map <String, LocatedString> legacyParams;

    
    /**
     * Every node starts with an empty, ordered legacy map.
     */
    protected BaseOpParamsIr(LocatedItem loc) {
        super(loc);
        multiplicity = new MultiplicityIr(loc);
        clusterAware = new ClusterAwareIr(loc);
        // use a tree map to guarantee order is maintained
        legacyParams = new TreeMap<String, LocatedString>(); 
    }
    

    @Override
    public MultiplicityIr multiplicity() {
        return multiplicity;
    }
    
    @Override
    public ClusterAwareIr clusterAware() {
        return clusterAware;
    }
    
    /* Overriding methods. */
    
    @Override
    protected void setImpl(IrObj that, LocatedItem loc,
            BaseIr.DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
        super.setImpl(that, loc, deepOrShallow);
        BaseOpParamsIr baseParams = (BaseOpParamsIr)that;
        // In all subclasses, the legacy params is private and can only be assigned here.
        // Both the deep and shallow clone should get a copy of the map.
        // There is an assumption that the map of legacy attributes doesn't contain any references to other
        //  objects, only Loc<String>.
        setLegacyParams(new TreeMap<String, LocatedString>(baseParams.getLegacyParams()));
    }

    @Override
    public final List<? extends IrObj> getChildren() {
        ArrayList<IrObj> ret = new ArrayList<IrObj>();
        ret.add(multiplicity);
        ret.addAll(getOperatorParams());
        return ret;
    }
    
    /**
     * A more specialized version of {@link #getChildren()} for subclasses to implement.
     * @return the real children.
     */
    protected abstract List<? extends IrObj> getOperatorParams(); 
    
    /**
     * Get a Map of the legacy parameters found in this IR object.
     * There is an assumption that the map doesn't contain any references to other
     *  objects, only Loc<String>.
     * @return a Map<String, LocatedString>
     */
    public Map<String, LocatedString> getLegacyParams() {
        return legacyParams;
    }
    
    /**
     * Set all of the legacy parameters for this IR node.
     * While the collection must be passed in, a defensive copy is not made.
     * @param attrs
     */
    public void setLegacyParams(Map<String, LocatedString> attrs) {
        // The map given here must be modifiable, because removeLegacyParam removes entries from
        // it.
        legacyParams = attrs;
    }
    
    /**
     * Removes a legacy parameter. Undo this by calling {@link #setLegacyParams(Map)}
     *  with a saved off reference to this collection.
     */
    public LocatedString removeLegacyParam(String key) {
        // Returns null when the key is absent.
        return legacyParams.remove(key);
    }
    
    public void removeLegacyParams(String basePropStart) {
        // Index 0 is removed unconditionally, so a list that starts at ".1" is still cleared from
        // ".1" on.
        int ix = 0;
        // Remove all parameters such as "<basePropStart>.0".
        removeLegacyParam(Util.dotSeparate(new Object[]{basePropStart, ix++}));
        // Stops at the first missing index. For example, with "p.0", "p.1" and "p.3", it removes
        // "p.0" and "p.1" and keeps "p.3".
        while (removeLegacyParam(Util.dotSeparate(new Object[]{basePropStart, ix})) != null) {
            ix++;
        }
    }
    /**
     * Determine whether the given TargetListIr object needs to be
     * upgraded, either because it reports so itself or because it is empty
     * and the legacy parameters contain "delta-mode".
     * 
     * @param targetList
     * 
     * @return true if the target list needs to be upgraded.
     */
    public boolean doesTargetListNeedUpgrade(TargetListIr targetList) {
        // The "delta-mode" legacy key is checked only when the list does not already report
        // needing an upgrade and is empty.
        return targetList.needsUpgrade() ||
            (targetList.isEmpty() && this.legacyParams.containsKey("delta-mode"));
    }
}
