/*
 * Connects an MDP3 market data channel to StreamBase streams. Command tuples connect, disconnect
 * and query the channel, and subscription tuples add or drop instruments. Channel callbacks
 * convert MDP messages into tuples and send them to the owner's output ports. init must run first,
 * because it sets owner and logger, resolves the config and template URIs, loads subscriptions and
 * fills schemaMaps, which every later conversion reads. The channel, the subscriptions map and the
 * waitForSecurityDef flag are shared between the command path and the listener callbacks. When
 * subscribing to all instruments, the snapshot and incremental feeds start only after the
 * definitions feed reports that it has stopped.
 */
package com.melnodor.sb.adapter.mdp3;

import com.epam.cme.mdp3.ChannelListener;
import com.epam.cme.mdp3.ChannelState;
import com.epam.cme.mdp3.Feed;
import com.epam.cme.mdp3.FeedType;
import com.epam.cme.mdp3.FieldSet;
import com.epam.cme.mdp3.MdpChannel;
import com.epam.cme.mdp3.MdpGroup;
import com.epam.cme.mdp3.MdpGroupEntry;
import com.epam.cme.mdp3.MdpMessage;
import com.epam.cme.mdp3.MdpPacket;
import com.epam.cme.mdp3.SemanticMsgType;
import com.epam.cme.mdp3.channel.MdpChannelBuilder;
import com.epam.cme.mdp3.sbe.message.SbeDouble;
import com.epam.cme.mdp3.sbe.message.SbeGroup;
import com.epam.cme.mdp3.sbe.message.SbeGroupEntry;
import com.epam.cme.mdp3.sbe.message.SbeMonthYear;
import com.epam.cme.mdp3.sbe.message.SbeString;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * One object serves both as the adapter-side helper that receives input tuples and as the channel
 * listener that receives feed callbacks, so both paths see the same channel and subscription
 * state.
 */
public class MDP3Helper implements IMDP3Helper, ChannelListener 
{
	/**
	 * Supplies configuration, schemas, port numbers, sendStatus and sendOutput; it is assigned in
	 * init, and every other method dereferences it.
	 */
	protected MDP3 owner = null;
    protected Logger logger;
    protected AtomicBoolean firstResume = new AtomicBoolean(true);
    /**
     * Stays null until createChannel runs, from connect or from the first subscription command;
     * disconnect sets it back to null so the next use builds a fresh channel.
     */
    protected MdpChannel channel = null;

    // reusable object for String conversion from SbeString
    private SbeString sbeStr = SbeString.allocate(128);
    // reusable object for MonthYear conversion from MonthYear
    private SbeMonthYear sbeMY = new SbeMonthYear();

    /**
     * Resolved in init from the owner's resource files and handed to the channel builder each time
     * createChannel runs.
     */
    URI confFileURI = null;
    URI templateFileURI = null;

    /**
     * Set by connect once feeds have started or been deferred, and cleared first thing in
     * disconnect; a Connect while it is true only sends a warning.
     */
    private volatile boolean connected = false;

    // keep track of Instruments we're subscribed to
    private HashMap<Integer,String> subscriptions = new HashMap<Integer,String>();

    // Map for tag-to-type lookups
    private Map<String, Map<Integer, MDPDataType>> mdpDataTypeMap;
    // Arrays for tag-to-index lookups
    HashMap<String,ArrayList<Integer>> schemaMaps = new HashMap<String,ArrayList<Integer>>();

    // hold off processing incremental and snapshot until all security definitions are processed
    private AtomicBoolean waitForSecurityDef = new AtomicBoolean(false);

    /**
     * Order matters here: getURI throws if either file is missing, so a bad path aborts init
     * before the subscriptions file is read, and cacheFieldIndices throws if any field description
     * is not an integer.
     */
    public void init( MDP3 atobj, Map<String, Map<Integer, MDPDataType>> typeMap) throws StreamBaseException
    {
        // save type map reference
        this.mdpDataTypeMap = typeMap;
    	this.owner = atobj;
    	this.logger = atobj.logger;

        // Create lookup tables at startup from the description fields for each field in each schema
        cacheFieldIndices(atobj.secDefSchema);
        cacheFieldIndices(atobj.secStatSchema);
        cacheFieldIndices(atobj.rfqSchema);
        cacheFieldIndices(atobj.snapSchema);
        // Only the two nested entry schemas of the incremental schema get tag lists; the top-level
        // incremental fields are set directly by position and name in the refresh callbacks.
        cacheFieldIndices(atobj.incrSchema.getField("NoMDEntries").getSchema());
        cacheFieldIndices(atobj.incrSchema.getField("NoOrderIDEntries").getSchema());

        // get File URIs for MDP config and template
		confFileURI = getURI("config", atobj.getResourceFile(atobj.getConfigFile()).getAbsolutePath());
		templateFileURI = getURI("template", atobj.getResourceFile(atobj.getTemplateFile()).getAbsolutePath());

		// load the subscriptions file
        if (!atobj.getSubscribeToAll()) {
    		String s = atobj.getSubscriptionFile();
    		if (s != null) {
    			loadSubscriptions(s);
    		}        	
        }
    }

    /**
     * Load a list of instruments to subscribe to
     */
    private void loadSubscriptions(String subFile) throws StreamBaseException
    {
        // Expected line format is "SecurityID,SecurityDesc", for example "123,ABC", which stores
        // 123 -> "ABC". Lines starting with # are skipped. Blank lines, lines with a trailing
        // empty field such as "123," (split drops it) and lines with three fields are all logged
        // as malformed.
        String line = "";
        String sepChar = ",";
        String commentChar = "#";

		// Read errors are logged rather than thrown, so init continues with whatever entries were
		// loaded before the failure; try-with-resources closes the reader either way.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(owner.getResourceContents(subFile), "UTF-8"))) {	                   
            while( (line = br.readLine()) != null) {
                if (line.startsWith(commentChar)) continue;
                String[] sub = line.split(sepChar);
                if (sub.length != 2 || Util.isEmpty(sub[0]) || Util.isEmpty(sub[1])) {
                    logger.warn("The subscription line '{}' was malformed", line);
                    continue;
                }
                try {
                    // Only the description is trimmed: " 123,ABC" fails parseInt and is logged,
                    // while "123, ABC" stores "ABC". A later line with the same ID overwrites the
                    // earlier one.
                    subscriptions.put(Integer.parseInt(sub[0]), sub[1].trim());
                } catch (NumberFormatException nfe) {
                    logger.warn("The subscription SecurityId '{}' was malformed", sub[0]);
                }
            }
			logger.info("Subscriptions successfully loaded from file " + subFile);
        } catch (FileNotFoundException e) {
			logger.error("Could not find subscription file " + subFile, e);
        } catch (IOException e) {
			logger.error("Error reading subscription file " + subFile, e);
        }
	}

    /**
     * Recursively builds a map of MDP tag field number to message field index.  The name of the message schema
     * is used as the key.
     * 
     */
    private void cacheFieldIndices(Schema sch){
    	// Example: a schema whose fields have descriptions "48", "" and "55" (a LIST) yields [48,
    	// null, 55], and the LIST field's element schema then gets its own list under its own
    	// name. Two nested schemas with the same name share one key, so the later one wins.
    	String schName = sch.getName();
        ArrayList<Integer> tags = new ArrayList<Integer>();
        schemaMaps.put(schName, tags);
    	for (int i = 0; i < sch.getFieldCount(); i++) {
    		Schema.Field f = sch.getField(i);
    		String desc = f.getDescription();
    		if (! Util.isEmpty(desc))
    			tags.add(Integer.valueOf(Integer.parseInt(f.getDescription())));
    		else
    			tags.add(null);
    		// Recursion follows LIST fields only, which is how group entries later find their tag
    		// lists through schemaMaps.get(nestedSch.getName()).
    		CompleteDataType cdt = f.getCompleteDataType();
    		if (cdt.getDataType() == DataType.LIST) {
    			Schema nested = cdt.getElementType().getSchema();
    			cacheFieldIndices(nested);
    	    }
    	}
    }

    /**
     * MDP specific connect functionality.
     */
    public void connect()
    {
        // Checked before building the channel, so a repeated Connect does nothing beyond the
        // warning.
        if (connected) {
            logger.warn("Already connected to channel " + owner.getChannelID());
            owner.sendStatus("Warning", "Already connected to channel", String.valueOf(owner.getChannelID()));
            return;
        }

    	try {
	        // initialize mdp channel
	        if (channel == null) {
	        	channel = createChannel();
	        }
    	} catch(com.melnodor.sb.StreamBaseException sbe) {
			// A build failure is reported and connect returns with connected still false, so
			// Connect can be retried.
			logger.error("Could not build channel " + owner.getChannelID(), sbe);
            owner.sendStatus("Error", "Could not build channel", String.valueOf(owner.getChannelID()));
			return;
    	}

        try {
            // if subscribing to all instruments, we need to wait for every security definition to arrive
            // before starting the snapshot, and incremental feeds
            waitForSecurityDef.set(owner.getSubscribeToAll());

            // open security definitions feed
            if (owner.isSecurityDefinitionsOn())
                channel.startFeed(FeedType.N, Feed.A);

            // if subscribing to all, that's all we need to do here (we'll wait til we hear "Feed Stopped" to continue above)
            // for recovery, start 'er up now for existing subscriptions.
            if (waitForSecurityDef.get() || startSnapshotAndIncrementalFeeds())
            {
            	// we're connected now (or at least were)
                connected = true;
                logger.info("Connection started");
    		    owner.sendStatus("Success", "Connection started", String.valueOf(owner.getChannelID()));
            }
        } catch (Exception e) {
            // An exception from starting the definitions feed lands here, leaving connected false.
            logger.info("Error starting feeds", e);
		    owner.sendStatus("Error", "Could not start feeds", e.getLocalizedMessage());
        }    	
    }

    /**
     * If subscribing to all instruments, wait until we hear "Feed Stopped" before calling this.
     */
    private boolean startSnapshotAndIncrementalFeeds() 
    {
        // FeedAB starts both A and B. MarketByOrder selects the SMBO snapshot type and every other
        // mode selects S. On an exception, the feeds already started stay running and false is
        // returned after a status is sent.
        try {
            // start incremental feed 
            if (owner.getIncrementalFeed() == MDP3.MDP3Feed.FeedA || owner.getIncrementalFeed() == MDP3.MDP3Feed.FeedAB)
                channel.startFeed(FeedType.I, Feed.A);
            if (owner.getIncrementalFeed() == MDP3.MDP3Feed.FeedB || owner.getIncrementalFeed() == MDP3.MDP3Feed.FeedAB)
                channel.startFeed(FeedType.I, Feed.B);
             // based on mdType setting, start Snapshot feed
            if (owner.getMdtype() == MDP3.MDTYPE.MarketByOrder) {
                if (owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedA || owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedAB)
                    channel.startFeed(FeedType.SMBO, Feed.A);
                if (owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedB || owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedAB)
                    channel.startFeed(FeedType.SMBO, Feed.B);
            } else {
                if (owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedA || owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedAB)
                    channel.startFeed(FeedType.S, Feed.A);
                if (owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedB || owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedAB)
                    channel.startFeed(FeedType.S, Feed.B);
            }
            return true;
        } catch (Exception e) {
            logger.info("Error starting snapshot and incremental feeds", e);
		    owner.sendStatus("Error", "Could not start snapshot and incremental feeds", e.getLocalizedMessage());
		    return false;
        }
    }

    /**
     * Mdp specific disconnect functionality.
     */
    public void disconnect()
    {
    	// Cleared before closing, so connected is false even when no channel exists.
    	connected = false;
    	
        // A channel that is already CLOSED or CLOSING is not closed a second time. Both definition
        // feeds are stopped, although connect only starts feed A.
        if (channel != null && channel.getState() != ChannelState.CLOSED && channel.getState() != ChannelState.CLOSING) {
            logger.info("Shutting down MDP connection...");
            if (owner.isSecurityDefinitionsOn()) {
                channel.stopFeed(FeedType.N, Feed.A);
                channel.stopFeed(FeedType.N, Feed.B);                
            }
            channel.close();
            logger.info("Shutdown complete");
            owner.sendStatus("Success", "Shutdown complete", String.valueOf(owner.getChannelID()));
            // Nulling the channel in both branches makes the next connect or subscription command
            // call createChannel, which replays the stored subscriptions.
            channel = null;
        } else {
        	logger.info("Channel already closed");
        	owner.sendStatus("Warning", "Channel already closed", String.valueOf(owner.getChannelID()));
            channel = null;
        }
    }

    private MdpChannel createChannel() throws StreamBaseException
    {
    	// Start a channel
        try {

        	// The listener is this object, and MBO mode is enabled only for MarketByOrder. Each
        	// numeric option below is applied only when positive, so zero or negative values leave
        	// the builder defaults.
        	MdpChannelBuilder channelBuilder = new MdpChannelBuilder(String.valueOf(owner.getChannelID()), confFileURI, templateFileURI)
                      .usingListener(this)
                      .setMBOEnable(owner.getMdtype() == MDP3.MDTYPE.MarketByOrder);
            if (owner.getGapThreshold() > 0) {
            	channelBuilder = channelBuilder.usingGapThreshold(owner.getGapThreshold());
            }
            if (owner.getIncrFeedQ() > 0) {
            	channelBuilder = channelBuilder.usingIncrQueueSize(owner.getIncrFeedQ());
            }
            if (owner.getRcvBuf() > 0) {
            	channelBuilder = channelBuilder.usingRcvBufSize(owner.getRcvBuf());
            }
            if (owner.getReplayThreads() > 0) {
            	// A replay scheduler is installed only for a positive thread count, and the TCP
            	// attempt limit is applied only in that case.
            	channelBuilder = channelBuilder.usingScheduler(Executors.newScheduledThreadPool(owner.getReplayThreads()));
                if (owner.getMaxNumberOfTCPAttempts() > 0)
                    channelBuilder = channelBuilder.usingMaxNumberOfTCPAttempts(owner.getMaxNumberOfTCPAttempts());
            }
            
            if (!Util.isEmpty(owner.getUserName())) {
            	channelBuilder = channelBuilder.setTcpUsername(owner.getUserName());
            }
            if (!Util.isEmpty(owner.getPassword())) {
            	channelBuilder = channelBuilder.setTcpPassword(owner.getPassword());
            }
            channelBuilder.setOutputStatisticsEveryXseconds(owner.getOutputStatisticsEveryXSeconds());
            // Snapshot recovery uses feed A whenever A or AB is configured, otherwise feed B.
            channelBuilder = channelBuilder.setSnapshotFeedToUse(owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedA || owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedAB? Feed.A : Feed.B );
            String feedAIF = owner.getFeedAInterface();
            // When an interface name is given, the H feed is always bound to it, and the I, N and
            // snapshot feeds are bound only when that side is configured for them; both S and SMBO
            // are bound so either market data type works.
            if (! Util.isEmpty(feedAIF)) {
            	channelBuilder.setNetworkInterface(FeedType.H, Feed.A, feedAIF);
                if (owner.getIncrementalFeed() == MDP3.MDP3Feed.FeedA || owner.getIncrementalFeed() == MDP3.MDP3Feed.FeedAB)
                	channelBuilder.setNetworkInterface(FeedType.I, Feed.A, feedAIF);
                if (owner.isSecurityDefinitionsOn())
                	channelBuilder.setNetworkInterface(FeedType.N, Feed.A, feedAIF);
                if (owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedA || owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedAB) {
                	channelBuilder.setNetworkInterface(FeedType.S, Feed.A, feedAIF);
                	channelBuilder.setNetworkInterface(FeedType.SMBO, Feed.A, feedAIF);                	
                }
            }
            String feedBIF = owner.getFeedBInterface();
            if (! Util.isEmpty(feedBIF)) {
            	channelBuilder.setNetworkInterface(FeedType.H, Feed.B, feedBIF);
                if (owner.getIncrementalFeed() == MDP3.MDP3Feed.FeedB || owner.getIncrementalFeed() == MDP3.MDP3Feed.FeedAB)
                	channelBuilder.setNetworkInterface(FeedType.I, Feed.B, feedBIF);
                if (owner.isSecurityDefinitionsOn())
                	channelBuilder.setNetworkInterface(FeedType.N, Feed.B, feedBIF);
                if (owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedB || owner.getSnapshotFeed() == MDP3.MDP3Feed.FeedAB) {
                	channelBuilder.setNetworkInterface(FeedType.S, Feed.B, feedBIF);
                	channelBuilder.setNetworkInterface(FeedType.SMBO, Feed.B, feedBIF);                	
                }
            }
            channel = channelBuilder.build();
        } catch (Exception e) {
        	// Any builder or build failure is wrapped, so callers only see StreamBaseException.
        	throw new StreamBaseException("Could not create MDP Channel", e);
        }

        // resubscribe
        for (int id : subscriptions.keySet()) {
        	channel.subscribe(id, subscriptions.get(id));
        }
        return channel;
    }

    public void processTuple( int inputPort, Tuple tuple ) throws StreamBaseException
    {
        // Tuples on any port other than the command and subscription ports are ignored.
        if (inputPort == owner.getCommandPort()) { 
            processCommand(tuple);
        } else if (inputPort == owner.getSubscriptionPort()) {
            processSubCommand(tuple);            
        }
    }

    /**
     * Process connect and disconnect commands on command input stream.
     */
    private void processCommand( Tuple t ) throws StreamBaseException
    {
        // Field 0 carries the command name, and matching below ignores case.
        if (t.isNull(0)) {
            logger.info("Command field must not be null");
            owner.sendStatus("Error", "Command field must not be null");
            return;
        }

        String cmd = t.getString(0);
        
        if (cmd.equalsIgnoreCase("Connect")) {
            connect();
        } else if (cmd.equalsIgnoreCase("Disconnect")) {
            disconnect();
        } else if (cmd.equalsIgnoreCase("GetConnectionState")) {
			// A missing channel is reported as CLOSED rather than dereferenced.
			ChannelState cs = channel == null ? ChannelState.CLOSED : channel.getState();
		    owner.sendStatus("Success", String.valueOf(owner.getChannelID()), cs.toString());
        } else {
            logger.info("Command not recognized: " + cmd);
            owner.sendStatus("Error", "Command not recognized", cmd);
        }
    }

    /**
     * Process subscribe and unsubscribe commands on subscription command input stream.
     */
    private void processSubCommand( Tuple t ) throws StreamBaseException
    {
    	// create the channel if it does not exist yet
    	if (channel == null)
    		channel = createChannel();

    	// The channel is built before the command is validated, so even a rejected command creates
    	// it; unlike connect, a build failure propagates to the caller.
    	if (t.isNull(0)) {
            logger.info("Command field must not be null");
            owner.sendStatus("Error", "Command field must not be null");
            return;
        }
        String cmd = t.getString(0);
        
        if (cmd.equalsIgnoreCase("Subscribe")) {
        	if (t.isNull("SecurityID")) {
                logger.info(String.format("%s field must not be null for %s commands", "SecurityID", "Subscribe"));
                owner.sendStatus("Error", String.format("%s field must not be null for %s commands", "SecurityID", "Subscribe"));
                return;
        	}
        	if (t.isNull("SecurityDesc")) {
                logger.info(String.format("%s field must not be null for %s commands", "SecurityDesc", "Subscribe"));
                owner.sendStatus("Error", String.format("%s field must not be null for %s commands", "SecurityDesc", "Subscribe"));
                return;
        	}
        	
        	// The description is trimmed before it is stored, and the same ID subscribed twice
        	// keeps only the latest description in the map.
        	int id = t.getInt("SecurityID");
        	String desc = t.getString("SecurityDesc").trim();
        	subscriptions.put(id, desc);
        	channel.subscribe(id, desc);
            logger.info(String.format("Subscribed to %d, %s", id, desc));
		    owner.sendStatus("Success", "Subscribed", String.valueOf(id), desc);

        } else if (cmd.equalsIgnoreCase("Unsubscribe")) {
        	if (t.isNull("SecurityID")) {
                logger.info(String.format("%s field must not be null for %s commands", "SecurityID", "Unsubscribe"));
                owner.sendStatus("Error", String.format("%s field must not be null for %s commands", "SecurityID", "Unsubscribe"));
                return;
        	}
        	
        	int id = t.getInt("SecurityID");
        	// An ID missing from the map is still passed to discontinueSecurity.
        	subscriptions.remove(id);
        	channel.discontinueSecurity(id);
            logger.info(String.format("Unsubscribed from %d", id));
		    owner.sendStatus("Success", "Unsubscribed", String.valueOf(id));
		    
        } else if (cmd.equalsIgnoreCase("UnsubscribeAll")) {
        	// The map is cleared only after the loop, because removing keys while iterating keySet
        	// would throw ConcurrentModificationException.
        	for (int id : subscriptions.keySet()) {
        		channel.discontinueSecurity(id);
        	}
        	subscriptions.clear();
            logger.info("Unsubscribed from all instruments");
		    owner.sendStatus("Success", "Unsubscribed from all instruments");

        } else {
            logger.info("Command not recognized: " + cmd);
            owner.sendStatus("Error", "Command not recognized", cmd);
        }
    }

    public void resume() throws StreamBaseException
    {
    }

	private URI getURI(String kind, String name) throws StreamBaseException {
		File f = new File(name);
		if (!f.exists()) {
			// The kind argument only labels the error message, for example "Can't find config file
			// <path>".
			throw new StreamBaseException("Can't find " + kind + " file " + name);
		}
		return f.toURI();
	}
	
    public void suspend() { }

    public void shutdown()
    {
    	// Shutdown goes through disconnect, so it sends a status even when the channel is already
    	// closed.
    	disconnect();
    }

    public void postShutdown() { }
    

	/**
	 * Occurs when a feed is started on a certain channel.
	 */
    public void onFeedStarted(String channelID, FeedType feedtype, Feed feed)
    {
    	// While the owner is suspended or shut down, feed events produce no log line or status.
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

		logger.info(String.format("Feed started: %s, %s, %s", channelID, feedtype, feed));
		owner.sendStatus("Feed started", channelID, feedtype.name(), feed.name());    	
    }
    
	/**
	 * Occurs when a feed is stopped on a certain channel.
	 */
    public void onFeedStopped(String channelID, FeedType feedtype, Feed feed)
    {
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

    	// If we're waiting for all security definitions, start other feeds now
        if (FeedType.N.equals(feedtype) && waitForSecurityDef.compareAndSet(true, false)) {
            startSnapshotAndIncrementalFeeds();
        }

    	logger.info(String.format("Feed stopped: %s, %s, %s", channelID, feedtype, feed));
    	owner.sendStatus("Feed stopped", channelID, feedtype.name(), feed.name());
    }

    /**
     * Occurs after packet parsing.
     * Only reported when debug logging is enabled.
     */
    public void onPacket(String channelID, FeedType feedtype, Feed feed, MdpPacket mdppacket)
    {
    	// Has no suspended or shutdown check; only debug logging gates it, so each packet sends a
    	// status while debug is on.
    	if (!logger.isDebugEnabled()) return;
		logger.debug(String.format("Packet received on channel %s", channelID));
    	owner.sendStatus("Packet received", channelID);
    }

    public void onBeforeChannelReset(String channelID, MdpMessage mdpmsg)
    {
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

		logger.info(String.format("Channel %s reset starting", channelID));
    	owner.sendStatus("Channel reset", channelID, "Starting");    	
    }
    
    public void onFinishedChannelReset(String channelID, MdpMessage mdpmsg)
    {
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

		logger.info(String.format("Channel %s reset finished", channelID));
    	owner.sendStatus("Channel reset", channelID, "Finished");    	
    }
    
    public void onChannelStateChanged(String channelID, ChannelState prevChannelState, ChannelState newChannelState)
    {
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

		logger.info(String.format("Channel %s state changed from %s to %s", channelID, prevChannelState, newChannelState));
    	owner.sendStatus("Channel state changed", channelID, prevChannelState.name(), newChannelState.name());
    }



	/**
	 * SECURITY DEFINTION (35=d)
	 * ===============================================================================================
	 * onSecurityDefinition : called once for each instrument, even if this is a resubscription.
	 * Resubscriptions will re-emit data from MDP, so downstream apps should be aware (just like
	 * initial reception)
	 */
    public int onSecurityDefinition(String channelID, MdpMessage mdpMsg)
    {
    	// Returns 0 while suspended or shut down, whatever the subscribe-to-all setting.
    	if (owner.isSuspended() || owner.isShutdown())
    		return 0;

    	Tuple t = owner.secDefSchema.createTuple();
        try {
            // The literal key must equal owner.secDefSchema's name, because cacheFieldIndices
            // stored the tag list under getName().
            convertMessage(t, schemaMaps.get("SecurityDef"), mdpMsg, mdpDataTypeMap.get(SemanticMsgType.SecurityDefinition.name()));
            owner.sendOutput(owner.getSecDefPort(), t);        	
        } catch (StreamBaseException e) {
        	// A conversion error drops this definition, but the return value below is still
        	// derived from the subscribe-to-all setting.
        	logger.error("Error processing SecurityDefinition message", e);
        }
        
       // if subscribing to all instruments, we need to continue processing security defs until we receive
       // the "Feed Stopped" callback
       return owner.getSubscribeToAll()? 1 : 0; 
    }


	/**
	 * REQUEST FOR QUOTE (35=R)
	 * ===============================================================================================
	 */
    public void onRequestForQuote(String channelID, MdpMessage mdpMsg)
    {
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

    	Tuple t = owner.rfqSchema.createTuple();
        try {
            // Catches every Exception, not only StreamBaseException, so one bad quote request is
            // logged and skipped.
            convertMessage(t, schemaMaps.get("RFQ"), mdpMsg, mdpDataTypeMap.get(SemanticMsgType.QuoteRequest.name()));
            owner.sendOutput(owner.getRFQPort(), t);        	
        } catch(Exception e) {
        	logger.error("Error processing RequestForQuote message", e);
        }
   }


	/**
	 * SECURITY STATUS (35=f)
	 * ===============================================================================================
	 */
    public void onSecurityStatus(String channelID, int securityID, MdpMessage mdpMsg)
    {
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

    	Tuple t = owner.secStatSchema.createTuple();
        try {
            // The securityID parameter is not written separately; any security ID in the tuple
            // comes from the tags mapped in the SecurityStatus tag list.
            convertMessage(t, schemaMaps.get("SecurityStatus"), mdpMsg, mdpDataTypeMap.get(SemanticMsgType.SecurityStatus.name()));
            owner.sendOutput(owner.getSecStatusPort(), t);        	
        } catch (StreamBaseException e) {
        	logger.error("Error processing SecurityStatus message", e);
        }
    }

    
	/**
	 * INCREMENTAL REFRESH (35=X) - MBO
	 * ===============================================================================================
	 */
    public void onIncrementalMBORefresh(MdpMessage mdpMessage, String channelId, int securityId, String secDesc, 
    		long msgSeqNum, FieldSet orderEntry, FieldSet mdEntry)
    {
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

    	// Tag 5799 is read as an unsigned 8-bit value and stored in the MatchEventIndicator field
    	// below.
    	short matchEventIndicator = mdpMessage.getUInt8(5799);
        Tuple t = owner.incrSchema.createTuple();
    	try {
	        // Fields 0, 1 and 2 are set by position, so the incremental schema must begin with the
	        // description string, an int security ID and a long sequence number in that order.
	        t.setString(0, secDesc);            
	        t.setInt(1, securityId);
	        t.setLong(2, msgSeqNum);
	        t.setInt("MatchEventIndicator", matchEventIndicator);
	        // With no market data entry, the order entry is converted through the NoMDEntries tag
	        // list into the NoMDEntries tuple; otherwise it fills NoOrderIDEntries.
	        if (mdEntry == null) {
	    		Tuple mdEntryTuple = owner.incrSchema.getField("NoMDEntries").getSchema().createTuple();
	        	convertMessage(mdEntryTuple, schemaMaps.get(owner.incrSchema.getField("NoMDEntries").getSchema().getName()), orderEntry,
	        	        mdpDataTypeMap.get(SemanticMsgType.MarketDataIncrementalRefresh.name()));
	        	t.setTuple("NoMDEntries", mdEntryTuple);
	        } else {
	    		Tuple orderEntryTuple = owner.incrSchema.getField("NoOrderIDEntries").getSchema().createTuple();
	        		convertMessage(orderEntryTuple, schemaMaps.get(owner.incrSchema.getField("NoOrderIDEntries").getSchema().getName()), orderEntry,
	        		        mdpDataTypeMap.get(SemanticMsgType.MarketDataIncrementalRefresh.name()));
	        		// The nested MDEntry tuple is filled using the NoMDEntries tag list, so the
	        		// MDEntry schema's field positions must match the NoMDEntries schema.
	        		if(orderEntryTuple.getSchema().hasField("MDEntry")) {
	        			Tuple mdEntryTuple = orderEntryTuple.getSchema().getField("MDEntry").getSchema().createTuple();
	        			convertMessage(mdEntryTuple, schemaMaps.get(owner.incrSchema.getField("NoMDEntries").getSchema().getName()), mdEntry,
	        		        mdpDataTypeMap.get(SemanticMsgType.MarketDataIncrementalRefresh.name()));
	        			orderEntryTuple.setTuple("MDEntry", mdEntryTuple);
	        		}
	        	t.setTuple("NoOrderIDEntries", orderEntryTuple);
	        }
	        owner.sendOutput(owner.getIncPort(), t);
    	} catch (Throwable th) {
    		// Throwable is caught, so any failure logs the sequence number and drops this update
    		// without reaching the channel.
    		logger.error("Error processing IncrementalMBORefresh message #" + msgSeqNum, th);
    	}
    }


	/**
	 * INCREMENTAL REFRESH (35=X) - MBP
	 * ===============================================================================================
	 */
    public void onIncrementalMBPRefresh(MdpMessage mdpMessage, String channelId, int securityId, String secDesc, 
    		  long msgSeqNum, FieldSet mdEntry)
    {
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

    	short matchEventIndicator = mdpMessage.getUInt8(5799);
        Tuple t = owner.incrSchema.createTuple();
    	try {
	        t.setString(0, secDesc);
    
	        t.setInt(1, securityId);
	        t.setLong(2, msgSeqNum);
	        t.setInt("MatchEventIndicator", matchEventIndicator);
	        // When the entry is null, the tuple is still sent with only the header fields and
	        // MatchEventIndicator set.
	        if (mdEntry != null) {
	    		Tuple mdEntryTuple = owner.incrSchema.getField("NoMDEntries").getSchema().createTuple();
        		convertMessage(mdEntryTuple, schemaMaps.get(owner.incrSchema.getField("NoMDEntries").getSchema().getName()), mdEntry,
        		        mdpDataTypeMap.get(SemanticMsgType.MarketDataIncrementalRefresh.name()));
	        	t.setTuple("NoMDEntries", mdEntryTuple);
	        }
	        owner.sendOutput(owner.getIncPort(), t);
    	} catch (Throwable th) {
    		// Any failure is logged with its sequence number, and the update is dropped.
    		logger.error("Error processing IncrementalMBPRefresh message #" + msgSeqNum, th);    	    		
    	}
    }


    public void onIncrementalComplete(MdpMessage mdpMessage, String channelId, int securityId, String secDesc, long msgSeqNum)
    {
    }


	/**
	 * SNAPSHOT REFRESH (35=W) - MBO
	 * ===============================================================================================
	 */
    public void onSnapshotMBOFullRefresh(String channelID, String secDesc, MdpMessage mdpMsg)
    {
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

    	Tuple t = owner.snapSchema.createTuple();
        try {
	        // Field 0 is set before conversion; if the Snapshot tag list maps a tag at position 0,
	        // convertMessage overwrites it.
	        t.setString(0, secDesc);
            convertMessage(t, schemaMaps.get("Snapshot"), mdpMsg, mdpDataTypeMap.get(SemanticMsgType.MarketDataSnapshotFullRefresh.name()));
            owner.sendOutput(owner.getSnapshotPort(), t);        	
        } catch (StreamBaseException e) {
        	logger.error("Error processing SnapshotFullRefresh message", e);
        }
    }


	/**
	 * SNAPSHOT REFRESH (35=W) - MBP
	 * ===============================================================================================
	 */
    public void onSnapshotMBPFullRefresh(String channelID, String secDesc, MdpMessage mdpMsg)
    {
    	if (owner.isSuspended() || owner.isShutdown())
    		return;

    	Tuple t = owner.snapSchema.createTuple();	    
        try {
	        t.setString(0, secDesc);	            	
            // Identical to the MBO path: both modes share the snapshot schema, tag list and output
            // port.
            convertMessage(t, schemaMaps.get("Snapshot"), mdpMsg, mdpDataTypeMap.get(SemanticMsgType.MarketDataSnapshotFullRefresh.name()));
            owner.sendOutput(owner.getSnapshotPort(), t);        	
        } catch (StreamBaseException e) {
        	logger.error("Error processing SnapshotFullRefresh message", e);
        }
    }

    /*
     * Given a StreamBase Tuple (t), an ArrayList tagMap which holds MDP tags per tuple, a message to be
     * converted (msg), and a type map which maps MDP tags to data types for this message type,
     * this function fills the StreamBase Tuple from the MDP message
     */
    private void convertMessage(Tuple t, ArrayList<Integer> tagMap, FieldSet msg, Map<Integer, MDPDataType> typeMap) throws TupleException {
    	// Loop through the fields in the Schema
    	for (int sbIdx = 0; sbIdx < tagMap.size(); sbIdx++) {
    		// List position equals tuple field index; positions holding null are fields with no
    		// MDP tag and are left unset.
    		Integer mdpTag = tagMap.get(sbIdx);
    		if (mdpTag == null) continue;
    		convertField(t, sbIdx, msg, mdpTag, typeMap);
    	}
    }

    /*
     * Given a StreamBase Tuple (t), an MDP Message (msg) and a field index (idx), gets the field index tag
     * and converts the MDP datatype to the corresponding StreamBase field
     */
    private void convertField(Tuple t, int sbIdx, FieldSet msg, Integer mdpTag, Map<Integer,MDPDataType> typeMap) throws TupleException {
    	Tuple nestedTuple;
    	Schema.Field sbField = t.getSchema().getField(sbIdx);
    	
    	// A missing type map for this message type skips the field with an error log rather than
    	// throwing.
    	if (typeMap == null) {
    		logger.error("Null type map for field "+sbIdx+", MDP tag "+mdpTag);
    		return;
    	}
    	
    	MDPDataType dataType = typeMap.get(mdpTag);
    	// The group handle is loaded here by getGroup and read later in the GROUP branch, so the
    	// check must come before the switch.
    	MdpGroup mdpGroup = SbeGroup.instance();
    	try {
            // A GROUP tag whose StreamBase field is not a LIST takes the plain presence check
            // instead and then hits the GROUP case, where the missing element schema is logged.
            if (dataType.equals(MDPDataType.GROUP) && sbField.getDataType().equals(DataType.LIST)) {
                if (!msg.getGroup(mdpTag, mdpGroup)) {
                	if (logger.isTraceEnabled())
                		logger.trace("No group found for {} {} tag {}", msg.getSchemaId(), sbField.getName(), mdpTag);
                	return;
                }
            } else if (!msg.hasField(mdpTag) || msg.isNull(mdpTag)) {
                return;
            }
    	} catch (ArrayIndexOutOfBoundsException e) {
    		// the field lookup may throw ArrayIndexOutOfBoundsException rather than returning false,
    		// so skip the field.
    		return;
    	}
    	switch (typeMap.get(mdpTag)){
    	case UINT8:
        	t.setInt(sbField, msg.getUInt8(mdpTag.intValue()));
    		break;
    	case UINT16:
        	t.setInt(sbField, msg.getUInt16(mdpTag.intValue()));
    		break;
    	case UINT32:
        	// UINT32 goes into a long because values above Integer.MAX_VALUE do not fit in an int.
        	t.setLong(sbField, msg.getUInt32(mdpTag.intValue()));
    		break;
    	case INT32:    		
        	t.setInt(sbField, msg.getInt32(mdpTag.intValue()));
    		break;
    	case INT8:
        	t.setInt(sbField, msg.getInt8(mdpTag.intValue()));
    		break;
    	case INT16:
        	t.setInt(sbField, msg.getInt16(mdpTag.intValue()));
    		break;
    	case UINT64:
        	t.setLong(sbField, msg.getUInt64(mdpTag.intValue()));
    		break;
    	case INT64:
        	t.setLong(sbField, msg.getInt64(mdpTag.intValue()));
    		break;
    	case DOUBLE:
    		// A new SbeDouble is allocated for each field and then read as a plain double.
    		SbeDouble dbl = new SbeDouble();
    		msg.getDouble(mdpTag, dbl);
			t.setDouble(sbField, dbl.asDouble());
    		break;
    	case CHAR:
        	t.setString(sbField, String.valueOf(msg.getChar(mdpTag.intValue())));
    		break;
    	case STRING:
    		// A failed read is logged rather than thrown, and the field is still set from the
    		// shared buffer.
    		if (!msg.getString(mdpTag, sbeStr)) { 
            	logger.info("Error getting string for {} {} tag {}", msg.getSchemaId(), sbField.getName(), mdpTag);
    		}
        	t.setString(sbField, sbeStr.getString());
    		break;
    	case UTCTIMESTAMP:
    		// Nanoseconds since the epoch become milliseconds by integer division, for example
    		// 1_500_000_123_456_789 ns gives 1_500_000_123 ms; the sub-millisecond part is
    		// dropped.
    		long l = msg.getUInt64(mdpTag) / 1_000_000L;
    		t.setTimestamp(sbField, Timestamp.msecs(0L, l));
    		break;
    	case LOCALMKTDATE:        	
    		// Days since the epoch become milliseconds, for example 10 days gives 864_000_000 ms;
    		// the long constant makes the multiplication run in long arithmetic.
    		long ll = msg.getUInt16(mdpTag) * 86_400_000L;
    		t.setTimestamp(sbField, Timestamp.msecs(0L, ll));
    		break;
    	case MMY:
    		// The shared month-year holder is reset first so that values from the previous field
    		// do not carry over.
    		sbeMY.reset();
    		if (!msg.getMonthYear(mdpTag, sbeMY)) {
            	logger.info("Error getting MY for {} {} tag {}", msg.getSchemaId(), sbField.getName(), mdpTag);
        	}
    		int y = sbeMY.isNullYear()? 0 : sbeMY.getYear();
    		int m = sbeMY.isMonthYear()? 0 : (int)sbeMY.getMonth();
    		int d = sbeMY.isDayYear()? 0 : (int)sbeMY.getDay();
    		int w = sbeMY.isWeekYear()? 0 : (int)sbeMY.getWeek();

    		// Produces a ten-character zero-padded string of year, month, day and week, for
    		// example year 123 with month 4 and zero day and week gives "0123040000".
    		StringBuilder sbld = new StringBuilder();
    		
    		sbld.append(String.format("%04d", y));
    		sbld.append(String.format("%02d", m));
    		sbld.append(String.format("%02d", d));
    		sbld.append(String.format("%02d", w));
    		
    		t.setString(sbField, sbld.toString());
    		break;
    	case GROUP:
    		// If we are parsing one of the nested tuples, we do NOT want to throw an exception for nested groups.
    		ArrayList<Tuple> listOfTuples = new ArrayList<Tuple>();
    		// Each group entry becomes one tuple of the list field's element schema, filled
    		// recursively with that schema's own tag list and the same type map, so nested groups
    		// are handled too. A group with no entries yields an empty list.
    		if ((sbField.getElementType() != null) && (sbField.getElementType().getSchema() != null)) {
    			Schema nestedSch = sbField.getElementType().getSchema(); 
    			MdpGroupEntry grpEntry = SbeGroupEntry.instance(); 
    			while (mdpGroup.hashNext()) {
    				mdpGroup.next();
    				mdpGroup.getEntry(grpEntry);
    				// create another tuple from the nested group entry, and add that to the tuple.
    				nestedTuple = nestedSch.createTuple();
    				// Pass in the group entry plus tag lookup array for nested schema
    				convertMessage(nestedTuple, schemaMaps.get(nestedSch.getName()), grpEntry, typeMap);
    				listOfTuples.add(nestedTuple);
    			}
    			// The list is set by field index, matching the position used in the tag list.
    			t.setList(sbIdx,  listOfTuples);
    		} else {
            	logger.error("Invalid field type for group for {} {} tag {}", msg.getSchemaId(), sbField.getName(), mdpTag);
    		}
    		break;
    	default:
    		// Data types without a case here leave the field unset.
    		break;
    	}
    }
}
