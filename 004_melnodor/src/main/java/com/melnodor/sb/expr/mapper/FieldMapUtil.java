/*
 * Static helpers that create field-map builders and strategies for union, superset and direct
 * schema mappings. The union and superset helpers first compute the output schema from the given
 * schemas under a set of coercion options. They then hand that schema and the same options to a
 * new FieldMapBuilder. The map helpers skip that step: they build directly against a given
 * destination schema and return the built strategy for one source. Inputs without an explicit name
 * get a one-based default label.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.google.common.collect.Sets;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.util.LocatedItem;

import java.util.EnumSet;
import java.util.Set;

public class FieldMapUtil {
    /**
     * FieldMapStrategy compares its capture option against this value to tell when no capture
     * conversion is active.
     */
    static final SchemaUtil.CoercionOptions NOT_CAPTURING_PLACEHOLDER = SchemaUtil.CoercionOptions.NOTHING;
    
    /**
     * Holds the names of the sequence-id and row-modify-count metadata entries.
     */
    static final Set<String> METADATA_FIELDS =  Sets.newHashSet(
        MetaDataEntry.SEQ_ID.getName(),
        MetaDataEntry.ROW_MODIFY_COUNT.getName()
    );

    /**
     * The label is one-based, so index 0 gives "input #1".
     */
    public static String getDefaultInputName(final int index) {
        return "input #" + (index + 1);
    }
    
    /** The schema the schemas map to with the options. */
    private static Schema outputSchema(final LocatedItem loc, final Schema[] schemas,
            final EnumSet<SchemaUtil.CoercionOptions> options) throws TypecheckException {
        try {
            return SchemaUtil.computeOutputSchema(loc, schemas, options, null, null);
        } catch (TypecheckException e) {
            // TypecheckException passes through unchanged; other semantic validation failures are
            // wrapped with the location.
            throw e;
        } catch (SemanticValidationException e) {
            throw new TypecheckException(loc, e);
        }
    }

    /**
     * Creates a union FieldMapBuilder without allowing automatic field name mismatch resolution
     * via UNILATERAL coercions.
     */
    public static FieldMapBuilder strictUnion(final LocatedItem loc, final String outputName, final Schema... schemas) throws TypecheckException {
        // An empty option set allows no coercions, so the schemas must agree as they stand.
        final EnumSet<SchemaUtil.CoercionOptions> options = EnumSet.noneOf(SchemaUtil.CoercionOptions.class);
        final Schema output = outputSchema(loc, schemas, options);
        // Null is passed for the captured-schema bindings, since union builders carry none.
        return new FieldMapBuilder(loc, output, outputName, options, null);
    }
    
    /**
     * Creates a union FieldMapBuilder without allowing automatic field name mismatch resolution
     * via UNILATERAL coercions.
     */
    public static FieldMapBuilder strictUnion(final LocatedItem loc, final Schema... schemas) throws TypecheckException {
        return strictUnion(loc, getDefaultInputName(0), schemas);
    }
    
    /**
     * Creates a union FieldMapBuilder, allowing subset schemas to be mapped to
     * their superset (or by default, type coercions).
     */
    public static FieldMapBuilder looseUnion(final LocatedItem loc, final Schema... schemas) throws TypecheckException {
        // SUPERSET lets a schema with fewer fields map to the computed output.
        final EnumSet<SchemaUtil.CoercionOptions> options = EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET);
        final Schema output = outputSchema(loc, schemas, options);
        return new FieldMapBuilder(loc, output, getDefaultInputName(0), options, null);
    }
    
    public static FieldMapBuilder strictSuperset(final LocatedItem loc, final Schema target, final Schema source) throws TypecheckException {
        final EnumSet<SchemaUtil.CoercionOptions> options = EnumSet.of(SchemaUtil.CoercionOptions.STRICT_SUPERSET);
        // The target comes first and the source second in the schema array used to compute the
        // output.
        final Schema output = outputSchema(loc, new Schema[] {target, source}, options);
        return new FieldMapBuilder(loc, output, getDefaultInputName(0), options, null);
    }
    
    public static FieldMapStrategy map(final LocatedItem loc, final Schema sourceSchema, final String sourceName,
    		final Schema destinationSchema, final String destinationName,
    		final Set<SchemaUtil.CoercionOptions> options, final CapturedSchemas bindings) throws TypecheckException {
        final FieldMapBuilder builder = new FieldMapBuilder(loc, destinationSchema, destinationName, options, bindings);
        // Builds the strategy for the single source schema. The overload below passes a set of
        // required field names in place of the 0, and may also throw TupleException.
        return builder.build(sourceSchema, sourceName, 0);
    }

    public static FieldMapStrategy map(final LocatedItem loc, final Schema sourceSchema, final String sourceName,
            final Schema destinationSchema, final String destinationName,
            final Set<SchemaUtil.CoercionOptions> options, final CapturedSchemas bindings, final Set<String> requiredFields) throws TypecheckException, TupleException {
        final FieldMapBuilder builder = new FieldMapBuilder(loc, destinationSchema, destinationName, options, bindings);
        return builder.build(sourceSchema, sourceName, requiredFields);
    }
}
