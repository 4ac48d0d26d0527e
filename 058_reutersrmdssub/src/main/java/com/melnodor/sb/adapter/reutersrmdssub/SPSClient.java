/*
 * Converts an OMM map received for the Service Provider Status model into output tuples. Each map
 * entry must hold a field list, which the inherited field-entry logic copies into a tuple built
 * from the target field's sub-schema, along with the entry's Key and Action. The target field's
 * type decides the output: a TUPLE field sends one output tuple per entry, and a LIST field
 * gathers all entries into a single list. AbstractMessageClient supplies the shared logic, and
 * this class adds the model number and name.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMIterable;
import com.reuters.rfa.omm.OMMMap;
import com.reuters.rfa.omm.OMMMapEntry;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class SPSClient extends AbstractMessageClient {

    private final String className = "SPSClient";

    @Override
    public String getClassName() {
        return "SPSClient";
    }

    /**
     * Returned by getMessageModel; the number is used as it stands.
     */
    public static final short MESSAGE_MODEL = 11;

    /**
     *
     * @param adapter  The adapter
     * @param logger  The adapter's logger instance
     */
    public SPSClient(ReutersRMDSSubscribe adapter, Logger logger) {
        super(adapter);
        this.logger = logger;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.adapter.reutersrmdssub.AbstractMessageClient#getMessageModel()
     */
    @Override
    protected short getMessageModel() {
        return MESSAGE_MODEL;
    }

    @Override
    protected String getMessageModelName() {
        return "Service Provider Status";
    }

    @Override
    protected boolean populateTupleWithMapInfo(Tuple tuple, String sbFieldName,
                                               OMMMap ommMap, FieldDictionary dictionary, String service, Subscription sub) throws TupleException,
            StreamBaseException {
        // If the output schema lacks the target field, the method logs a warning and returns
        // false, so the caller gets no data for this map instead of an exception.
        Schema.Field mapField = null;
        try {
            mapField = tuple.getSchema().getField(sbFieldName);
        } catch (TupleException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Tuple exception looking up field " + sbFieldName, e);
            }
            warnSBFieldMissing(sbFieldName);
            return false;
        }

        boolean thinTupleMode = false;
        Schema subTupleSchema = null;
        DataType type = mapField.getDataType();
        // Thin mode is chosen by the field's schema type alone.
        if (type == DataType.TUPLE) {
            subTupleSchema = mapField.getSchema();
            thinTupleMode = true;
        } else if (type == DataType.LIST) {
            subTupleSchema = mapField.getElementType().getSchema();
        } else {
            logger.warn("Invalid type " + type + " found for OMMMap." +
                        " OMMMap types must be specified as a List of Tuples in the output schema" +
                        " for normal output and Tuple for thin tuple output");
            return false;
        }

        boolean emitTuple = false;
        List<Tuple> list = new ArrayList<Tuple>();
        Iterator<?> itr = ommMap.iterator();

        while (itr.hasNext()) {
            OMMMapEntry mapEntry = (OMMMapEntry) itr.next();
            Tuple elementTuple = subTupleSchema.createTuple();

            // 132 is the OMM field list data type
            if (mapEntry.getDataType() != 132) {
                logger
                        .warn("Invalid data type inside " + sbFieldName
                              + ". Data type must of FIELD_LIST");
                // A skipped entry does not set emitTuple, so a map containing only such entries
                // returns false.
                continue;
            }

            populateTupleFromFieldEntries((OMMIterable) mapEntry.getData(), elementTuple, dictionary, service, sub);

            // Key and Action are looked up outside the try block above, so a TupleException from a
            // sub-schema without those fields is not caught by that handler.
            populateTupleStringField(elementTuple, subTupleSchema.getField("Key"),
                    mapEntry.getKey().toString());

            populateTupleStringField(elementTuple, subTupleSchema.getField("Action"),
                    getActionString(mapEntry.getAction()));
            
            if (thinTupleMode) {
                // The same outer tuple is overwritten and sent once per entry, so each sent tuple
                // holds only the current entry.
                tuple.setTuple(sbFieldName, elementTuple);
                adapter.sendOutput(adapter.getMarketDataOutputPort(), tuple);
            } else {
                list.add(elementTuple);
            }
            emitTuple = true;
        }

        // Example: a map has three entries and one of them is not a field list. List mode stores a
        // two-element list, while thin mode has already sent two tuples. An empty map leaves the
        // field unset and returns false.
        if (emitTuple && !thinTupleMode) {
            tuple.setList(sbFieldName, list);
        }

        return emitTuple;
    }

    private String getActionString(byte action) {
        return OMMMapEntry.Action.toString(action);
    }

    /**
     *
     * @param args - command line parameters
     */
    public static void main(String[] args) {
        // Delegates entirely to the adapter's own main.
        ReutersRMDSSubscribe.main(args);
    }
}
