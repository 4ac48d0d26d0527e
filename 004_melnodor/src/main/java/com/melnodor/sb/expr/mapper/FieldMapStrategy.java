/*
 * Maps tuples of an input schema onto an output schema by building one expression per output
 * field. The index map says, for each output field, which input slot feeds it. A non-negative
 * index maps that input through a coercing expression. NO_MATCH yields a typed null. EXTRA is only
 * acceptable in flat-to-raw capture mode, where the capture is assembled from input fields by
 * name. The capture option selects which of the five per-field strategies runs. When input and
 * output schemas already match, callers receive the inputs back without any mapping.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.CompleteDataType.CaptureType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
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
 * The logic and necessary rules to create an output schema.  
 * This is normally created with a FieldMapBuilder.  Once an
 * object is created, it is immutable.
 * 
 */
public class FieldMapStrategy {

    /** The index was not found in the input schema. Treat as NULL. */
    static final int NO_MATCH = -1;
    /** An input field is not mapped to any output field. */
    static final int EXTRA = -2;
    
    private final Schema inputSchema;
    /**
     * Indexed by output field index; each entry is an input field index, NO_MATCH or EXTRA. For
     * example, {2, -1} feeds output field 0 from input 2 and makes output field 1 null.
     */
    private final int[]  outToInIndexMap;
    private final Schema outputSchema;
    /**
     * Looked up by capture name to find the schema of the fields a capture field holds.
     */
    private final CapturedSchemas capturedSchemaMap;
    private final Set<SchemaUtil.CoercionOptions> options;
    /**
     * Selects the per-field strategy in generateCExprFromInput; the NOTHING placeholder means no
     * capture conversion.
     */
    private final SchemaUtil.CoercionOptions captureOption;
    
    /**
     * Stores the given schemas, map and options by reference, with no copying or checks.
     */
    public FieldMapStrategy(Schema input, Schema output, int[] order,
    		CapturedSchemas schemas, Set<SchemaUtil.CoercionOptions> options, 
    		SchemaUtil.CoercionOptions captureOption) {
        this.inputSchema   = input;
        this.outToInIndexMap = order;
        this.outputSchema  = output;
        this.capturedSchemaMap = schemas;
        this.options = options;
        this.captureOption = captureOption;
    }
    
    public Schema getInputSchema() {
		return inputSchema;
	}

	public Schema getOutputSchema() {
		return outputSchema;
	}

	/**
	 * Returns the very same inputArgs array when the schemas already match. Otherwise it builds
	 * the per-field expressions and calculates each one against genCtxt, in output field order.
	 */
	public CValue[] generateCValuesFromInput(CValue[] inputArgs, GenerationContext genCtxt) {
    	if (sameAsOutputSchema()) {
    		return inputArgs;
    	}
    	final CExprList uncalculated = generateCExprsFromInput(inputArgs);
    	final CValue[] ret = new CValue[uncalculated.size()];
    	for (int i = 0; i < uncalculated.size(); i++) {
    		ret[i] = uncalculated.get(i).calculate(genCtxt);
    	}
    	return ret;
	}
    
	/**
	 * Calculates the values like the method above, but pairs them with the output-to-input index
	 * map in the returned list. When the schemas match, it wraps the inputs alone, with no map.
	 */
	public CExprList generateCValuesFromInputRequiredOnly(CValue[] inputArgs, GenerationContext genCtxt) {
    	if (sameAsOutputSchema()) {
    		return new CExprList(inputArgs);
    	}
    	final CExprList uncalculated = generateCExprsFromInput(inputArgs);
    	final CValue[] ret = new CValue[uncalculated.size()];
    	for (int i = 0; i < uncalculated.size(); i++) {
    		ret[i] = uncalculated.get(i).calculate(genCtxt);
    	}
		return new CExprList(outToInIndexMap, ret);
	}
	
	public CExprList generateCExprsFromInput(final List<? extends CExpr> exprs) {
		return generateCExprsFromInput(exprs.toArray(new CExpr[exprs.size()]));
	}
	
    /**
     * The result array is sized by the output field count and filled by each field's own index.
     * Input expressions are read by position, so inputArgs must follow the input schema's field
     * order.
     */
    public CExprList generateCExprsFromInput(final CExpr[] inputArgs) {
   		final CExpr[] args = new CExpr[outputSchema.getFieldCount()];
   		for (final Field f : outputSchema.getFields()) {
   			args[f.getIndex()] = generateCExprFromInput(f, inputArgs);
   		}
    	return new CExprList(args);
    }

    private CExpr generateCExprFromInput(final Field outputField, final CExpr[] inputArgs) {
    	final int inputIndex = outToInIndexMap[outputField.getIndex()];

    	// CAPTURE_FLAT_TO_RAW is the only mode that accepts EXTRA. Any other option, including the
    	// not-capturing placeholder, falls through to the vanilla mapping.
    	switch (captureOption) {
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
    private CExpr generateCExprFromInput_RawToNest(final Field outputField, final int inputIndex, final CExpr[] inputArgs) {
    	// Only a present input field of CAPTURE type is wrapped for nesting; every other field
    	// maps normally.
    	if (inputIndex >= 0 && inputSchema.getField(inputIndex).getDataType() == DataType.CAPTURE) {
    		return new RawToNestMappingExpr(outputField.getSchema(), inputArgs[inputIndex]);
    	} else {
    		return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
    	}
    }

    private CExpr generateCExprFromInput_NestToRaw(final Field outputField, final int inputIndex, final CExpr[] inputArgs) {
    	// Applies only when the output field is a capture and an input feeds it. The capture's
    	// schema is found by its capture name.
    	if (inputIndex >= 0 && outputField.getDataType() == DataType.CAPTURE) {
        	final CaptureType type = (CompleteDataType.CaptureType) outputField.getCompleteDataType();
        	return new NestToRawMappingExpr(type.getCaptureName(), capturedSchemaMap.get(type.getCaptureName()), inputArgs[inputIndex]);
    	} else {
    		return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
    	}
    }

    private CExpr generateCExprFromInput_FlatToRaw(final Field outputField, final int inputIndex, final CExpr[] inputArgs) {
    		// An EXTRA output field is built from the input fields whose names match the capture
    		// schema's fields. Each capture field is looked up in the input schema by name.
    		if (inputIndex == EXTRA) {
        		final CType outputFieldType = CUtil.toCType(outputField);
        		final CaptureType type = (CompleteDataType.CaptureType) outputField.getCompleteDataType();
    			String captureName = type.getCaptureName();
    			final Schema captureSchema = capturedSchemaMap.get(captureName);
    			final CExpr[] outputCapturedFields = new CExpr[captureSchema.getFieldCount()];

        		for (int i = 0; i < captureSchema.getFieldCount(); ++i) {
        			final Field f = captureSchema.getField(i);
        			final int indexOfCaptured = inputSchema.getFieldIndex(f.getName());
        			outputCapturedFields[i] = inputArgs[indexOfCaptured];
        		}
        		return new CapturedFieldsExpr(Location.superSet(inputArgs), outputFieldType, outputCapturedFields, captureSchema);
    		} else {
    			return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
    		}
		}

    private CExpr generateCExprFromInput_RawToFlat(final Field outputField, final int inputIndex, final CExpr[] inputArgs) {
		// A captured input field is expanded into the single output field of the same name, taken
		// from the capture's schema.
		if (inputIndex >= 0 && inputSchema.getField(inputIndex).getDataType() == DataType.CAPTURE) {
			// E->ExpandRawToFlat S1 -> S2
			final CExpr inputExpr = inputArgs[inputIndex];
			final Field inputField = inputSchema.getField(inputIndex);
			final CaptureType ext = (CaptureType) inputField.getCompleteDataType();
			try {
				return new ExpandedFieldExpr(inputExpr, capturedSchemaMap.get(ext.getCaptureName()),
						outputField.getName());
			}
			catch (final TupleException imposible) {
				// The TupleException is rethrown unchecked so this method keeps its signature
				// without a checked exception.
				throw new RuntimeException("Bad field name in expanded field expr", imposible);
			}
		} else {
			return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
		}
	}

    private CExpr generateCExprFromInput_Vanilla(final Field outputField, final int inputIndex, final CExpr[] inputArgs) {
    	final CType outputFieldType = CUtil.toCType(outputField);
		// Each mapped field keeps the input expression's location and is coerced to the output
		// field's type under the shared options.
		if (inputIndex >= 0) {
            // field coming from our input
			final CExpr inputExpr = inputArgs[inputIndex];
        	return makeFieldMappedExpr(inputExpr.getLocation(), outputFieldType, inputExpr, options, capturedSchemaMap);
        } else if (inputIndex == NO_MATCH) {
            return outputFieldType.createNullValue();
        } else {
        	// This is reached by EXTRA, or by any other negative index, outside flat-to-raw mode.
        	throw new RuntimeException("Unhandled input index, when generating cexprs: " + inputIndex);
        }
	}

    public boolean sameAsOutputSchema() {
    	// When a capture mode is active and the output has a capture field, the schemas never
    	// count as the same. This forces the mapping path, even when the field lists compare
    	// equal.
    	if(captureOption != FieldMapUtil.NOT_CAPTURING_PLACEHOLDER && SchemaUtil.hasCapture(outputSchema))
    		return false;
       return outputSchema.sameFieldsAs(inputSchema);
    }
    
    private static CExpr makeFieldMappedExpr(final Location loc, final CType type, final CExpr child, final Set<SchemaUtil.CoercionOptions> options, final CapturedSchemas schemaMap) {
        return new FieldMappedExpr(loc, type, child, options, schemaMap);
    }

}
