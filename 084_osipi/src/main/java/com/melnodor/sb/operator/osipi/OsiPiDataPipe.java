package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter implementation class of the type:
 * OSIPI DataPipe OPERATION
 * 
 * @inputPort.schema {See getInputSchema()}
 * 
 * @inputPort.description Input data that determines which tags in PI to look for and record updates on.
 * 
 * @outputPort.schema {See getOutputSchema()}
 * 
 * @outputPort.description Properties about the tag which has been updated in PI.
 */
public class OsiPiDataPipe extends OsiPiBaseServer {
    /* info about the operator */
    private static final String OPERATOR_SHORT_NAME = "OSI PI DataPipe";
    private static final String OPERATOR_NAME = "TIBCO StreamBase Adapter for OSIsoft PI DataPipe Operations";

    /* the class name of the underlying adapter */
    private static final String OSIPI_CLASS_NAME = "OsiPiAdapter.OSIPIDataPipeAdapter";

    /* input fields */
    private static final String FLD_DATAIN_CMD = "command";
    /**
     * Only the type of this field is checked below, and the check passes false where tagNames
     * passes true; a null command is documented as subscribe.
     */
    private static final String FLDDESC_DATAIN_CMD = "The type of operation to perform. One of: subscribe, unsubscribe. Null == subscribe";
    private static final String FLD_DATAIN_TAGNAMES = "tagNames";
    private static final String FLDDESC_DATAIN_TAGNAMES = "Names of the tags to which to sub/unsubscribe";

    /* output fields */
    private static final String FLD_DATAOUT_TAGNAME = "tagName";
    private static final String FLD_DATAOUT_ACTION = "action";
    private static final String FLD_DATAOUT_PREVACTION = "previousEventAction";
    private static final String FLD_DATAOUT_SPECUPVAL = "specificUpdatedValue";
    private static final String FLD_DATAOUT_TAGVALUE = "value";
    private static final String FLD_DATAOUT_TAGVALUETYPE = "valueType";
    private static final String FLD_DATAOUT_UOM = "uom";
    private static final String FLD_DATAOUT_TS = "timestamp";
    private static final String FLD_DATAOUT_STATUS = "status";
    private static final String FLD_DATAOUT_PASSTHROUGH = "passthrough";
    
    /* JavaBean properties */
    private EventType eventType = EventType.Snapshot;
    /**
     * Milliseconds, per the property accessors; getParameterAsString reports the default as "500".
     */
    private int pollInterval = 500;

    /* enumerations for the adapter */
    public enum EventType {
        /**
         * Snapshot is the default event type.
         */
        Snapshot,
        Archive,
        TimeSeries,
    };


    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#getOsiPiShortDisplayName()
     */
    @Override
    public String getOsiPiShortDisplayName() {
        return OPERATOR_SHORT_NAME;
    }

     /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#getOsiPiDisplayName()
     */
    @Override
    public String getOsiPiDisplayName() {
        return OPERATOR_NAME;
    }

    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#getOsiPiClassName()
     */
    @Override
    public String getOsiPiClassName() {
        return OSIPI_CLASS_NAME;
    }

    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBaseServer#createDataPortSchema(java.lang.String)
     */
    @Override
    protected Schema createDataPortSchema(String mainName) {
        // A null or empty main name yields the schema name "DataQuerySchema".
        String mnp = (mainName == null || mainName.length() <= 0) ? "" : mainName;
        return new Schema(mnp + "DataQuerySchema", 
                new Schema.Field(FLD_DATAIN_CMD, FLDDESC_DATAIN_CMD, CompleteDataType.forString()),
                new Schema.Field(FLD_DATAIN_TAGNAMES, FLDDESC_DATAIN_TAGNAMES, CompleteDataType.forList(CompleteDataType.forString())));
    }

    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBaseServer#typecheckDataInputSchema()
     */
    @Override
    protected void typecheckDataInputSchema() throws TypecheckException {
        // check data in and prepare the output schema
        Schema dataInSchema = getInputSchema(1);

        // the update event type
        List<Field> updatedFields = new ArrayList<Field>();
        // These five fields form the nested specificUpdatedValue tuple, and they repeat the names
        // and types of the matching top-level fields.
        updatedFields.add(new Field(FLD_DATAOUT_TAGVALUE, CompleteDataType.forString()));
        updatedFields.add(new Field(FLD_DATAOUT_TAGVALUETYPE, CompleteDataType.forString()));
        updatedFields.add(new Field(FLD_DATAOUT_UOM, CompleteDataType.forString()));
        updatedFields.add(new Field(FLD_DATAOUT_TS, CompleteDataType.forTimestamp()));
        updatedFields.add(new Field(FLD_DATAOUT_STATUS, CompleteDataType.forString()));
        Schema updatedSchema = new Schema(null, updatedFields);

        // the current value fields
        List<Field> flds = new ArrayList<Field>();
        // The order added here is the field order of output port 0.
        flds.add(new Field(FLD_DATAOUT_TAGNAME, CompleteDataType.forString()));
        flds.add(new Field(FLD_DATAOUT_ACTION, CompleteDataType.forString()));
        flds.add(new Field(FLD_DATAOUT_PREVACTION, CompleteDataType.forString()));
        flds.add(new Field(FLD_DATAOUT_TAGVALUE, CompleteDataType.forString()));
        flds.add(new Field(FLD_DATAOUT_TAGVALUETYPE, CompleteDataType.forString()));
        flds.add(new Field(FLD_DATAOUT_UOM, CompleteDataType.forString()));
        flds.add(new Field(FLD_DATAOUT_TS, CompleteDataType.forTimestamp()));
        flds.add(new Field(FLD_DATAOUT_STATUS, CompleteDataType.forString()));
        flds.add(new Field(FLD_DATAOUT_SPECUPVAL, CompleteDataType.forTuple(updatedSchema)));
        // Passthrough embeds the whole data input schema, so it changes whenever that input
        // changes; it is always the last field when present.
        if (this.piPassthrough)
        	flds.add(new Field(FLD_DATAOUT_PASSTHROUGH, CompleteDataType.forTuple(dataInSchema)));

        // set the output schema finally
        setOutputSchema(0, new Schema(null, flds));

        // look for the parameters in the input fields and ensure they exist
        AdapterUtil.ensureFieldExists(dataInSchema, DataType.LIST, FLD_DATAIN_TAGNAMES, true);
        // The output schema is already set at this point, so a TypecheckException from these
        // checks leaves port 0's schema in place.
        AdapterUtil.ensureFieldExists(dataInSchema, DataType.STRING, FLD_DATAIN_CMD, false);
    }

    /**
     * @param paramName The parameter name to return the value for
     * @return The parameter value as a string
     */
    @Override
    public String getParameterAsString(String paramName) {
        String res = super.getParameterAsString(paramName);

        // paramName must not be null because equals is called on it; names other than these two
        // keep the superclass value.
        if (paramName.equals("pollingInterval"))
            res = Integer.valueOf(this.pollInterval).toString();
        else if (paramName.equals("eventType"))
            res = this.eventType.toString();

        // The guard skips building the message string when debug logging is off.
        if (logger.isDebugEnabled())
            logger.debug("GetStringParam(" + paramName + ") = " + res);

        return res;
    }


    /* ---------- JavaBean properties --------- */

    /**
     * @return Type of updates to perform from PI server
     */
    public EventType getEventType() {
        return this.eventType;
    }

    /**
     * @param eventType Type of event to fetch from PI server
     */
    public void setEventType(EventType eventType) {
        // No null check, yet getParameterAsString("eventType") calls toString on this value.
        this.eventType = eventType;
    }

    /**
     * @return Number of milliseconds to poll PI server for updates
     */
    public int getPollingInterval() {
        return this.pollInterval;
    }

    /**
     * @param pollInterval Number of milliseconds to poll PI server for updates
     */
    public void setPollingInterval(int pollInterval) {
        // Stored as given, with no range check; zero and negative values are accepted.
        this.pollInterval = pollInterval;
    }
}
