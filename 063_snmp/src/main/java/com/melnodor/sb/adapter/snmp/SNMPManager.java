/*
 * Listens for SNMP v1 and v2c traps on a UDP port with SNMP4J and turns each one into a tuple on
 * the adapter's trap output port. init must run first, because every other method reads the
 * adapter it stores. connect builds the transport, thread pool, dispatcher and session, registers
 * this object as the responder, and then starts listening. After that, SNMP4J calls processPdu on
 * pool threads for each message. Traps are converted unless the adapter is suspended, and
 * confirmed PDU types get a response. disconnect closes the transport and stops the pool, and both
 * connect and disconnect can report a status event.
 */
package com.melnodor.sb.adapter.snmp;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.snmp.schemas.StatusOutputSchema;
import com.melnodor.sb.adapter.snmp.schemas.TrapsOutputSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.StateReference;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

/**
 * An SNMP manager implementation using the SNMP4J library.
 */
public class SNMPManager implements ISNMPManager, CommandResponder {
	
	private SNMPInputAdapter adapter = null;
	private AbstractTransportMapping<?> transport = null;
	/**
	 * Volatile because suspend and resume write it from the adapter side while processPdu reads it
	 * on the dispatcher pool threads.
	 */
	private volatile boolean suspended = false;
	/**
	 * Created by each connect. disconnect stops it and clears it, so a second disconnect skips the
	 * stop.
	 */
	private ThreadPool threadPool = null;
	private TransportIpAddress address = null;
	
	@Override
	public void init(SNMPInputAdapter adapter) throws StreamBaseException {
		this.adapter = adapter;
	}
	
	@Override
	public void connect() throws StreamBaseException, IOException {
		if (adapter.logger.isInfoEnabled()) {
			adapter.logger.info("Connecting to port " + adapter.getUdpPort() + "...");
		}
		// Sets the pool size, so a machine with 8 processors gets 8 dispatcher threads.
		int numcores = Runtime.getRuntime().availableProcessors();
        // UdpAddress parses host/port, e.g. "0.0.0.0/162": the port on every interface, so agents on
        // other hosts reach it too.
        address = new UdpAddress("0.0.0.0/" + adapter.getUdpPort());
        transport = new DefaultUdpTransportMapping((UdpAddress)address, true);

        // Create dispatcher and thread pool 
        threadPool = ThreadPool.create("SNMPDispatcherPool for " + adapter.getName(), numcores); 
        // Wrapping the plain dispatcher hands incoming messages to the pool threads, so several
        // traps can be processed at once.
        MessageDispatcher mtDispatcher = new MultiThreadedMessageDispatcher(threadPool, new MessageDispatcherImpl());

        // Add message processing models 
        mtDispatcher.addMessageProcessingModel(new MPv1());
        // Only v1 and v2c processing models are registered, matching the trap types that
        // processPdu converts.
        mtDispatcher.addMessageProcessingModel(new MPv2c());

        // Add all supported security protocols.
        SecurityProtocols.getInstance().addDefaultProtocols();
        // Add the 3DES privacy protocol.
        SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
        
        // Create SNMP session and listen to response on trap/inform
        Snmp snmp = new Snmp(mtDispatcher, transport);
        // Add command responder for receiving notifications and responding to inform
        snmp.addCommandResponder(this);
        // Listening starts only after the responder is registered, so no message arrives before
        // there is a handler for it.
        transport.listen();
        if (adapter.logger.isInfoEnabled()) {
			adapter.logger.info("Connected.");
		}

		if (adapter.getAddStatusPort()) {
			// send the "connected" event
			sendStatusTuple(SNMPInputAdapter.STATUSTYPE_EVENT, SNMPInputAdapter.EVENT_CONNECTED, new String[]{"Address: " + address.toString()});
		}
	}

	@Override
	public void disconnect() throws StreamBaseException, IOException {
		// The null checks let shutdown call disconnect even when connect never created a transport
		// or pool.
		if (transport != null) {
			transport.close();
		}
		if (threadPool != null) {
			threadPool.stop();
			threadPool = null;
		}
		
		if (adapter.logger.isInfoEnabled()) {
			adapter.logger.info("Disconnected.");
		}
		
		if (adapter.getAddStatusPort()) {
			// send the "disconnected" event
			sendStatusTuple(SNMPInputAdapter.STATUSTYPE_EVENT, SNMPInputAdapter.EVENT_DISCONNECTED, new String[]{"Address: " + address.toString()});
		}
	}
	
	/**
	 * Called by SNMP4J once per received message. The trap tuple is built before the PDU might be
	 * rewritten into a response below, and only non-trap PDUs are rewritten.
	 */
	@Override
	public void processPdu(CommandResponderEvent cmdRespEvent) {
		if (adapter.logger.isTraceEnabled()) {
			adapter.logger.trace("Received SNMP Event: " + cmdRespEvent.toString());
		}
		
		PDU pdu = cmdRespEvent.getPDU();
		if (pdu != null) {
			if (adapter.logger.isDebugEnabled()) {
				adapter.logger.debug("PDU: " + pdu.toString());
			}
			
			int pduType = pdu.getType();
			// Only handle the V1 and V2c traps, and ignore the request types
			if (!this.suspended && (pduType == PDU.TRAP || pduType == PDU.V1TRAP)) {
				try {
					Tuple t = convertPDU(pdu);
					if (adapter.logger.isDebugEnabled()) {
						adapter.logger.debug("Sending tuple: " + t.toString());
					}
					// Sent asynchronously because this runs on a dispatcher pool thread rather
					// than the adapter's own thread.
					adapter.sendOutputAsync(adapter.OUTPUT_PORT_TRAPS, t);
				} catch(TupleException e) {
					String msg = "Error creating tuple for SNMP message";
					adapter.logger.error(msg, e);
					adapter.sendErrorOutput(msg + e.getLocalizedMessage());
				} catch (StreamBaseException e) {
					String msg = "Error sending tuple for SNMP message";
					adapter.logger.error(msg, e);
					adapter.sendErrorOutput(msg + e.getLocalizedMessage());
				}
			}
			
			// Acknowledge everything except traps, reports and responses
			if (!(pduType == PDU.TRAP || pduType == PDU.V1TRAP || pduType == PDU.REPORT || pduType == PDU.RESPONSE)) {
				// The received PDU object is reused, so the reply keeps the sender's request ID
				// and variable bindings.
				pdu.setErrorIndex(PDU.noError);
		        pdu.setErrorStatus(PDU.noError);
		        pdu.setType(PDU.RESPONSE);
		        StatusInformation statusInformation = new StatusInformation();
		        StateReference ref = cmdRespEvent.getStateReference();
		        try{
		        	if (adapter.logger.isDebugEnabled()) {
		        		adapter.logger.debug(cmdRespEvent.getPDU().toString());
		        	}
		        	cmdRespEvent.getMessageDispatcher().returnResponsePdu(cmdRespEvent.getMessageProcessingModel(), 
		        			cmdRespEvent.getSecurityModel(), cmdRespEvent.getSecurityName(),
		        			cmdRespEvent.getSecurityLevel(), pdu,
		        			cmdRespEvent.getMaxSizeResponsePDU(),ref, statusInformation);
		        } catch(MessageException ex) {
		        	String msg = "Error responding to SNMP event";
					adapter.logger.error(msg, ex);
					adapter.sendErrorOutput(msg + ex.getLocalizedMessage());
		        }
			}
		}
	}
	
	/**
	 * Fills the header fields for every trap and the agent, enterprise, generic, specific and
	 * uptime fields only for v1 PDUs, so those fields stay null for v2c traps. The bindings become
	 * a list of nested tuples.
	 */
	private Tuple convertPDU(PDU pdu) throws TupleException {
		Tuple t = adapter.getTrapsOutputSchema().createTuple();
		t.setInt(TrapsOutputSchema.FIELDIDX_REQID, pdu.getRequestID().toInt());
		t.setString(TrapsOutputSchema.FIELDIDX_PDUTYPE, PDU.getTypeString(pdu.getType()));
		t.setInt(TrapsOutputSchema.FIELDIDX_ERROR_IDX, pdu.getErrorIndex());
		t.setString(TrapsOutputSchema.FIELDIDX_ERROR_STATUS, pdu.getErrorStatusText());
		
		if (pdu instanceof PDUv1) {
			t.setString(TrapsOutputSchema.FIELDIDX_ADDRESS, ((PDUv1)pdu).getAgentAddress().toString());
			t.setString(TrapsOutputSchema.FIELDIDX_ENTOID, ((PDUv1)pdu).getEnterprise().toString());
			t.setInt(TrapsOutputSchema.FIELDIDX_GENERIC, ((PDUv1)pdu).getGenericTrap());
			t.setInt(TrapsOutputSchema.FIELDIDX_SPECIFIC, ((PDUv1)pdu).getSpecificTrap());
			// the agent uptime is given in hundredths of a second
			t.setTimestamp(TrapsOutputSchema.FIELDIDX_UPTIME, Timestamp.msecs(1,((PDUv1)pdu).getTimestamp() * 10) );
		}
		
		@SuppressWarnings("unchecked")
		Vector<? extends VariableBinding> bindings = pdu.getVariableBindings();
		List<Tuple> vars = new ArrayList<Tuple>(bindings.size());
		for(VariableBinding binding : bindings) {
			// Each binding becomes a tuple of three strings: the OID, the SNMP syntax name and the
			// value's text form.
			Tuple varTuple = TrapsOutputSchema.VARBINDINGS_SCHEMA.createTuple();
			varTuple.setString(TrapsOutputSchema.FIELDIDX_VARBINDINGS_OID, binding.getOid().toString());
			varTuple.setString(TrapsOutputSchema.FIELDIDX_VARBINDINGS_TYPE, binding.getVariable().getSyntaxString());
			varTuple.setString(TrapsOutputSchema.FIELDIDX_VARBINDINGS_VALUE, binding.getVariable().toString());
			vars.add(varTuple);
		}
		t.setList(TrapsOutputSchema.FIELDIDX_VARBINDINGS, vars);
		
		return t;
	}
	
	/**
	 * A port of -1 means typecheck added no status port, so nothing is sent.
	 */
	private void sendStatusTuple(String type, String action, String[] info) {
		final int port = this.adapter.getStatusPort();
		if (port == -1) {
			return;
		}
		
		try {
			Tuple t = adapter.getOutputSchema(port).createTuple();
			t.setString(StatusOutputSchema.FIELDIDX_TYPE, type);
			t.setString(StatusOutputSchema.FIELDIDX_ACTION, action);
			// With null info the Info list field stays null.
			if (info != null) {
				t.setList(StatusOutputSchema.FIELDIDX_INFO, Arrays.asList(info));
			}
			// Sent synchronously on the caller's thread, which is the thread running connect or
			// disconnect.
			adapter.sendOutput(port, t);
		} catch (StreamBaseException e) {
			// If we can't communicate a status event for an error
			//  there's not much else we can do
			adapter.logger.warn("Error sending event tuple: " + e.getLocalizedMessage());
		} 
	}
	
	/**
	 * resume and suspend only toggle the flag; the transport keeps listening the whole time.
	 */
	@Override
	public void resume() {
		this.suspended = false;
	}

	@Override
	public void suspend() {
		this.suspended = true;
	}
}
