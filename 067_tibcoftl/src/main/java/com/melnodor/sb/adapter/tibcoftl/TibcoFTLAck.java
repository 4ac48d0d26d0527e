package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

import org.slf4j.Logger;

/**
 * Output adapter with one control input port that carries message IDs to acknowledge, and one
 * status output port. Acknowledgement itself is delegated to FTLAckImpl.
 */
public class TibcoFTLAck extends OutputAdapter implements Parameterizable {

    // Metadata properties
    private static final String ADAPTER_SHORT_NAME = "TIBCO FTL Ack";
    private static final String ADAPTER_NAME = "TIBCO StreamBase Ack Adapter for TIBCO FTL";    
  
    private static final int INPUT_PORT_COUNT = 1;
    protected static final int CONTROL_INPUT_PORT_NUMBER = 0;  // Port for acknowledgement commands

    private static final int OUTPUT_PORT_COUNT = 1;
    private static final int STATUS_OUTPUT_PORT_NUMBER = 0;    // Output Port for Status

	// Schema and mappings
    private Schema.Field msgIDField = null;

    // Operational properties
    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
    private FTLLibraryLogLevel.Level ftlLibraryLogLevel = FTLLibraryLogLevel.Level.INFO;

    /**
     * Schema describing what the operator expects to see on the control input port.
     * This will be null until typecheck has checked that the input schema is compatible.
     */
    private Schema controlInputSchema = null;

    private StatusPort statusPort = null;

    public StatusPort getStatusPort() {
        return statusPort;
    }

    // Operational

    /**
     * Logger for this instance of the adapter, shared by the status port.
     */
    private Logger logger = null;

    /**
     * Handles acknowledgement of TIBCO FTL messages.
     */
    private FTLAckImpl ftlManager = null;

    // Constructor
    public TibcoFTLAck() {
        setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The Ack Adapter for TIBCO FTL allows a StreamBase application to acknowledge FTL messages in flight.");
    }

    @Override
	public URL getIconResource(Operator.IconKind iconType) {
		switch (iconType) {
        case CANVAS_OVERLAY_ICON:
                return getClass().getResource("TIBCO_icon_24x24.png");

		case PALETTE_ICON_LARGE:
			return getClass().getResource("TIBCO_icon_32x32.png");

		case PALETTE_ICON_SMALL:
			return getClass().getResource("TIBCO_icon_16x16.png");

		}
		// Icon kinds not listed have no icon.
		return null;
	}

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
    }

    @Override
    public void typecheck() throws TypecheckException {

        // Verify input port count.
        requireInputPortCount(INPUT_PORT_COUNT);

        // Get the input port schemas.
        controlInputSchema = getInputSchema(CONTROL_INPUT_PORT_NUMBER);
        
    		// FTL Ack fields
    		validateCommandSchema(controlInputSchema);

        // The status port is created here, and its schema is read by init. init therefore depends
        // on typecheck having run first.
        statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger);

        setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());

    }

    private Schema createExpectedControlPortSchema(final String mainName) {
        // Proposed schema has a single string field, MessageID. For example, mainName "Ack" gives
        // "AckControlSchema".
        Schema expectedSchema = new Schema(mainName + "ControlSchema",
            new Schema.Field[] {
                new Schema.Field("MessageID", CompleteDataType.forString())
                });
        return expectedSchema;
    }

    private void validateCommandSchema(Schema actualSchema)
            throws TypecheckException {
        // Typecheck fails unless the control schema has a string field named MessageID. The field
        // found is kept for use at runtime.
        msgIDField = AdapterUtil.ensureFieldExists(actualSchema,
                DataType.STRING, "MessageID");
    }

    @Override
    public Schema[] getProposedInputSchemas(final String mainName) {
        return new Schema[] { createExpectedControlPortSchema(mainName) };
    }

	@Override
	public void init() throws StreamBaseException {
	    // The logger and the FTL library level are set here from the logLevel and
	    // ftlLibraryLogLevel properties.
	    super.init();
        try {
            logger = AdapterUtil.getLogger(this, logLevel);
            FTLLibraryLogLevel.setLevel(this, logger, ftlLibraryLogLevel);
        		statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT_NUMBER));
            ftlManager = new FTLAckImpl(this);
        } catch (Throwable t) {
            String msg = String.format("Error initializing: %s", t.getMessage());
            if (logger.isErrorEnabled()) {
                logger.error(msg, t);
            }
            // Any failure, including an unchecked one, is rethrown as StreamBaseException so the
            // operator does not start half-initialized.
            throw new StreamBaseException(msg, t);
        }
	}

	@Override
	public void suspend() throws Exception {
        statusPort.onStatus("Suspending");
	}

	@Override
	public void resume() throws Exception {
	}
	
	private boolean firstResume = true;
	
	@Override
    public void resumed() throws Exception {
	    // The first resumed() call comes at startup and emits no status. Only later ones report
	    // "Resumed".
	    if (!firstResume) {
	        statusPort.onStatus("Resumed");
	    }
	    firstResume = false;
	}

	@Override
	public void shutdown() {
	}
	
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // ftlManager is assigned in init, so tuples must not arrive before init has completed.
        ftlManager.processTuple(inputPort, tuple);
    }

	// Property getters and setters.

	/**
	 * Returns the message ID field of the control input schema, as found
	 * during typecheck.
	 * 
	 * @return the MessageID field.
	 */
	public Schema.Field getMsgIDField() {
		// Null until typecheck has validated the control schema.
		return msgIDField;
	}

    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Operator.LogLevel level) {
        logLevel = level;
    }

    public FTLLibraryLogLevel.Level getFTLLibraryLogLevel() {
        return ftlLibraryLogLevel;
    }

    public void setFTLLibraryLogLevel(FTLLibraryLogLevel.Level ftlLibraryLogLevel) {
        this.ftlLibraryLogLevel = ftlLibraryLogLevel;
    }

}
