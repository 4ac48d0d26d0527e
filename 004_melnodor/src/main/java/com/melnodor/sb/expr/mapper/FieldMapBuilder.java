package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Makes the {@link FieldMapStrategy}s that copy tuples of input schemas into tuples of one output
 * schema: each output field takes the input field of the same name, or null. With capture
 * options, capture fields of the output hold the input fields the output lacks (their schema is
 * bound in the captured schemas), or capture fields of the input are spread into output fields.
 */
public class FieldMapBuilder {

    private final LocatedItem loc;
    private final Schema outputSchema;
    private final String outputName;
    private final Set<SchemaUtil.CoercionOptions> options;
    private final CapturedSchemas bindings;
    private final SchemaUtil.CoercionOptions captureOption;

    /**
     * @param outputName how the output is called in messages
     * @param bindings the schemas of the capture types, which a mapping may add to; may be null
     */
    public FieldMapBuilder(LocatedItem loc, Schema outputSchema, String outputName,
            Set<SchemaUtil.CoercionOptions> options, CapturedSchemas bindings) {
        this.loc = loc;
        this.outputSchema = outputSchema;
        this.outputName = outputName;
        this.options = options;
        this.bindings = bindings == null ? new CapturedSchemas() : bindings;
        this.captureOption = SchemaUtil.CoercionOptions.findCaptureOption(options);
    }

    public Schema getOutputSchema() {
        return outputSchema;
    }

    /** One mapping per input, input i called "input #i+1". */
    public FieldMapStrategy[] build(Schema... inputs) throws TypecheckException {
        return build(loc, inputs);
    }

    public FieldMapStrategy[] build(LocatedItem where, Schema... inputs) throws TypecheckException {
        FieldMapStrategy[] ret = new FieldMapStrategy[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            ret[i] = build(inputs[i], FieldMapUtil.getDefaultInputName(i), i, where);
        }
        return ret;
    }

    public FieldMapStrategy build(Schema input, String inputName, int index) throws TypecheckException {
        return build(input, inputName, index, loc);
    }

    /**
     * The mapping of one input.
     * @param index the input's position, for messages
     */
    public FieldMapStrategy build(Schema input, String inputName, int index, LocatedItem where) throws TypecheckException {
        int[] order = new int[outputSchema.getFieldCount()];
        for (Schema.Field out : outputSchema.getFields()) {
            order[out.getIndex()] = inputIndex(input, inputName, out, where);
        }
        if (captureOption == SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW) {
            bindCaptures(input, inputName, where);
        }
        return new FieldMapStrategy(input, outputSchema, order, bindings, options, captureOption);
    }

    /**
     * The mapping of one input, which must have every field of requiredFields that the output has.
     */
    public FieldMapStrategy build(Schema input, String inputName, Set<String> requiredFields)
            throws TypecheckException, TupleException {
        for (String name : requiredFields) {
            if (outputSchema.hasField(name) && !input.hasField(name)) {
                throw new TupleException(Msg.format("{0} has no field {1}, which {2} needs", inputName, name, outputName));
            }
        }
        return build(input, inputName, 0, loc);
    }

    private int inputIndex(Schema input, String inputName, Schema.Field out, LocatedItem where) throws TypecheckException {
        int ret = input.getFieldIndex(out.getName());
        if (ret >= 0) {
            Schema.Field in = input.getField(ret);
            if (!mappable(in.getCompleteDataType(), out.getCompleteDataType())) {
                throw new TypecheckException(where, Msg.format("Field {0} of {1} is of type {2}, which cannot be put in field {0} of {3}, of type {4}",
                        out.getName(), inputName, in.getCompleteDataType(), outputName, out.getCompleteDataType()));
            }
            return ret;
        }
        if (captureOption == SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW && out.getDataType() == DataType.CAPTURE) {
            return FieldMapStrategy.EXTRA;
        }
        if (captureOption == SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT) {
            for (Schema.Field in : input.getFields()) {
                if (in.getDataType() == DataType.CAPTURE) {
                    Schema captured = bindings.get(((CompleteDataType.CaptureType) in.getCompleteDataType()).getCaptureName());
                    if (captured != null && captured.hasField(out.getName())) {
                        return in.getIndex();
                    }
                }
            }
        }
        return FieldMapStrategy.NO_MATCH;
    }

    /** Whether values of type in can be put in a field of type out. */
    private boolean mappable(CompleteDataType in, CompleteDataType out) {
        if (in.equals(out) || in.getDataType() == DataType.CAPTURE || out.getDataType() == DataType.CAPTURE) {
            return true;
        }
        return out.equals(CompleteDataType.findSuperType(in, out))
                || (in.getDataType() == out.getDataType()
                        && (in.getDataType() == DataType.TUPLE || in.getDataType() == DataType.LIST));
    }

    /**
     * The capture fields of the output hold the input fields the output lacks: binds each capture
     * type to their schema, or checks that it is already bound to it.
     */
    private void bindCaptures(Schema input, String inputName, LocatedItem where) throws TypecheckException {
        List<Schema.Field> rest = new ArrayList<Schema.Field>();
        for (Schema.Field in : input.getFields()) {
            boolean metadata = options.contains(SchemaUtil.CoercionOptions.IGNORE_METADATA_FIELDS_FOR_CAPTURE)
                    && FieldMapUtil.METADATA_FIELDS.contains(in.getName());
            if (!outputSchema.hasField(in.getName()) && !metadata) {
                rest.add(in);
            }
        }
        Schema captured = new Schema(null, rest);
        for (Schema.Field out : outputSchema.getFields()) {
            if (out.getDataType() != DataType.CAPTURE) {
                continue;
            }
            String name = ((CompleteDataType.CaptureType) out.getCompleteDataType()).getCaptureName();
            Schema bound = bindings.get(name);
            if (bound == null) {
                bindings.put(name, captured);
            } else if (!bound.sameFieldsAs(captured)) {
                throw new TypecheckException(where, Msg.format("The fields {0} of {1} do not match capture type {2} ({3})",
                        captured.toHumanString(), inputName, name, bound.toHumanString()));
            }
        }
    }
}
