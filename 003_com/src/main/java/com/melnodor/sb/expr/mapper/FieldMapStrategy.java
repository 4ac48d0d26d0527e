/*
 * Builds the expressions that turn a tuple laid out by an input schema into one laid out by an
 * output schema. The constructor fixes the two schemas, an out-to-in index array, the
 * captured-schema map, the coercion options and one capture option. Each generate method walks the
 * output fields, reads each field's input index from the array, and picks a strategy by the
 * capture option; each strategy falls back to a plain coercing field mapping. sameAsOutputSchema
 * lets the value-producing methods return their inputs unchanged when no remapping is needed.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.CompleteDataType.CaptureType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.capture.CapturedFieldsExpr;
import com.melnodor.sb.expr.capture.ExpandedFieldExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.Set;

/**
 * Given an input schema, a new output schema, an ordered array mapping elements of the output
 * schema to their equivalent positions in the input, and a CapturedSchemas Map, find the proper
 * easiest generation CExprs that <strong>produce</strong> a tuple according to the outputschema.
 */
public class FieldMapStrategy
{
    /**
     * Index value for an output field with no input source; the vanilla path turns it into a typed
     * null of the output field's type.
     */
    static final int NO_MATCH = -1;
    /**
     * Index value for a capture output field assembled from several input fields; only the
     * flat-to-raw path handles it, and the vanilla path throws on it.
     */
    static final int EXTRA = -2;
    
    private final Schema inputSchema;
    /**
     * Indexed by output field index, each entry is an input field index, NO_MATCH or EXTRA. For
     * example {2, -1} makes output field 0 read input field 2 and output field 1 a null.
     */
    private final int[] outToInIndexMap;
    private final Schema outputSchema;
    private final CapturedSchemas capturedSchemaMap;
    private final Set<CoercionOptions> options;
    /**
     * Selects the branch in generateCExprFromInput; any value other than the four capture cases
     * uses the vanilla mapping.
     */
    private final CoercionOptions captureOption;

    /**
     * 
     * @param input Input schema
     * @param output Output schema
     *        Each <em>position</em> in the OUTPUT Schema maps to that <strong>value</strong> 
     *        in the <em>INPUT Schema</em> 
     */
    public FieldMapStrategy(Schema input, Schema output, int[] order, CapturedSchemas schemas, 
        Set<CoercionOptions> options, CoercionOptions captureOption)
    {
        this.inputSchema = input;
        this.outToInIndexMap = order;
        this.outputSchema = output;
        this.capturedSchemaMap = schemas;
        this.options = options;
        this.captureOption = captureOption;
    }
    
    public Schema getInputSchema()
    {
        return this.inputSchema;
    }
    
    public Schema getOutputSchema()
    {
        return this.outputSchema;
    }
    
    /**
     * Returns the very same input array when no remapping is needed; otherwise it calculates each
     * output field's expression, in output field order, inside genCtxt.
     */
    public CValue[] generateCValuesFromInput(CValue[] inputArgs, GenerationContext genCtxt)
    {
        if (sameAsOutputSchema())
            return inputArgs;
        CExprList uncalculated = generateCExprsFromInput(inputArgs);
        CValue[] ret = new CValue[uncalculated.size()];
        for (int i = 0; i < uncalculated.size(); ++i)
            ret[i] = uncalculated.get(i).calculate(genCtxt);
        return ret;
    }
    
    /**
     * Same calculation as generateCValuesFromInput, but the results are wrapped together with the
     * index map; the pass-through case builds the list without it.
     */
    public CExprList generateCValuesFromInputRequiredOnly(CValue[] inputArgs, GenerationContext genCtxt)
    {
        if (sameAsOutputSchema())
            return new CExprList(inputArgs);
        CExprList uncalculated = generateCExprsFromInput(inputArgs);
        CValue[] ret = new CValue[uncalculated.size()];
        for (int i = 0; i < uncalculated.size(); ++i)
            ret[i] = uncalculated.get(i).calculate(genCtxt);
        return new CExprList(outToInIndexMap, ret);
    }
    
    
    public CExprList generateCExprsFromInput(List<? extends CExpr> exprs)
    {
        return generateCExprsFromInput(exprs.toArray(new CExpr[exprs.size()]));
    }
    
    public CExprList generateCExprsFromInput(CExpr[] inputArgs)
    {
        // Sized by the output field count and filled through each field's own index, so slot order
        // follows field indexes rather than iteration order. inputArgs must be long enough for
        // every non-negative entry of the map.
        CExpr[] args = new CExpr[outputSchema.getFieldCount()];
        for (Field f : outputSchema.getFields())
            args[f.getIndex()] = generateCExprFromInput(f, inputArgs);
        return new CExprList(args);
    }
    
    private CExpr generateCExprFromInput(Field outputField, CExpr[] inputArgs)
    {
        // May be NO_MATCH or EXTRA rather than a real index; each strategy decides what to do with
        // those.
        int inputIndex = outToInIndexMap[outputField.getIndex()];
        switch (captureOption)
        {
        case CAPTURE_FLAT_TO_RAW:
            return generateCExprFromInput_FlatToRaw(outputField, inputIndex, inputArgs);
        case CAPTURE_RAW_TO_FLAT:
            return generateCExprFromInput_RawToFlat(outputField, inputIndex, inputArgs);
        case CAPTURE_RAW_TO_NEST:
            return generateCExprFromInput_RawToNest(outputField, inputIndex, inputArgs);
        case CAPTURE_NEST_TO_RAW:
            return generateCExprFromInput_NestToRaw(outputField, inputIndex, inputArgs);
        default:
            return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
        }
    }

    private CExpr generateCExprFromInput_RawToNest(Field outputField, int inputIndex, CExpr[] inputArgs)
    {
        // Applies only when the source input field is itself a capture; anything else, including
        // negative indexes, goes to the vanilla mapping.
        if (inputIndex >= 0  &&
            inputSchema.getField(inputIndex).getDataType() == DataType.CAPTURE)
        {
            return new RawToNestMappingExpr(outputField.getSchema(), inputArgs[inputIndex]);
        }
        return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
    }

    private CExpr generateCExprFromInput_NestToRaw(Field outputField, int inputIndex, CExpr[] inputArgs)
    {
        // Applies only when the output field is a capture and has a real input source; its capture
        // name selects the nested schema from the captured map.
        if (inputIndex >= 0  &&
            outputField.getDataType() == DataType.CAPTURE)
        {
            CaptureType type = (CaptureType) outputField.getCompleteDataType();
            return new NestToRawMappingExpr(type.getCaptureName(), capturedSchemaMap.get(type.getCaptureName()), inputArgs[inputIndex]);
        }
        return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
    }

    private CExpr generateCExprFromInput_FlatToRaw(Field outputField, int inputIndex, CExpr[] inputArgs)
    {
        // An EXTRA capture field is rebuilt from flat input fields matched by name, in the
        // captured schema's order. For example, capture schema (a, b) over input (b, x, a) takes
        // inputArgs[2] and then inputArgs[0].
        if (inputIndex == EXTRA)
        {
            CType outputFieldType = CUtil.toCType(outputField);
            String captureName = ((CaptureType)outputField.getCompleteDataType()).getCaptureName();
            Schema captureSchema = capturedSchemaMap.get(captureName);
            CExpr[] outputCapturedFields = new CExpr[captureSchema.getFieldCount()];
            for (int i = 0; i < captureSchema.getFieldCount(); ++i)
            {
                Field f = captureSchema.getField(i);
                int indexOfCaptured = inputSchema.getFieldIndex(f.getName());
                outputCapturedFields[i] = inputArgs[indexOfCaptured];
            }
            // The location spans all input arguments, since the result draws on several of them.
            return new CapturedFieldsExpr(Location.superSet(inputArgs), outputFieldType, outputCapturedFields, captureSchema);
        }
        return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
    }
    
    private CExpr generateCExprFromInput_RawToFlat(Field outputField, int inputIndex, CExpr[] inputArgs)
    {
        // Expands a captured input field into this single flat output field, which is looked up by
        // name in the captured schema.
        if (inputIndex >= 0 &&
            inputSchema.getField(inputIndex).getDataType() == DataType.CAPTURE)
        {
            CExpr inputExpr = inputArgs[inputIndex];
            Field inputField = inputSchema.getField(inputIndex);
            CaptureType ext = (CaptureType) inputField.getCompleteDataType();
            try
            {
                // The checked TupleException from the name lookup is rethrown unchecked, so
                // callers of the generate methods never declare it.
                return new ExpandedFieldExpr(inputExpr, capturedSchemaMap.get(ext.getCaptureName()), outputField.getName());
            }
            catch (TupleException e)
            {
                // Should NEVER happen. failed name lookups are ONLY IF the outputschema has field names that don't exist in the input
                // or the actual caught capture schema
                throw new RuntimeException("Bad field name in expanded field expr", e);
            }
        }
        return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
    }


    /**
     * A real index yields a FieldMappedExpr that coerces the input expression to the output type
     * under the stored options; NO_MATCH yields a typed null; EXTRA or any other negative value
     * throws.
     */
    private CExpr generateCExprFromInput_Vanilla(Field outputField, int inputIndex, CExpr[] inputArgs)
    {
        CType outputFieldType = CUtil.toCType(outputField);
        if (inputIndex >= 0 )
        {
            CExpr inputExpr = inputArgs[inputIndex];
            return makeFieldMappedExpr(inputExpr.getLocation(), outputFieldType, inputExpr, options, capturedSchemaMap);
        }
        else if (inputIndex == NO_MATCH)
            return outputFieldType.createNullValue();
        else
           throw new RuntimeException("Unhandled input index, when generating cexprs: " +  inputIndex);
    }

    
    public boolean sameAsOutputSchema()
    {
        // True only when the output has the same fields as the input and either capturing is off
        // or the output has no capture field; a capture in the output while capturing forces false
        // even if the fields match.
        if ((captureOption == FieldMapUtil.NOT_CAPTURING_PLACEHOLDER)
                || (! SchemaUtil.hasCapture(outputSchema)))
            if (outputSchema.sameFieldsAs(inputSchema))
                return true;
            else
                return false;
        else 
            return false;
    }
    
    private static CExpr makeFieldMappedExpr(Location loc, CType type, CExpr child, 
                Set<CoercionOptions> options, CapturedSchemas schemaMap)
    {
        return new FieldMappedExpr(loc, type, child, options, schemaMap);
    }
}
