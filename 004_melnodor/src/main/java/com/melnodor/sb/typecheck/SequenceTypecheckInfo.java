/*
 * Builds the output schemas for a sequence operator, which adds a LONG field to every input.
 * Output schema i is input schema i with a LONG field named fieldName appended. When an interval
 * is given, one more schema is appended carrying the heartbeat field and an optional delta field,
 * and the heartbeat type is recorded. The generator is a SequenceGenerator, and StreamSQL printing
 * only adds a warning line.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operators.SequenceGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequenceTypecheckInfo extends TypecheckInfo {
    
    /**
     * Construct the typecheck info.  If interval is not null, then
     * heartbeatFieldName must be non-empty and non null and must
     * resolve to a field of the first input schema.
     * 
     */
    public SequenceTypecheckInfo(List<Schema> inputSchemas, 
            LocatedString fieldName,
            Interval interval,
            String heartbeatFieldName,
            boolean catchUp,
            String deltaFieldName,
            StorageMethod storageMethod) {
        this.fieldName = fieldName;
        this.interval = interval;
        this.heartbeatFieldName = heartbeatFieldName;
        this.catchUp = catchUp;
        this.storageMethod = storageMethod;
        this.deltaFieldName = deltaFieldName;
        
        List<Schema> outputSchemas = new ArrayList<Schema>();
        // For example, inputs (x, y) and (z) with field name "seq" give outputs (x, y, seq) and
        // (z, seq); with an interval, a third schema follows.
        for (int i=0; i < inputSchemas.size(); i++) {
            List<Schema.Field> outputFields = new ArrayList<Schema.Field>();
            outputFields.addAll(Arrays.asList(inputSchemas.get(i).getFields()));
            outputFields.add(Schema.createField(DataType.LONG, fieldName.getString()));
            outputSchemas.add(new Schema(null, outputFields));
        }
        // These asserts run only when assertions are enabled; otherwise a null or empty heartbeat
        // name goes straight to getField.
        if (interval != null) {
            assert(heartbeatFieldName != null && !"".equals(heartbeatFieldName));
            
            assert(inputSchemas.size() > 0);
            try {
                // The heartbeat field and its type come from the first input schema only; without
                // an interval heartbeatFieldType stays null.
                Schema.Field modelField = inputSchemas.get(0).getField(this.heartbeatFieldName);
                this.heartbeatFieldType = CUtil.toCType(modelField);
                List<Schema.Field> fields = new ArrayList<Schema.Field>();
                // The heartbeat field comes first, then the optional delta field
                fields.add(new Schema.Field(modelField));
                if (deltaFieldName != null) {
                    // The delta field takes the same data type as the heartbeat field.
                    fields.add(Schema.createField(modelField.getDataType(), deltaFieldName));
                    
                }
                // The heartbeat schema follows the per-input output schemas
                outputSchemas.add(new Schema(null, fields));
            } catch (TupleException e) {
                // Typecheck is expected to have rejected a missing heartbeat field, so this is
                // rethrown unchecked.
                throw new RuntimeException("The fact that the heartbeat field isn't in the schema should have been caught by typecheck", e);
            }
        }
        setOutputSchemas(outputSchemas);
    }

    public SequenceTypecheckInfo(List<Schema> inputSchemas, LocatedString fieldName, StorageMethod storageMethod) {
        // With no interval, heartbeat name or delta name, only the per-input schemas are built,
        // and catchUp is false.
        this(inputSchemas, fieldName, null, null, false, null, storageMethod);
    }

    public String getFieldName() {
        return fieldName.getString();
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }
    
    @Override
	protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // Unlike an unsupported conversion that throws, this only records a line warning naming
        // the sequence field.
        rep.addLineWarning(Msg.format("The sequence operator is not supported in StreamSQL.  Would add sequence field {0}", new Object[] { fieldName }));
    }

    public Interval getInterval() {
        return interval;
    }

    public String getHeartbeatFieldName() {
        return heartbeatFieldName;
    }

    public CType getHeartbeatFieldType() {
        return heartbeatFieldType;
    }

    public boolean shouldCatchUp() {
        return catchUp;
    }

    public String getDeltaFieldName() {
        return deltaFieldName;
    }

    @Override
    public OpGenerator createGenerator() {
        return new SequenceGenerator();
    }

    private final LocatedString fieldName;
    private final Interval interval;
    private final String heartbeatFieldName;
    /**
     * Not final because it is assigned only inside the interval branch.
     */
    private CType heartbeatFieldType;
    private final boolean catchUp;
    private final String deltaFieldName;
    private final StorageMethod storageMethod;
}
