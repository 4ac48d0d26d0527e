package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.MultiplicityIr;

import java.util.List;

/**
 * The OpParamsIr represents an operator's inner parameters element, if
 * any. Operator-specific containers represent operator-specific parameter sets.
 */
public interface OpParamsIr extends IrObj
{
    /**
     * Every operator's params expose multiplicity and cluster-awareness, whatever the operator
     * type.
     */
    MultiplicityIr multiplicity();
    ClusterAwareIr clusterAware();

    List<? extends IrObj> getChildren();
}
