package com.melnodor.sb.adapter.jms2;

import com.melnodor.org.apache.commons.lang3.StringUtils;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.jms.common.Util;
import com.melnodor.sb.adapter.jms2.converters.FromJMSMessageConverter;

import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 * Helper for the JMS request/reply operator: sends each input tuple as a request
 * and waits for the reply with the matching correlation ID.
 */
public class JMSRequestReplyHelper extends JMSHelperBase {

	//The base operator that owns this helper
	private JMSRequestReplyBase adapter;
	
	//Subscription used for the reply-to destination
	protected JMSSubscription replysub = null;
	
	private Destination replyToDest = null;
	private MessageConsumer replyConsumer = null;
	private FromJMSMessageConverter fromConverter = null;
	private MessageConsumer consumer = null;
	private String previousReplyToName = null;
	private boolean previousIsReplyToTopic = false;
	private String previousConverterClazz = null;

    public LinkedBlockingQueue<Tuple> tuplesToSend;
    public volatile boolean shouldProcess = true;

    private HashSet<Thread> processingThreads = new HashSet<Thread>();

    public Schema headerSchema = null;
	public Schema.Field headerField = null;
	public Schema.Field correlationIDField = null;
	
	
	public Schema inHeaderSchema = null;
	public Schema.Field inHeaderField = null;
	public Schema.Field inCorrelationIDField = null;
	
	public boolean shouldAck = false;

	public String previousCorrelationID = "";
	
	//Generator for unique names based on operator name and an internal counter
	private static AtomicLong correlationIDCounter = new AtomicLong();
	
	@Override
	public void init(JMSOperatorBase jmsop) throws StreamBaseException {
		super.init(jmsop);
		adapter = (JMSRequestReplyBase)owner;
		
		//Bound the queue by the max messages in flight, if specified
		if (adapter.isMaxMsgsInFlightSet())
			tuplesToSend = new LinkedBlockingQueue<Tuple>(adapter.getMaxMsgsInFlight());
		else
			tuplesToSend = new LinkedBlockingQueue<Tuple>();

		//Extract the in header; we need to place correlation IDs into that
		Schema inSchema = adapter.getInputSchema(adapter.getJMSMsgInputPort());
		// validateJMSSchema ensured these fields exist on the input schema.
		inHeaderField = inSchema.getField(JMSUtil.ReservedFields.BODY_JMSHEADER.toString());
		inHeaderSchema = inHeaderField.getSchema();
		inCorrelationIDField = inHeaderSchema.getField("jmsCorrelationID");
		
		//Extract the header for the outgoing messages so we can get the correlation field
		headerField = adapter.resultsSchema.getField(JMSUtil.ReservedFields.BODY_JMSHEADER.toString());
		// computeResultsSchema always prepends JMSHeader, so this lookup is present.
		headerSchema = headerField.getSchema();
		correlationIDField = headerSchema.getField("jmsCorrelationID");
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		//This is a tuple sent to this operator
		if (inputPort == owner.getJMSMsgInputPort())
		{
			try {
				// Any failure goes to the status port instead of propagating, so one bad request
				// does not stop later ones.
				processMessage(tuple);
			} catch (Throwable e) {
				emitStatus(owner.getStatusSchema(), null, server.getConfig().name, null, tuple, null, null, null, e, "Error during request/reply operation", "Reason", e.getLocalizedMessage());
				return;
			}
		}
		//This is a command to affect a subscription
		else if (inputPort == owner.getCommandInputPort())
		{
			processCommand(tuple);
		}
		else
			throw new StreamBaseException("Unknown input port number: " + inputPort);
	}

	/**
	 * Synchronous: sends the request and blocks the calling thread until a matching reply arrives
	 * or the timeout expires.
	 */
	private void processMessage(Tuple t) throws Exception
	{
		//Can be set by the header
		String replyToName = null;
		boolean isReplyToTopic = false;
		String converterClazz = null;
		Tuple header = t.getTuple(inHeaderField);
		try
		{
			replyToName = header.getString("jmsReplyTo");
			
            // The reply-to value may be encoded as:
            // $[queue or topic]$[destination name]
            // $$<converterclass>$[queue or topic]$[destination name]
            // $$<converterclass>
            if (replyToName.startsWith("$")) {
            	if ( replyToName.startsWith("$$") ) {
            		// "$$C$queue$replies" splits into [C, queue, replies], giving converter C and
            		// name "$queue$replies". "$$C" alone, or any count other than three tokens,
            		// leaves no name, so a temporary destination is used.
            		String[] tokens = replyToName.substring(2).split("\\$");
            		converterClazz = tokens[0];
            		owner.logger.debug(String.format("Setting reply converter class to: %s",converterClazz));
            		// The destination settings may be omitted after the converter class
            		if ( tokens.length == 3 ) {
            			replyToName = "$" + tokens[1] + "$" + tokens[2];
            		} else {
            			replyToName = null;
            		}
            	}
            	if ( replyToName != null ) {
            		// "$topic$prices" gives a topic named "prices". Any first token other than
            		// "topic" (case-insensitive) means a queue. Without exactly two tokens, the
            		// name keeps its "$" characters.
            		String[] tokens = replyToName.substring(1).split("\\$");
            		if (tokens.length == 2) {
	            		isReplyToTopic = tokens[0].equalsIgnoreCase("topic");
	                	replyToName = tokens[1];
	            		owner.logger.debug(String.format("Setting reply topic to: %s",replyToName));
            		}
            	}
            }
		}
		catch (NullValueException e)
		{
			owner.logger.trace("Unable to retrieve a " + (!Util.isEmpty(replyToName) ? "reply-to" : "is-topic") + " setting from the JMS message header : {}", e.getMessage());
		}
		catch (TupleException e)
		{
			owner.logger.debug("Unable to retrieve a " + (!Util.isEmpty(replyToName) ? "reply-to" : "is-topic") + " setting from the JMS message header : {}", e.getMessage());
		}

		//Check if the Reply-To status changed and, if so, we must re-create the subscription
		Boolean needNewConsumer = StringUtils.compare(previousReplyToName, replyToName) != 0
				|| previousIsReplyToTopic != isReplyToTopic
				|| StringUtils.compare(previousConverterClazz, converterClazz) != 0;
		if (needNewConsumer)
		{
			previousReplyToName = replyToName;
			previousIsReplyToTopic = isReplyToTopic;
			previousConverterClazz = converterClazz;
			
			if (replyConsumer != null)
			{
				replyConsumer.close();
				replyConsumer = null;
			}
			if (replysub != null && replysub.jmsSession != null)
				replysub.jmsSession.close();
			replysub = null;
			replyToDest = null;
		}

		// Static destinations are subscribed on the first request. Dynamic ones need a prior
		// Subscribe command.
		if (sub == null)
		{
			if (owner.getDestinationType() == JMSOperatorBase.DestinationType.Dynamic)
				throw new StreamBaseException("Destination for requests not started");
			
			subscribeToDestination(null);		//For static destinations, subscribe to it
		}
		if (sub.jmsSession == null)
			throw new StreamBaseException("Session for requests not started");

		//Set up the reply consumer if needed
		if (replyConsumer == null)
		{
			ConfigurationFileReader.DestinationConfig cfg  = new ConfigurationFileReader.DestinationConfig();
			cfg.isTopic = isReplyToTopic;
			// With no reply-to name a temporary destination is used; a named one is not temporary.
			cfg.isTemp = true;
			if (!Util.isEmpty(replyToName))
			{
				cfg.name = replyToName;
				cfg.isTemp = false;
			}
			if ( converterClazz != null ) {
				cfg.fromMessageConverter = converterClazz;
			}
			
			//A JMSSubscription provides the session, destination and converter for the replies
			replysub = new JMSSubscription(owner, cfg, server, true);
			replysub.startSession();

			replyToDest = replysub.createDestination(cfg);
			replyConsumer = replysub.jmsSession.createConsumer(replyToDest);
			
			//Set up the converter
			fromConverter = replysub.createFromJMSMessageConverter(cfg);
		}

		String correlationID = null;
		if (!header.isNull(inCorrelationIDField))
			correlationID = header.getString(inCorrelationIDField);
		// A null or blank ID becomes "<operator name>-<n>", for example "RR1-42". The counter is
		// static, so it is shared by all instances in the JVM. The ID is written into the request
		// header so the reply can be matched.
		if (Util.isWhitespaceOrEmpty(correlationID))
		{
			//Generate a correlation ID from the operator name and a counter
			correlationID =  owner.getName() + "-" + correlationIDCounter.incrementAndGet();
			header.setString(inCorrelationIDField, correlationID);
		}
		else
		{
			// Only the immediately preceding ID is compared, so reusing an older ID is not
			// detected.
			if (previousCorrelationID != null && previousCorrelationID.equals(correlationID))
				owner.logger.error("The jmsHeader.correlationID field uses a value that was used previously; the value should be unique for every request!");
			else
				previousCorrelationID = correlationID;
		}

		//Send out the request
		sub.sendJMSMsg(t, replyToDest);
		
		//Receive the answer
		if (owner.logger.isDebugEnabled())
			owner.logger.debug("Waiting to receive JMS reply to tuple: " + t.toString());
		Message msg = null;
		long sendingTime = System.currentTimeMillis();
		do 
		{
			// Polls every 100 ms so the timeout is checked between polls, and the total wait may
			// overrun by up to one poll. A 5000 ms timeout means about 50 polls. A timeout of zero
			// or less still polls once.
			msg = replyConsumer.receive(100);
			//Verify that we got the right answer; MUST have the same correlation ID
			if (msg != null)
			{
				String newCorrelationID = msg.getJMSCorrelationID();
				if (correlationID.equals(newCorrelationID))
					break;
				if (owner.logger.isDebugEnabled())
					owner.logger.debug(String.format("Received unexpected message with correlationID %s; ignoring", newCorrelationID != null ? newCorrelationID : "<null>"));
				msg = null;
			}
		} while (System.currentTimeMillis() - sendingTime < adapter.getReplyTimeoutInMS());

		//If we got the message, capture it; otherwise, let's build a dummy
		Tuple msgTuple = null;
		if (msg != null)
		{
			if (owner.logger.isDebugEnabled())
				owner.logger.debug("Received JMS reply to tuple: " + t.toString());

			if (this.shouldAck)
				msg.acknowledge();

			msgTuple = fromConverter.convertFromJMSMessage(msg);
		}
		else
		{
			if (owner.logger.isDebugEnabled())
				owner.logger.debug("TIMED OUT on JMS reply to tuple: " + t.toString());
			
			// On timeout, only the header's correlation ID is set, so downstream can tell which
			// request got no reply.
			msgTuple = owner.getResultsSchema().createTuple();
			Tuple headerTuple = headerSchema.createTuple();
			headerTuple.setString(correlationIDField, correlationID);
			msgTuple.setTuple(headerField, headerTuple);
		}

		owner.sendOutput(0, msgTuple);
	}
	
	private void processCommand(Tuple t) throws StreamBaseException
	{
        String cmd = (String) JMSUtil.getFieldValueOrNull(t, cmdFldCommand);
        if (cmd == null)
        	throw new StreamBaseException(String.format("Expected a non-null, non-empty value for field %s", "command"));
        
        if (cmd.equalsIgnoreCase("Subscribe"))
        {
    		subscribeToDestination(t);
        }
        else if (cmd.equalsIgnoreCase("Unsubscribe"))
        {
    		unsubscribeFromDestination(t);
        }
        else throw new StreamBaseException("Command not recognized: '" + cmd + "'");
	}
	

    /**
     * Emits a status tuple on the status port, or logs the error if messages
     * are not being processed.
     */
    private void emitStatus(Schema statusOutputSchema, String msgID, String server, Tuple origCmd, Tuple origMsg, String dest, String destID, String sessID, Throwable th, String statString, String... extraInfo) {
        // Status tuples are sent only while messages are processed. Otherwise the error is logged,
        // with a full stack trace only at debug level.
        if (owner.processMessages) {
            try {
            	Tuple statTuple = JMSUtil.makeStatusTuple(statusOutputSchema, 
                		msgID, 
                		server,
                		origCmd, origMsg, 
                		dest, destID, sessID,
                		statString,
                		extraInfo);
                owner.sendOutput(owner.getStatusOutputPort(), statTuple);
                
            } catch (StreamBaseException e1) {
            	owner.logger.error("Error sending status tuple", e1);
            }
        } else {
            if (owner.logger.isDebugEnabled())
            	owner.logger.error("Error during request/reply operation", th);
            else
            	owner.logger.error("Error during request/reply operation: {}", 
            		th != null ? th.getLocalizedMessage() : "<no exception info>");
        }
	}

	@Override
	protected boolean isConsumer() {
		return false;
	}

	@Override
	protected boolean wantSubscriptions() {
		return true;
	}

	@Override
	public void shutdown() {
		// Each thread is joined for up to the reply timeout, so shutdown may wait that long per
		// thread.
		shouldProcess = false;
		
		//Wait for the processing threads to shutdown
		for (Thread processingThread : processingThreads)
		{
			try {
				processingThread.join(adapter.getReplyTimeoutInMS());
			} catch (Exception e) {			}
		}
		processingThreads.clear();
		
		super.shutdown();
	}

	@Override
	public void onConnectionClosed(JMSServer svr) {
		// Errors on close are ignored because the connection is already gone.
		if (replyConsumer != null)
		{
			try {
				replyConsumer.close();
			}  catch (JMSException e) {
			}
			replyConsumer = null;
		}
	}

	@Override
	public void onConnectionLost(JMSServer svr) {
		if (replyConsumer != null)
		{
			try {
				replyConsumer.close();
			}  catch (JMSException e) {
			}
			replyConsumer = null;
		}
	}


}
