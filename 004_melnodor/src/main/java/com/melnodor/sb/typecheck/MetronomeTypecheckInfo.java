/*
 * Holds the typecheck result for a metronome that emits timestamp tuples: its interval, time
 * source, drop-delayed flag, tuple limit and storage method. The constructor decides once whether
 * the interval must be re-evaluated later. The class also prints the CREATE METRONOME statement
 * and supplies the metronome generator.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CIntValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.MetronomeGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetronomeTypecheckInfo extends TypecheckInfo {
    public static final int UNSET = -1;

    private final IntervalExpr interval;
    private final NowImplementation nowImpl;
    private final Loc<Boolean> dropDelayedEvents;
    private final int maxTuples;
    private final boolean needReEval;
    private final StorageMethod dataStorageMethod;

    public MetronomeTypecheckInfo(Schema schema, IntervalExpr interval, NowImplementation nowImpl,
                                  Loc<Boolean> dropDelayedEvents, int maxTuples, StorageMethod sm) {
        super(schema);
        this.interval = interval;
        this.nowImpl = nowImpl;
        this.dropDelayedEvents = dropDelayedEvents;
        this.maxTuples = maxTuples;
        this.dataStorageMethod = sm;
        // A null interval never needs re-evaluation. Otherwise re-evaluation is needed only when
        // no value was computed during typecheck and the interval cannot be evaluated statically.
        if (interval == null) {
            needReEval = false;
        } else {
            // If not statically knowable, the interval needs to be re-evaluated
            needReEval = interval.getIntervalEvaluatedForTypecheck() == null &&
                         ! interval.isStaticallyEvaluatable();
        }
    }

    public boolean intervalNeedsReEvaluating() {
        return needReEval;
    }

    public int getMaxTuples() {
        return maxTuples;
    }

    public IntervalExpr getInterval() {
        return interval;
    }

    public NowImplementation getNowImpl() {
        return nowImpl;
    }

    public Loc<Boolean> getDropDelayedEvents() {
        return dropDelayedEvents;
    }

    /** Retrieve storage method configuration for subclasses */
    @Override
    public StorageMethod getDataStorageMethod() {
        return dataStorageMethod;
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        Map<String, String> paramMap = new HashMap<String, String>();
        // The parameter is added only when the flag is true, so its printed value is always
        // "true"; when the flag is false no parameter is written at all.
        if (dropDelayedEvents.getValue()) {
            paramMap.put("dropdelayed", String.valueOf(dropDelayedEvents.getValue() ? true : false));
        }

        // The metronome's field name is the first field of the output stream's schema, which
        // matches the single timestamp field that makeSchema builds.
        rep.print("CREATE METRONOME ").printStreamName(operator.getOutput(0).getStream())
            .print(" (").printIdentifier(operator.getOutput(0).getStream().getSchema().getField(0).getName())
            .print(", ").printIntervalExpr(interval).print(")")
            .printWithParameters(paramMap);
    }

    @Override
    public boolean declareOutputsInSQL() {
        return false;
    }

    /**
     * Builds a one-field schema whose only field is a timestamp with the given name.
     */
    public static Schema makeSchema(LocatedString fieldName)
            throws TypecheckException {
        List<Field> fields = new ArrayList<Field>();
        fields.add(CType.TIMESTAMP.toField(fieldName));
        return new Schema(null, fields);
    }

    /**
     * The default tag is the integer literal 0.
     */
    public CValue defaultTag() {
        return CIntValue.literal(0);
    }

    @Override
    public OpGenerator createGenerator() {
        return new MetronomeGenerator();
    }
}
