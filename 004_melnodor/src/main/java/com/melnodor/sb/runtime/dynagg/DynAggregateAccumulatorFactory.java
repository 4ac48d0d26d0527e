/*
 * Builds a generated DynAggregateAccumulator from an aggregation given either as expression text
 * or as ready-made SBExpr lists, by passing the inputs to DynAggregateAccumulatorGen.create. The
 * shorter text overloads fill in defaults and funnel into the six-argument text overload. The
 * SBExpr overload stands on its own. Both working overloads wrap generation in CGUtil calls when
 * the DEBUG_ACCUMULATOR codegen property is set.
 */
package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.runtime.CompilerProperties;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

public class DynAggregateAccumulatorFactory {
    /**
     * create the instance of generated DynAggregateAccumulator
     * 
     * @param projection : the aggregation expression
     * @param groupByExprs : group expression
     * @param schema : input schema
     * @param physicalSchema
     */
    public static DynAggregateAccumulator create(String name, String projection, String[] groupByExprs, Schema schema,
            Schema physicalSchema)
                    throws ClassNotFoundException, StreamBaseException, InstantiationException, IllegalAccessException,
                    InvocationTargetException, NoSuchMethodException, SecurityException, IOException {
        // Delegates with an empty list of case-insensitive fields and the physical schema
        // unchanged.
        return create(name, projection, groupByExprs, schema, physicalSchema, Collections.emptyList());
    }

    public static DynAggregateAccumulator create(String name, List<SBExpr> projections, List<SBExpr> groupByExprs,
            Schema schema, Schema physicalSchema, java.util.List<String> caseInsensitiveFields)
                    throws ClassNotFoundException, StreamBaseException, InstantiationException, IllegalAccessException,
                    InvocationTargetException, NoSuchMethodException, SecurityException, IOException {
        // With DEBUG_ACCUMULATOR set, compileWithJavac is called before generation and
        // clearArtificial after it. The property is read again in the finally block, so the
        // pairing depends on it keeping the same value.
        if (CompilerProperties.getInstance().CODEGEN.DEBUG_ACCUMULATOR) {
            CGUtil.compileWithJavac();
        }
        // The string-form slots (projection text and group-by strings) are passed as null, so only
        // the SBExpr lists carry the aggregation here. The finally block runs even when generation
        // throws.
        try {
            return DynAggregateAccumulatorGen.create(name, null, projections, null, groupByExprs,
                    schema, physicalSchema, caseInsensitiveFields);
        } finally {
            if (CompilerProperties.getInstance().CODEGEN.DEBUG_ACCUMULATOR) {
                CGUtil.clearArtificial();
            }
        }
    }

    /**
     * create dynamic aggregation with complex aggregation expression.
     * 
     * @param projection
     * @param groupByExprs
     * @param schema
     */
    public static DynAggregateAccumulator create(String name, String projection, String[] groupByExprs, Schema schema)
            throws ClassNotFoundException, StreamBaseException, InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, IOException {
        // Passes null for the physical schema, together with an empty case-insensitive field list.
        return create(name, projection, groupByExprs, schema, null, Collections.emptyList());
    }

    /**
     * create the instance of generated DynAggregateAccumulator
     * 
     * @param projection
     * @param groupByExprs
     * @param schema
     * @param physicalSchema
     * @param caseInsensitiveFields
     */
    public static DynAggregateAccumulator create(String name, String projection, String[] groupByExprs, Schema schema,
            Schema physicalSchema, java.util.List<String> caseInsensitiveFields)
                    throws ClassNotFoundException, StreamBaseException, InstantiationException, IllegalAccessException,
                    InvocationTargetException, NoSuchMethodException, IOException {
        if (CompilerProperties.getInstance().CODEGEN.DEBUG_ACCUMULATOR) {
            CGUtil.compileWithJavac();
        }
        try {
            // Mirror of the SBExpr overload: here the SBExpr slots are null, and the projection
            // text and group-by strings are passed instead.
            return DynAggregateAccumulatorGen.create(name, projection, null, groupByExprs, null,
                    schema, physicalSchema, caseInsensitiveFields);
        } finally {
            if (CompilerProperties.getInstance().CODEGEN.DEBUG_ACCUMULATOR) {
                CGUtil.clearArtificial();
            }
        }
    }
}
