/*
 * Generates code that wraps an inner query table in a MappingProxyRuntimeTable so it can be used
 * through an outer table's schema and indexes. When the two hidden schemas already have the same
 * fields and the inner one has no capture fields, the wrapped table expression is returned
 * unchanged. Otherwise generateMappingTable chooses a pair of coercion option sets by read
 * direction and builds field transformers in both directions from shared data classes. It maps
 * each outer index to an inner index position with getIndexMap, adds a variable declaration for
 * the proxy to the generation context, and returns a reference to that variable.
 */
package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.IGNORE_METADATA_FIELDS_FOR_CAPTURE;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.SUBSET;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.SUPERSET;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.FieldTransformerGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.qt.runtime.MappingProxyRuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.Msg;

import java.util.EnumSet;
import java.util.List;

/**
 * The capture and expand pairs mirror each other: the flat/raw capture option is swapped between
 * them, and only the to-inner sets include SUBSET.
 */
public class MappingTableGen {

    // outer -> inner coercion for expanding reads
    private static final EnumSet<CoercionOptions> EXPAND_READ_TO_INNER =
        EnumSet.of(
                CAPTURE_FLAT_TO_RAW,
                SUBSET, SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);

    // inner -> outer coercion for expanding reads
    private static final EnumSet<CoercionOptions> EXPAND_READ_TO_OUTER =
        EnumSet.of(
                CAPTURE_RAW_TO_FLAT,
                SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);

    // outer -> inner coercion for capture reads
    private static final EnumSet<CoercionOptions> CAPTURE_READ_TO_INNER =
        EnumSet.of(
                CAPTURE_RAW_TO_FLAT,
                SUBSET, SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);

    // inner -> outer coercion for capture reads
    private static final EnumSet<CoercionOptions> CAPTURE_READ_TO_OUTER =
        EnumSet.of(
                CAPTURE_FLAT_TO_RAW,
                SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);

    /**
     * Generates a mapping table that maps an inner query table to an instance of an outer shared table or mirror.
     * Also used in the inverted case in which an inner table is mapped to an outer shared table if we're performing a capture read.
     */
    public static CG.Expr generateMappingTable(
            AppQueryTable inner,
            AppQueryTable outer,
            CG.Expr tableToWrap,
            CG.Expr hostModule,
            CapturedSchemas capturedSchemas,
            boolean captureRead,
            GenerationContext ctxt)
    {
        // Both conditions must hold; a schema with a capture field still gets a mapping even when
        // its field list matches.
        if (inner.getHiddenSchema().sameFieldsAs(outer.getHiddenSchema()) &&
           !SchemaUtil.hasCapture(inner.getHiddenSchema())) {
            // Schemas already match; no mapping needed
            return tableToWrap;
        }

        final EnumSet<CoercionOptions> toOuterOptions;
        final EnumSet<CoercionOptions> toInnerOptions;

        // Capture reads use the inverted pair, where the to-outer direction carries
        // CAPTURE_FLAT_TO_RAW; getIndexMap branches on that option.
        if (captureRead) {
            toOuterOptions = CAPTURE_READ_TO_OUTER;
            toInnerOptions = CAPTURE_READ_TO_INNER;
        } else {
            toOuterOptions = EXPAND_READ_TO_OUTER;
            toInnerOptions = EXPAND_READ_TO_INNER;
        }

        //Get the data classes for the inner and outer hidden schemas
        DataClassGen innerDC = DataClassCache.createSharedDataClass(inner.getHiddenSchema());
        DataClassGen outerDC = DataClassCache.createSharedDataClass(outer.getHiddenSchema());

        FieldTransformerGen toOuterGen = outerDC.createFieldTransformer(innerDC, toOuterOptions, capturedSchemas);
        FieldTransformerGen toInnerGen = innerDC.createFieldTransformer(outerDC, toInnerOptions, capturedSchemas);
        CG.Expr toOuter = toOuterGen.New();
        CG.Expr toInner = toInnerGen.New();

        // getIndexMap returns one entry per outer index in order, so entry i holds the inner
        // position of outer index i. For example, outer indexes [A, B] over inner [B, A] give {1,
        // 0}.
        CG.Expr[] indexExprs = new CG.Expr[outer.getIndexCount()];
        int i = 0;
        for(int j : getIndexMap(inner, outer.getIndexes(), inner.getIndexes(), capturedSchemas, toOuterOptions)) {
            indexExprs[i] = CG.literal(j);
            i++;
        }
        CG.Expr indexMapExpr = new CG.NewArray(int[].class, indexExprs);

        // The argument order must match the MappingProxyRuntimeTable constructor; the outer table
        // name is passed to getPathUnchecked in the generated code.
        CG.VarDecl tableDecl = new CG.VarDecl(RuntimeTable.class,
                JaninoUtil.makeUniqueVariable("mappingTable"),
                new CG.New(MappingProxyRuntimeTable.class, new CG.Expr[] {
                        new CG.MethodCall("getPathUnchecked", CG.literal(outer.getName())),
                        hostModule,
                        tableToWrap,
                        CG.literal(outer.getSchema()),
                        CG.literal(outer.getHiddenSchema()),
                        toOuter,
                        toInner,
                        indexMapExpr}));
        // Adding the declaration to the context lets the returned reference name a variable that
        // the generated code declares.
        ctxt.add(tableDecl);
        return tableDecl.ref();
    }

    //map outer to inner index list
    // Index schemas are recalculated where capture types are involved before comparing
    private static int[] getIndexMap(AppQueryTable innerTable, List<TableIndex> outerIndexes,
            List<TableIndex> innerInexes, CapturedSchemas bindings, EnumSet<CoercionOptions> toOuterOptions)
    {
        // For each outer index, this scans the inner indexes in order and takes the first one that
        // sameAs reports as equal. If none matches, it throws a RuntimeException, and a
        // SemanticValidationException from an index transform is wrapped in one as well.
        int ret[] = new int[outerIndexes.size()];
        try {
            indexSearch:
            for(int i = 0; i<ret.length; i++) {
                TableIndex outer = outerIndexes.get(i);
                // Capture reads: the outer index is converted raw-to-flat before the comparison.
                if(toOuterOptions.contains(CAPTURE_FLAT_TO_RAW)) {
                    outer = ImportQueryTable.transformIndex(innerTable.getName(), bindings, outer, EnumSet.of(CAPTURE_RAW_TO_FLAT), innerTable.getLocation());
                }
                for(int j = 0; j<innerInexes.size(); j++) {
                    TableIndex inner = innerInexes.get(j);
                    // Expanding reads: each inner index is converted with the to-outer options,
                    // and this is repeated for every outer index.
                    if(toOuterOptions.contains(CAPTURE_RAW_TO_FLAT)) {
                        inner = ImportQueryTable.transformIndex(innerTable.getName(), bindings, inner, toOuterOptions, innerTable.getLocation());
                    }
                    if (inner.sameAs(outer)) {
                        ret[i] = j;
                        continue indexSearch;
                    }
                }
                // Reached only when no inner index matched this outer index.
                throw new RuntimeException(Msg.format("No inner equivalent to outer index {0} found", outer));
            }
        } catch(SemanticValidationException e) {
            throw new RuntimeException(e);
        }
        return ret;
    }

}
