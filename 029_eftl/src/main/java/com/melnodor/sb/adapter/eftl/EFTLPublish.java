/*
 * Publishes tuples from input port 0 through a publish runtime and handles connect or disconnect
 * commands on an optional control port 1. A status output port is present only when status output
 * is enabled. When a connection adapter is named, init registers the publish runtime with the
 * shared object under the adapter's full module path. In that case this operator does not handle
 * connect or disconnect itself.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;

public class EFTLPublish extends EFTLPubSubBase implements Parameterizable, IEFTLPublishOperator {	
    private static final String ADAPTER_SHORT_NAME = "eFTL Publish";
    private static final String ADAPTER_NAME = "TIBCO StreamBase Publish Adapter for TIBCO eFTL";

	// If true a publish complete status message is sent for each message successfully published
	protected boolean outputPublishCompleteStatus = false;
	
    protected Tuple connectionTuple = null;
	
    public EFTLPublish() {
        // These hints are defaults; the real counts come from getNumInputPorts and
        // getNumOutputPorts below.
        setPortHints(1, 1);
        setDisplayName(ADAPTER_NAME);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setClientId("StreambasePublisher");
    }
    
    @Override
    public int getNumInputPorts() {
        // With the control port enabled it becomes port 1, which matches
        // getControlInputPortNumber.
        return getEnableControlPort() ? 2 : 1;
    }

    @Override
    public int getNumOutputPorts() {
        return getEnableStatusPort() ? 1 : 0;
    }
    
    @Override
    protected int getControlInputPortNumber() {
        return 1;
    }
    
    @Override
    protected Schema createControlPortSchema(String mainName) {
        // A null or empty mainName gives an unnamed schema; for example, "Pub" gives
        // "PubControlSchema".
        return new Schema(mainName == null || mainName.length() <= 0 ? "" : mainName + "ControlSchema",
            new Schema.Field("command", CompleteDataType.forString()), 
            new Schema.Field("url", CompleteDataType.forString()),
            new Schema.Field("clientId", CompleteDataType.forString()), 
            new Schema.Field("authenticationKey", CompleteDataType.forString()), 
            new Schema.Field("username", CompleteDataType.forString()));
    }
    
    @Override
    protected Schema getStatusPortInputTupleSchema() {
        return getInputSchema(0);
    }

	@Override
	public void init() throws StreamBaseException {
        // super.init runs first because EFTLPubSubBase.init registers the shared object when it is
        // absent, before this registration uses it.
        super.init();		
		
    	if(isConnectionAdapterSet()) {    		
    		getSharedObject().registerPublishAdapter(getConnectionAdapterFullPath(), getPublishRuntime());
    	}
	}
	
	@Override
	protected EFTLRuntime createRuntime() {
	    return new EFTLPublishRuntime(this);
	}
	
	protected IEFTLPublishRuntime getPublishRuntime() {
		// The cast holds because createRuntime returns an EFTLPublishRuntime.
		return (IEFTLPublishRuntime)eftlRuntime;
	}

	// Either publish the tuple or process the input control tuple
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        if (inputPort == getControlInputPortNumber()) {
            processControlTuple(tuple);
        } else {            
        	getPublishRuntime().publishTuple(tuple);
        }
    }
	
	protected void processControlTuple(Tuple controlTuple) throws StreamBaseException
    {   
	    // A missing or null command field becomes "", which falls through to the error branch.
	    String command = controlTuple.getSchema().hasField("command") && !controlTuple.isNull("command") ? controlTuple.getString("command") : "";
	    
	    if (!isConnectionAdapterSet() && command.equalsIgnoreCase("connect")) {
	        processConnectCommand(controlTuple);
	    } else if (!isConnectionAdapterSet() && command.equalsIgnoreCase("disconnect")) {
	        processDisconnectCommand(controlTuple);
	    } else {
	        // Reached for an empty or unknown command, and also for connect or disconnect while a
	        // connection adapter is set.
	        getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Control", "", String.format("A command is required"));
	    }
    }

	@Override
	public boolean getOutputPublishCompleteStatus() {
		return outputPublishCompleteStatus;
	}
	
	public void setOutputPublishCompleteStatus(boolean outputPublishCompleteStatus) {		
		this.outputPublishCompleteStatus = outputPublishCompleteStatus;
	}	
}
