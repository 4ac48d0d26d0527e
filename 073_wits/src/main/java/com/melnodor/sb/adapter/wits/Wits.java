package com.melnodor.sb.adapter.wits;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.wits.dictionary.Record;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.util.HashMap;
import java.util.Map;

/**
 * StreamBase input adapter for WITS
 */
public class Wits extends WitsBase implements IWits {

    /**
     * Display name.
     */
    private String displayName = "TIBCO StreamBase Adapter For WITS";

    /**
     * Short version of display name.
     */
    private String shortDisplayName = "WITS";

    /**
     * Collection of Wits Record Types this adapter represents.  Will show up as one output port per Wits Record Type
     * in this array
     */
    private String[] recordTypes;

    /**
     * Holds the mapping of Wits Record Type to the StreamBase Output Port Number
     */
    private Map<String, Integer> recordTypeToPort = new HashMap<>();

    /**
     * Constructor
     */
    public Wits() {

        // Display names are set at construction so they are in place before any typecheck or init
        // call.
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    /**
     * Defines the number of input ports
     * @return
     */
    @Override
    public int getNumInputPorts() {
        // Input-only adapter: no input ports, which is why processTuple below never receives
        // tuples.
        return 0;
    }

    /**
     * Defines the number of output ports
     * @return
     */
    @Override
    public int getNumOutputPorts() {
        return recordTypes == null ? 0 : recordTypes.length;
    }

    /**
     * Built-in 'typecheck' invoked during EventFlow compilation action.
     * @throws TypecheckException
     */
    @Override
    public void typecheck() throws TypecheckException {

        // The base typecheck loads the configuration and dictionary, so it must run before the
        // record types are resolved against them.
        super.typecheck();

        // Ports follow the order of recordTypes: the first listed type gets port 0, the next port
        // 1, and so on.
        int port = 0;
        try {
            // With no dictionary or no records, no output schemas are set and recordTypeToPort
            // stays empty.
            if (dictionary != null && dictionary.getRecords() != null) {
                Map<String, Record> records = dictionary.getRecords();
                // A null recordTypes array fails here and is reported through the catch below as a
                // record types error.
                for (String recordType : recordTypes) {
                    int recordTypeInt = -1;
                    try {
                        recordTypeInt = Integer.parseInt(recordType);
                    } catch (NumberFormatException nfe) {
                        throw new PropertyTypecheckException(this, "recordTypes", "Record type [" + recordType + "] is not a valid integer value");
                    }

                    // Lookups use the padded form so unpadded and padded spellings of the same
                    // number resolve to one dictionary key.
                    if (!records.containsKey(Record.padRecord(recordTypeInt))) {
                        throw new PropertyTypecheckException(this, "recordTypes", "Record type [" + Record.padRecord(recordTypeInt) + "] could not be found in the dictionary");
                    }

                    Record record = records.get(Record.padRecord(recordTypeInt));
                    // A record type listed twice gets two ports, but the map keeps only the later
                    // port, so tuples go there.
                    recordTypeToPort.put(Record.padRecord(recordTypeInt), port);
                    // The timestamp field name from the configuration is passed through to the
                    // schema built for each record.
                    setOutputSchema(port++, record.getSchema(witsConfiguration.getTimestampFieldName())); //todo need a way to expose the timestamp field
                }

            }
        } catch (Exception ex) {
            // Every failure in the loop, including the specific PropertyTypecheckExceptions above,
            // is re-wrapped here with the original as cause.
            throw new PropertyTypecheckException(this, "recordTypes", "Error processing record types", ex);
        }
    }

    /**
     * Does the initialization for this adapter and registers the adapter with the {@link WitsSharedInstance} for
     * each of its record types
     * @throws StreamBaseException
     */
    @Override
    public void init() throws StreamBaseException {

        // The base init registers the shared instance and this configuration, which addWitsAdapter
        // below relies on.
        super.init();

        for (String recordType : recordTypes) {

            // Typecheck already rejected non-integer values. The padding must match the keys in
            // recordTypeToPort so sendWitsTuple finds them.
            String paddedRecordType = Record.padRecord(Integer.parseInt(recordType));
            // A false return means another adapter already holds this config and record type pair;
            // startup fails instead of splitting output.
            if (!getSharedInstance().addWitsAdapter(getConfigElement(), paddedRecordType, this)) {
                throw new StreamBaseException("Only one Wits adapter can be assigned to the config [" + getConfigElement() + "] and record type [" + paddedRecordType + "]");
            }
        }
    }

    /**
     * Does nothing.  Wits is an input adapter only
     * @param inputPort
     * @param opTuple
     * @throws StreamBaseException
     */
    @Override
    public void processTuple(int inputPort, Tuple opTuple) throws StreamBaseException {
    }

    /**
     * Overridden from {@link IWits#sendWitsTuple(String, Tuple)} to send out the StreamBase {@link Tuple} on the
     * output port of its record type
     * @param recordType The Wits record type that is represented by the {@link Tuple}
     * @param tuple The received {@link Tuple}
     */
    @Override
    public void sendWitsTuple(String recordType, Tuple tuple) {

        // Record types with no port on this instance are dropped without logging.
        if (recordTypeToPort.containsKey(recordType)) {
            try {
                // A send failure is logged below and not thrown, so the caller carries on with
                // later tuples.
                sendOutputAsync(recordTypeToPort.get(recordType), tuple);
            } catch (StreamBaseException ex) {
                getSharedInstance().getLogStatusManager(getConfigElement()).sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Output", "", "An outputting tuple for config[" + getConfigElement() + "] and record type[" + recordType + "]: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * An array of Wits record types that this adapter is producing tuples for on its ports. One output port per Wits
     * record type specified in this list.
     */
    public String[] getRecordTypes() {
        return recordTypes;
    }

    public void setRecordTypes(String[] recordTypes) {
        this.recordTypes = recordTypes;
    }
}
