/*
 * Emits code that, when needed, wraps a runtime table in a MappingProxyRuntimeTable so that rows
 * can be converted between an inner and an outer table view. It chooses coercion options by
 * captureRead and builds one field transformer per direction from shared data classes. It also
 * computes, for each outer index, the position of an equivalent inner index, then declares a local
 * holding the proxy. When the hidden schemas already have the same fields and no capture, it
 * returns the wrapped table unchanged and emits nothing.
 */
package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.IGNORE_METADATA_FIELDS_FOR_CAPTURE;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.SUBSET;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.SUPERSET;
import static com.melnodor.sb.codegen.CG.literal;
import static com.melnodor.sb.codegen.JaninoUtil.makeUniqueVariable;
import static com.melnodor.sb.runtime.ImportQueryTable.transformIndex;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.NewArray;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.FieldTransformerGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.qt.runtime.MappingProxyRuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.Msg;

import java.util.EnumSet;
import java.util.List;

public class MappingTableGen
{
    /**
     * The four sets pair up by direction. An expanding read converts toward outer with RAW_TO_FLAT
     * and toward inner with FLAT_TO_RAW, and a capturing read swaps the two. Only the toward-inner
     * sets add SUBSET; every set allows SUPERSET and ignores metadata fields for capture.
     */
    private static final EnumSet<CoercionOptions> EXPAND_READ_TO_INNER = EnumSet.of(
        CAPTURE_FLAT_TO_RAW, SUBSET, SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);
    private static final EnumSet<CoercionOptions> EXPAND_READ_TO_OUTER = EnumSet.of(
        CAPTURE_RAW_TO_FLAT, SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);
    private static final EnumSet<CoercionOptions> CAPTURE_READ_TO_INNER = EnumSet.of(
        CAPTURE_RAW_TO_FLAT, SUBSET, SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);
    private static final EnumSet<CoercionOptions> CAPTURE_READ_TO_OUTER = EnumSet.of(
        CAPTURE_FLAT_TO_RAW, SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);

    public static Expr generateMappingTable(AppQueryTable inner, AppQueryTable outer, Expr tableToWrap,
        Expr hostModule, CapturedSchemas capturedSchemas, boolean captureRead, GenerationContext ctxt)
    {
        // Both conditions are needed: matching field sets alone are not enough if the inner hidden
        // schema has a capture, which still needs transforming.
        if(inner.getHiddenSchema().sameFieldsAs(outer.getHiddenSchema())
            && !SchemaUtil.hasCapture(inner.getHiddenSchema()))
        {
            // Simple case where no coercion is necessary
            return tableToWrap;
        }
        EnumSet<CoercionOptions> toOuterOptions, toInnerOptions;
        if(captureRead)
        {
            toOuterOptions = CAPTURE_READ_TO_OUTER;
            toInnerOptions = CAPTURE_READ_TO_INNER;
        } else
        {
            toOuterOptions = EXPAND_READ_TO_OUTER;
            toInnerOptions = EXPAND_READ_TO_INNER;
        }
        // Data classes come from DataClassCache, so a schema maps to a shared class rather than a
        // fresh one per call.
        DataClassGen innerDC = DataClassCache.createSharedDataClass(inner.getHiddenSchema());
        DataClassGen outerDC = DataClassCache.createSharedDataClass(outer.getHiddenSchema());
        // toOuterGen is built on the outer class from the inner class, so it converts inner rows
        // into outer rows; toInnerGen does the reverse.
        FieldTransformerGen toOuterGen = outerDC.createFieldTransformer(innerDC,
            toOuterOptions, capturedSchemas);
        FieldTransformerGen toInnerGen = innerDC.createFieldTransformer(outerDC,
            toInnerOptions, capturedSchemas);
        
        Expr toOuter = toOuterGen.New();
        Expr toInner = toInnerGen.New();
        
        // getIndexMap returns one entry per outer index, so this array is filled exactly.
        Expr[] indexExprs = new Expr[outer.getIndexCount()];
        int i = 0;
        for(int j : getIndexMap(inner, outer.getIndexes(), inner.getIndexes(), capturedSchemas, toOuterOptions))
        {
            indexExprs[i] = literal(j);
            i++;
        }
        // For example, if outer index 0 matches inner index 2 and outer index 1 matches inner
        // index 0, the generated array is {2, 0}.
        Expr indexMapExpr = new NewArray(int[].class, indexExprs);

        // makeUniqueVariable keeps the names distinct when several mapping tables are generated
        // into the same context.
        VarDecl tableDecl = new VarDecl(RuntimeTable.class, makeUniqueVariable("mappingTable"),
            new New(MappingProxyRuntimeTable.class, 
                new MethodCall("getPathUnchecked", literal(outer.getName())),
                hostModule,
                tableToWrap,
                literal(outer.getSchema()),
                literal(outer.getHiddenSchema()),
                toOuter, toInner, indexMapExpr
                ));
        // The declaration is added to ctxt before its reference is returned. The caller must
        // therefore use the reference only in code that follows it in that context.
        ctxt.add(tableDecl);
        return tableDecl.ref();
    }

    /**
     * For each outer index, scans the inner indexes in order and records the first one equal to it
     * under sameAs. Several outer indexes may map to the same inner index. If any outer index has
     * no match, a RuntimeException is thrown.
     */
    private static int[] getIndexMap(AppQueryTable innerTable,
        List<TableIndex> outerIndexes, List<TableIndex> innerInexes,
        CapturedSchemas bindings, EnumSet<CoercionOptions> toOuterOptions)
    {
        int[] ret = new int[outerIndexes.size()];
        try
        {
            int i = 0;
            outer: while(i < ret.length)
            {
                TableIndex outer = outerIndexes.get(i);
                // Each option set holds exactly one of the two capture options, so exactly one
                // side is transformed. In a capturing read the outer index is converted with
                // RAW_TO_FLAT, and in an expanding read each inner index is converted with
                // toOuterOptions.
                if (toOuterOptions.contains(CoercionOptions.CAPTURE_FLAT_TO_RAW))
                {
                    outer = transformIndex(innerTable.getName(), bindings, outer, 
                        EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                        innerTable.getLocation());
                }
                for(int j = 0; j < innerInexes.size(); j++)
                {
                    TableIndex inner = innerInexes.get(j);
                    if (toOuterOptions.contains(CoercionOptions.CAPTURE_RAW_TO_FLAT))
                    {
                        inner = transformIndex(innerTable.getName(), bindings, inner, 
                            toOuterOptions, innerTable.getLocation());
                    }
                    if(inner.sameAs(outer))
                    {
                        ret[i] = j;
                        i++;
                        // i advances only on a match, and continue outer skips the throw below and
                        // moves on to the next outer index.
                        continue outer;
                    }
                }
                // Reached only after every inner index has been tried against this outer index
                // without a match.
                throw new RuntimeException(Msg.format("No inner equivalent to outer index {0} found", outer));
            }
            return ret;
        } catch(SemanticValidationException e)
        {
            throw new RuntimeException(e);
        }
    }
}
