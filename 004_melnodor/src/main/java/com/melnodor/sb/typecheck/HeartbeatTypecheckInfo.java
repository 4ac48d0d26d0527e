package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.operators.HeartbeatGenerator;
import com.melnodor.sb.util.LocatedString;

/**
 * The type check information of a heartbeat: input tuples pass through, and when no tuple has
 * come for "period" (with "slack" for late tuples) a tuple whose only non-null field is the
 * timestamp field is emitted.
 */
public class HeartbeatTypecheckInfo extends TypecheckInfo {

    private final LocatedString timestampField;
    private final IntervalExpr period;
    private final IntervalExpr slack;
    private final StorageMethod dataStorageMethod;

    public HeartbeatTypecheckInfo(Schema outputSchema, LocatedString timestampField, IntervalExpr period,
            IntervalExpr slack, StorageMethod dataStorageMethod) {
        super(outputSchema);
        this.timestampField = timestampField;
        this.period = period;
        this.slack = slack;
        this.dataStorageMethod = dataStorageMethod;
    }

    /**
     * The output schema: that of the input, which carries the timestamp field at timestampField.
     */
    public static Schema createOutputSchema(Schema inputSchema, int timestampField) {
        assert timestampField < inputSchema.getFieldCount();
        return inputSchema;
    }

    /** The position of the timestamp field in the output. */
    public int getFieldIndex() {
        return getOutputSchema(0).getFieldIndex(timestampField.getString());
    }

    public IntervalExpr getPeriod() {
        return period;
    }

    /** Null when no slack is given. */
    public IntervalExpr getSlack() {
        return slack;
    }

    @Override
    public OpGenerator createGenerator() {
        return new HeartbeatGenerator();
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return dataStorageMethod;
    }
}
