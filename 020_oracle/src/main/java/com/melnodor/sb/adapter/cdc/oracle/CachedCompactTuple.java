/*
 * Builds one output tuple from the parser's schema and hands out sub-tuples for its "MetaData" and
 * "Record" fields. The parser's flags decide each field's mode: one sub-tuple reused on every
 * call, or a list that gets a fresh element per call. Callers fill whatever getMetaTuple and
 * getRecordTuple return, then call finalizeTuple once to write those into the parent and receive
 * it.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

public class CachedCompactTuple {

    private Tuple tuple;
    private List<Tuple> recordTuples;
    private List<Tuple> metaTuples;

    private Tuple recordTuple;
    private Tuple metaTuple;

    private LogMinerParser logMinerParser;

    /**
     * Exactly one of metaTuples/metaTuple and one of recordTuples/recordTuple is set here, picked
     * by the same parser flags that the getters and finalizeTuple read again later.
     */
    public CachedCompactTuple(LogMinerParser logMinerParser) throws TupleException {
        this.logMinerParser = logMinerParser;
        tuple = logMinerParser.getSchema().createTuple();
        if (logMinerParser.getCompactUpdates()) {
            metaTuples = new ArrayList<>();
        } else {
            metaTuple = tuple.getAllocatedTuple("MetaData");
        }
        if (!logMinerParser.isGenericSchema()) {
            recordTuple = tuple.getAllocatedTuple("Record");
        } else {
            recordTuples = new ArrayList<>();
        }
    }

    public Tuple getMetaTuple() throws TupleException {
        if (logMinerParser.getCompactUpdates()) {
            Tuple metaTuple = tuple.getSchema()
                    .getField("MetaData")
                    .getElementType()
                    .getSchema()
                    .createTuple();
            // Each call appends a new element, so calling this twice yields two MetaData entries
            // in the final list.
            metaTuples.add(metaTuple);
            return metaTuple;
        } else {
            return metaTuple;
        }
    }

    public Tuple getRecordTuple() throws TupleException {
        if (logMinerParser.isGenericSchema()) {
            Tuple record = tuple.getSchema()
                    .getField("Record")
                    .getElementType()
                    .getSchema()
                    .createTuple();
            recordTuples.add(record);
            return record;
        } else {
            // The same instance comes back on every call, so values written through successive
            // calls overwrite each other.
            return recordTuple;
        }
    }

    public Tuple finalizeTuple() throws StreamBaseException {
        if (logMinerParser.isGenericSchema()) {
            tuple.setList("Record", recordTuples);
        } else {
            tuple.setTuple("Record", recordTuple);
        }
        // MetaData is written here only in compact mode; otherwise the parent keeps the sub-tuple
        // allocated in the constructor.
        if (logMinerParser.getCompactUpdates()) {
            tuple.setList("MetaData", metaTuples);
        }
        return tuple;
    }
}
