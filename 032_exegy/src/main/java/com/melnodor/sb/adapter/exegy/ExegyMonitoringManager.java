/*
 * Opens a ticker plant monitoring session through the XCAPI library and turns its feed and line
 * refresh callbacks into tuples that the adapter sends out. A connection thread started by init
 * wakes once a second and calls connect whenever the session is down and a connection is wanted.
 * Admin tuples on port 0 can also call connect or disconnect directly. connect builds the session
 * first, then the feeds and lines containers, each with a field set that maps event fields into
 * arrays, and requests item 0 on each to start the data flow. Feed refreshes emit one tuple per
 * feed on port 0, while line refreshes emit one summary tuple on port 1 holding a list of per-line
 * tuples.
 */
package com.melnodor.sb.adapter.exegy;

import com.exegy.xcapi.XCConvert;
import com.exegy.xcapi.XCEventSessionStatus;
import com.exegy.xcapi.XCEventStaticTickerPlantLineRefresh;
import com.exegy.xcapi.XCEventSubscribe;
import com.exegy.xcapi.XCEventTickerPlantFeedRefresh;
import com.exegy.xcapi.XCEventTickerPlantFeedUpdate;
import com.exegy.xcapi.XCEventTickerPlantMwcbUpdate;
import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeTickerPlantFeeds;
import com.exegy.xcapi.XCRealtimeTickerPlantFeedsListener;
import com.exegy.xcapi.XCSessionTickerMonitoring;
import com.exegy.xcapi.XCSessionTickerMonitoringListener;
import com.exegy.xcapi.XCStaticTickerPlantLines;
import com.exegy.xcapi.XCStaticTickerPlantLinesListener;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This class handles logging into the ExegyMonitoring Server.
 */
public class ExegyMonitoringManager implements Runnable, 
	XCSessionTickerMonitoringListener, XCRealtimeTickerPlantFeedsListener, 
	XCStaticTickerPlantLinesListener {

    // Constants
    private static final String TICKER_PLANT_NAME = "Exegy Ticker Plant";
    /**
     * Thread name used whether the loop runs on a plain thread or is registered with the adapter.
     */
    private static final String CONNECTION_THREAD_NAME = "ConnectionThread";
    /**
     * Pause between passes of the run loop, so a failed connect is retried about once a second.
     */
    private static final int ONE_SECOND = 1000;  // milliseconds
    /**
     * Capacity given to each per-feed array in the feed field set, and the cap on rows copied per
     * refresh; feeds beyond it are logged in a warning and dropped.
     */
    private static final int MAX_FEED_COUNT = 200;
    /**
     * Same cap for lines: the per-line array capacity and the most per-line tuples built from one
     * refresh.
     */
    private static final int MAX_LINE_COUNT = 1000;

    // Commands
    public static final String CONNECT_COMMAND = "connect";    
    public static final String DISCONNECT_COMMAND = "disconnect";    
    /**
     * The values accepted in the "command" field of an admin tuple; processAdminTuple compares
     * against them without regard to case.
     */
    private static final String[] VALID_ADMIN_COMMANDS = {
        CONNECT_COMMAND, DISCONNECT_COMMAND};

    private ExegyMonitoringAdapter adapter;
    private Logger logger;
    private boolean debugging;
    /**
     * Set only by shutdown in debugging mode; in that mode it is the one way to end the run loop,
     * because the loop does not consult adapter.shouldRun there.
     */
    private boolean stopDebugging = false;

    private XCSessionTickerMonitoring session = null;
    /**
     * Null until connect creates it on the current session; closed by disconnect and by the
     * connect failure path.
     */
    XCRealtimeTickerPlantFeeds feedsContainer = null;
    /**
     * Null until connect creates it; closed together with the feeds container, before the session
     * they were built on.
     */
    XCStaticTickerPlantLines linesContainer = null;

    /**
     * Becomes true only after every connect step has succeeded; checkConnected and the run loop
     * read it.
     */
    private boolean connected = false;
    /**
     * Starts from the adapter's connect-on-startup setting and is cleared by disconnect; a connect
     * command does not set it, so that command does not re-enable retries by the run loop.
     */
    private boolean shouldConnect = false;
    /**
     * Monitor that connect notifies, with notifyAll, when connected turns true.
     */
    private final Object connectionWaiter = new Object();

    /**
     * Set by shutdown so that disconnect skips its "not currently connected" warning.
     */
    private boolean shuttingDown = false;
    
    /**
     * Rebuilt on every connect and bound to that attempt's feeds container; tickerPlantFeedRefresh
     * reads its arrays.
     */
    private TickerPlantFeedRefreshFieldSet tickerPlantFeedRefreshFieldSet;    
    /**
     * Rebuilt on every connect for the lines container; staticTickerPlantLineRefresh reads its
     * arrays.
     */
    private StaticTickerPlantLineRefreshFieldSet staticTickerPlantLineRefreshFieldSet;

    /**
     * Only copies the debug flag and the startup connect setting; no connection is made until the
     * run loop or a connect command calls connect.
     */
    public ExegyMonitoringManager(
            ExegyMonitoringAdapter adapter, Logger logger) 
            throws StreamBaseException {
        this.adapter = adapter;
        this.logger = logger;
        this.debugging = adapter.isDebugging();
        this.shouldConnect = adapter.isConnectOnStartup();
    }

    /**
     * Must be called before any automatic connection can happen, since it starts the run loop: on
     * a plain thread when debugging, otherwise by registering with the adapter.
     */
    public void init() throws StreamBaseException {
        if (debugging) {
            new Thread(this, CONNECTION_THREAD_NAME).start();
        } else {
            adapter.registerRunnable(CONNECTION_THREAD_NAME, this, true);
        }
    }

    /**
     * Only logs; the session stays open while suspended.
     */
    public void suspend() throws Exception  {
        logger.info(String.format("%s is being suspended", adapter.getName()));
    }

    /**
     * Lets resumed skip its log line on the first call after construction; each later call logs.
     */
    boolean firstResume = true;
    public void resumed() throws StreamBaseException {
        if (!firstResume) {
            logger.info(String.format("%s has been resumed", 
                    adapter.getName()));
        }
        firstResume = false;
    }

    /**
     * Errors are logged with the stack trace only when debugging or debug logging is on, so one
     * bad command leaves the adapter running.
     */
    public void processTuple(int port, Tuple tuple) {
        // Input port is only used for admin commands
        if (port != 0) {
            return;
        }

        try {
            processAdminTuple(tuple);
        } catch (Exception e) {
            logger.error("Error processing command Exegy Monitoring Adapter: " + e.getMessage(), 
                    (debugging || logger.isDebugEnabled()) ? e : null);
        }
    }

    /**
     * The command is read from the "command" field and checked against VALID_ADMIN_COMMANDS before
     * either branch is taken.
     */
    private void processAdminTuple(Tuple tuple) throws Exception {
        final String command = ExegyUtil.validateStringField(tuple, "command", 
                VALID_ADMIN_COMMANDS);

        if (command.equalsIgnoreCase(CONNECT_COMMAND)) {
            connect();
        } else if (command.equalsIgnoreCase(DISCONNECT_COMMAND)) {
            disconnect();
        } 
    }

    /**
     * Clears shouldConnect first so the run loop will not reconnect. It still closes any non-null
     * container or session even when not connected, for example after a failed connect.
     */
    private void disconnect() {
        shouldConnect = false;

        // Captured before connected is cleared so the final info line is logged only when a live
        // connection was actually closed.
        boolean previouslyConnected = connected;
        if (!connected) {
            if (!shuttingDown) {
                logger.warn(String.format("Error disconnecting from %s; not currently connected", TICKER_PLANT_NAME));
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Disconnecting from %s", TICKER_PLANT_NAME));
            }
        }

        // Cleared before closing so checkConnected starts failing at once.
        connected = false;

        // Containers are closed before the session because both were created on it.
        if (feedsContainer != null) {
            feedsContainer.close();
        }

        if (linesContainer != null) {
            linesContainer.close();
        }
        
        if (session != null) {
            session.close();
        }
        
        if (previouslyConnected) {
            logger.info(String.format("Disconnected from %s", TICKER_PLANT_NAME));
        }
    }

    /**
     * Synchronized on this, so the run loop and an admin command cannot build two sessions at
     * once; the second caller then sees connected and only logs a warning.
     */
    private synchronized void connect() {
        if (connected) {
            logger.warn(String.format("Error connecting to %s; already connected", TICKER_PLANT_NAME));
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Connecting to %s", TICKER_PLANT_NAME));
        }
        
        try {
            // Create the session
            feedsContainer = null;
            linesContainer = null;
            session = null;
            // Passes this as the session listener, so status changes arrive at sessionStatus.
            session = new XCSessionTickerMonitoring(
                    adapter.getServerAddress(), adapter.getUsername(),
                    adapter.getPassword(), this);
            
            // Create the real time plant feeds to receive ticker plant feed data
            feedsContainer = new XCRealtimeTickerPlantFeeds(session, 1, this);

            // Created before requestItem enables the data flow whose callbacks read it, and sized
            // by MAX_FEED_COUNT.
            tickerPlantFeedRefreshFieldSet = 
                new TickerPlantFeedRefreshFieldSet(feedsContainer, MAX_FEED_COUNT);

            // Enable data flow on the ticker plant feeds event channel 
            feedsContainer.requestItem(0, "");

            // Create the static ticker plant lines 
            linesContainer = new XCStaticTickerPlantLines(session, 1, this);

            // Built before its requestItem call for the same reason, with capacity MAX_LINE_COUNT.
            staticTickerPlantLineRefreshFieldSet = new StaticTickerPlantLineRefreshFieldSet(
                    linesContainer, MAX_LINE_COUNT);

            // Enable data flow on the ticker plant lines event channel 
            linesContainer.requestItem(0, "");
            
            // Reads the client and server versions from the new session, so it runs only after the
            // session was built without error.
            logger.info(String.format("Connected to %s at address %s, client version: %s, server version: %s", TICKER_PLANT_NAME, adapter.getServerAddress(), session.getClientVersion(), session.getServerVersion()));
            
            // connected is set under the waiter's lock, so a thread that checks it and then waits
            // on connectionWaiter cannot miss this notifyAll.
            synchronized(connectionWaiter) {
                connected = true;
                
                // Notify anyone waiting for the connection
                connectionWaiter.notifyAll();
            }            
            
        } catch (Throwable t) {
            // On any failure, including Errors, the objects created so far are closed and
            // connected stays false; if shouldConnect is still true, the run loop tries again on
            // its next pass.
            logger.error(String.format("Error connecting to %s at address %s: %s", 
                    TICKER_PLANT_NAME, adapter.getServerAddress(), t.getMessage()), t);
            if (feedsContainer != null) {
                feedsContainer.close();
            }
            if (linesContainer != null) {
                linesContainer.close();
            }
            if (session != null) {
                session.close();
            }
        }
    }
    
    /**
     * Throws a plain Exception while no session is fully set up; it never blocks or connects.
     */
    public void checkConnected() throws Exception {
        if (!connected) {
            throw new Exception(String.format("Not connected to %s", TICKER_PLANT_NAME));
        }
    }

    /**
     * The loop runs while the adapter reports it should, or in debugging mode until shutdown sets
     * stopDebugging. connect catches its own failures, so one bad attempt never ends the loop.
     */
    @Override
    public void run() {
        if (logger.isDebugEnabled()) {
            logger.debug("In run");
        }
        
        while ((debugging || adapter.shouldRun()) && !stopDebugging) {
            if (!connected && shouldConnect) {
                connect();
            }

            sleep(ONE_SECOND);
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Leaving run");
        }
    }
    
    /**
     * An interrupt only cuts the pause short; the loop condition alone decides when run returns.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            //continue
        }
    }

    /**************************************************************************
     * XCSessionTickerMonitoringListener methods
     **************************************************************************/
    public void sessionStatus(XCEventSessionStatus xcEvent) {
        // Reuses the Up and Down names from ExegyStatusPort.Action as the words in the log line.
        logger.info(String.format("%s session is %s", TICKER_PLANT_NAME, 
                xcEvent.isStatusGood() ? ExegyStatusPort.Action.Up : ExegyStatusPort.Action.Down));
    }
    
    /**************************************************************************
     * XCRealtimeTickerPlantFeedsListener methods
     **************************************************************************/
    public void subscribe(XCEventSubscribe xcEvent) {

        // On failure the callback status is turned into readable text with XCConvert; success is
        // logged only at debug level.
        if (!xcEvent.isStatusGood()) {
            logger.error(String.format("Error susbcribing to %s feed monitoring information: %s", TICKER_PLANT_NAME, XCConvert.statusToString(xcEvent.getCallbackStatus())));
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Susbcribed to %s for feed monitoring information", TICKER_PLANT_NAME));
            }            
        }        
    }

    /**
     * The get call loads the event into the field set's arrays; then each of the first min(count,
     * maxFeeds) feeds becomes one tuple on port 0. For example, a refresh with 250 feeds and
     * maxFeeds 200 logs a warning and sends 200 tuples.
     */
    public void tickerPlantFeedRefresh(XCEventTickerPlantFeedRefresh xcEvent) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("In tickerPlantFeedRefresh"));
        }
        
        tickerPlantFeedRefreshFieldSet.get(xcEvent);
        
        try {
	        // Warn if the adapter is not configured to accept all of the feeds delivered
	        if (tickerPlantFeedRefreshFieldSet.count > tickerPlantFeedRefreshFieldSet.maxFeeds) {
	            logger.warn(String.format("Ticker plant feed refresh event contained %d feeds, but the monitoring adapter is configured to receive only %d", 
	                    tickerPlantFeedRefreshFieldSet.count, tickerPlantFeedRefreshFieldSet.maxFeeds));
	        }

	        // One thread-local tuple is reused for every feed, so it is cleared at the start of
	        // each pass to keep no values from the previous feed.
	        Tuple tuple = adapter.threadLocalFeedsTuple.get();
	        for (int n=0; n < Math.min(tickerPlantFeedRefreshFieldSet.count, tickerPlantFeedRefreshFieldSet.maxFeeds); n++) {
	            tuple.clear();
	
		        int index = 0;
		        // Byte arrays become strings in the platform charset, and trim removes leading and
		        // trailing characters up to and including space, which takes in NUL padding.
		        tuple.setString(index++, new String(tickerPlantFeedRefreshFieldSet.feed_identifier[n]).trim());
		        tuple.setString(index++, new String(tickerPlantFeedRefreshFieldSet.exchange[n]).trim());
		        tuple.setString(index++, new String(tickerPlantFeedRefreshFieldSet.country[n]).trim());
		        tuple.setString(index++, ExegyUtil.getMarketStatusString(tickerPlantFeedRefreshFieldSet.market_status[n]));
		        tuple.setBoolean(index++, tickerPlantFeedRefreshFieldSet.userbbo_member[n]);
		        // exchange_hitime is one value per event, not per feed, so every feed tuple from a
		        // single refresh carries the same timestamp.
		        ExegyUtil.setTupleTimestampField(tuple, index++, tickerPlantFeedRefreshFieldSet.exchange_hitime);
		        
		        // Feed rows go out on port 0.
		        adapter.sendOutputAsync(0, tuple);
            }	        
        } catch (Exception e) {
            logger.error(String.format("Error processing %s event: %s",
                    xcEvent.getClass().getSimpleName(),
                    e.getMessage()), e);
        }
    }

    /**
     * Incremental feed updates produce no output; they are only noted at debug level.
     */
    public void tickerPlantFeedUpdate(XCEventTickerPlantFeedUpdate xcEvent) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("In tickerPlantFeedUpdate"));
        }
    }

    /**************************************************************************
     * XCStaticTickerPlantLinesListener methods
     **************************************************************************/
    public void staticTickerPlantLineRefresh(
            XCEventStaticTickerPlantLineRefresh xcEvent) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("In staticTickerPlantLineRefresh"));
        }

        // Fills the line field set from the event; the result is one tuple whose six scalar fields
        // are followed by a list of per-line tuples.
        staticTickerPlantLineRefreshFieldSet.get(xcEvent);
        
        // The thread-local summary tuple is reused between events, so it is cleared before its
        // fields are set.
        Tuple tuple = adapter.threadLocalLinesTuple.get();
        tuple.clear();

        int index = 0;
        try {
	        tuple.setLong(index++, staticTickerPlantLineRefreshFieldSet.timespan);
            tuple.setLong(index++, staticTickerPlantLineRefreshFieldSet.peak_quote_hirate);
            tuple.setLong(index++, staticTickerPlantLineRefreshFieldSet.peak_trade_hirate);
            tuple.setLong(index++, staticTickerPlantLineRefreshFieldSet.peak_quote_burstrate);
            tuple.setLong(index++, staticTickerPlantLineRefreshFieldSet.peak_trade_burstrate);
	        tuple.setInt(index++, staticTickerPlantLineRefreshFieldSet.line_count);
	        
	        // A fresh list per event, since the summary tuple sends these row tuples on together.
	        List<Tuple> singleLineTuples = new LinkedList<Tuple>();
            // Warn if the adapter is not configured to accept all of the lines delivered
            if (staticTickerPlantLineRefreshFieldSet.line_count > staticTickerPlantLineRefreshFieldSet.maxLines) {
                logger.warn(String.format("Static Ticker plant line refresh event contained %d lines, but the monitoring adapter is configured to receive only %d", 
                        staticTickerPlantLineRefreshFieldSet.line_count, staticTickerPlantLineRefreshFieldSet.maxLines));
            }

	        // Copies at most maxLines rows. With line_count 1200 and maxLines 1000, the warning is
	        // logged and 1000 row tuples are built, while the line_count field still reports 1200.
	        for (int row = 0; row < 
	        Math.min(staticTickerPlantLineRefreshFieldSet.line_count, 
	                staticTickerPlantLineRefreshFieldSet.maxLines); row++) {

	            // A new tuple per row from the single-line schema, because each row is kept in the
	            // list and cannot share the reused thread-local tuple.
	            Tuple singleLineTuple = adapter.getSingleLineSchema().createTuple();

		        int singleLineTupleIndex = 0;
		        singleLineTuple.setString(singleLineTupleIndex++, 
		                new String(staticTickerPlantLineRefreshFieldSet.line_name[row]).trim());
		        
		        // The numeric identifier is converted to text by ExegyUtil, which is also given
		        // the logger.
		        singleLineTuple.setString(singleLineTupleIndex++, 
		                ExegyUtil.getLineIdentifierString(staticTickerPlantLineRefreshFieldSet.line_identifier[row], logger));
                
                ExegyUtil.setTupleTimestampField(singleLineTuple, singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.timestamp[row]);
		        
		        singleLineTuple.setBoolean(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.on_schedule[row]);

		        singleLineTuple.setBoolean(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.test[row]);

		        singleLineTuple.setBoolean(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.connected[row]);

		        singleLineTuple.setBoolean(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.logged_in[row]);

                singleLineTuple.setBoolean(singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.alarm[row]);

                singleLineTuple.setBoolean(singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.aborted[row]);

		        singleLineTuple.setBoolean(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.pending_down[row]);

                // The numeric line state is turned into text before it is stored.
                singleLineTuple.setString(singleLineTupleIndex++, 
                        ExegyUtil.getLineStateString(staticTickerPlantLineRefreshFieldSet.line_state[row]));

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.udp_socket_count[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.tcp_socket_count[row]);

		        // Raw time values go through ExegyUtil.setTupleTimestampField rather than being
		        // set directly as longs.
		        ExegyUtil.setTupleTimestampField(singleLineTuple, singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.last_gap_time[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.line_skew[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.exchange_skew[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.message_count[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.byte_count[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.packet_count[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.quote_count[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.trade_count[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.peak_message_rate[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.peak_byte_rate[row]);

		        singleLineTuple.setLong(singleLineTupleIndex++, 
		                staticTickerPlantLineRefreshFieldSet.peak_packet_rate[row]);

                singleLineTuple.setLong(singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.peak_quote_rate[row]);

                singleLineTuple.setLong(singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.peak_trade_rate[row]);

                singleLineTuple.setLong(singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.peak_message_hirate[row]);

                singleLineTuple.setLong(singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.byte_hirate_at_message_peak[row]);

                singleLineTuple.setLong(singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.packet_hirate_at_message_peak[row]);

                singleLineTuple.setLong(singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.peak_message_burstrate[row]);

                singleLineTuple.setLong(singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.byte_burstrate_at_message_peak[row]);

                singleLineTuple.setLong(singleLineTupleIndex++, 
                        staticTickerPlantLineRefreshFieldSet.peak_packet_rate[row]);

		        singleLineTuples.add(singleLineTuple);
	        }
	        
	        // index is 6 here, after timespan, the four peak rates and line_count, so the list
	        // goes in the seventh field.
	        tuple.setList(index++, singleLineTuples);
	        
	        // The summary tuple with its line list goes out on port 1.
	        adapter.sendOutputAsync(1, tuple);
        } catch (Exception e) {
            // As for admin commands, the stack trace is attached only when debugging or debug
            // logging is on.
            logger.error(String.format("Error processing %s event: %s",
                    xcEvent.getClass().getSimpleName(),
                    e.getMessage()), (debugging || logger.isDebugEnabled()) ? e : null);
        }
    }

    /**
     * Circuit breaker updates are only logged; no tuple is sent.
     */
    public void tickerPlantMwcbUpdate(XCEventTickerPlantMwcbUpdate xcEvent) {
        logger.info(String.format("In tickerPlantMwcbUpdate"));
    }

    /**************************************************************************
     * Misc methods
     **************************************************************************/
    
    public void shutdown() {
        // Sets shuttingDown before disconnect so no warning is logged if the session is already
        // down. Outside debugging mode, the run loop ends only when adapter.shouldRun turns false.
        logger.info("Shutting down");
        shuttingDown = true;

        if (debugging) {
            stopDebugging = true;
        }

        disconnect();
    }
    
    /**************************************************************************
     * FieldSet subclasses
     **************************************************************************/
    private static class TickerPlantFeedRefreshFieldSet extends XCFieldSet {
        
        /**
         * Capacity of each per-feed array, fixed at construction.
         */
        private final int maxFeeds;
        
        /**
         * Number of feeds the event reported, which may exceed maxFeeds; callers copy only
         * min(count, maxFeeds) rows.
         */
        int count;
        byte[][] feed_identifier;
        byte[][] exchange;
        byte[][] country;
        int[] market_status;
        boolean[] userbbo_member;
        long exchange_hitime;
        
        /**
         * Each field is mapped by its name to a numeric field id. Per-feed arrays get capacity
         * maxFeeds, while count and exchange_hitime are mapped as single values.
         */
        public TickerPlantFeedRefreshFieldSet(XCRealtimeTickerPlantFeeds container, int maxFeeds) {
            super(container);
            this.maxFeeds = maxFeeds;
            
            map("count", 307089203886292992L);
            map("feed_identifier", 307089212476227584L, maxFeeds);
            map("exchange", 307089242540998656L, maxFeeds);
            map("country", 307089246835965952L, maxFeeds);
            map("market_status", 307089251130933248L, maxFeeds);
            map("userbbo_member", 307089259720867840L, maxFeeds);

            map("exchange_hitime", 307089285490671616L);            
        }
    }

    /**
     * Holds per-line arrays sized maxLines, plus scalars for the time span, the line count and
     * four peak rates across all lines.
     */
    private static class StaticTickerPlantLineRefreshFieldSet extends XCFieldSet {
        
        /**
         * Capacity of each per-line array and the most rows the refresh handler reads.
         */
        private final int maxLines;
        
        long timespan;
        /**
         * Lines reported by the event; it can exceed maxLines.
         */
        int line_count;
        byte[][] line_name;
        int[] line_identifier;
	    long[] timestamp;
	    boolean[] on_schedule;
	    boolean[] test;
	    boolean[] connected;
	    boolean[] logged_in;
	    boolean[] alarm;
	    boolean[] aborted;
	    boolean[] pending_down;
	    int[] line_state;
	    int[] udp_socket_count;
	    int[] tcp_socket_count;
	    long[] last_gap_time;
	    long[] line_skew;
	    long[] exchange_skew;
	    long[] peak_message_burstrate;
	    long[] byte_burstrate_at_message_peak;
	    long[] peak_message_hirate;
	    long[] packet_hirate_at_message_peak;
	    long[] byte_hirate_at_message_peak;
	    long[] message_count;
	    long[] byte_count;
	    long[] packet_count;
	    long[] quote_count;
	    long[] trade_count;
	    long[] peak_message_rate;
	    long[] peak_byte_rate;
	    long[] peak_packet_rate;
	    long[] peak_quote_rate;
	    long[] peak_trade_rate;
	    long peak_trade_hirate;
	    long peak_quote_hirate;
	    long peak_trade_burstrate;
	    long peak_quote_burstrate;


        /**
         * Same pattern as the feed field set: each field is mapped by name and id, and per-line
         * arrays get maxLines capacity.
         */
        public StaticTickerPlantLineRefreshFieldSet(XCStaticTickerPlantLines container, int maxLines) {
            super(container);
            this.maxLines = maxLines;
            
            map("timespan", 309059545903136768L);

            
            map("line_count", 309059528723267584L);
            map("line_name", 309059533018234880L, maxLines);
            map("line_identifier", 309059537313202176L, maxLines);
	        map("timestamp", 309059541608169472L, maxLines);
	        map("on_schedule", 309059644687384576L, maxLines);
	        map("test", 309059648982351872L, maxLines);
	        map("connected", 309059653277319168L, maxLines);
            map("logged_in", 309059657572286464L, maxLines);
            map("alarm", 309059661867253760L, maxLines);
            map("aborted", 309059666162221056L, maxLines);
            map("pending_down", 309059670457188352L, maxLines);
	        map("line_state", 309059679047122944L, maxLines);
	        map("udp_socket_count", 309059683342090240L, maxLines);
	        map("tcp_socket_count", 309059687637057536L, maxLines);
	        map("last_gap_time", 309059575967907840L, maxLines);
	        map("line_skew", 309059580262875136L, maxLines);
	        map("exchange_skew", 309059584557842432L, maxLines);
	        map("peak_message_burstrate", 309059627507515392L, maxLines);
	        map("byte_burstrate_at_message_peak", 309059631802482688L, maxLines);
            map("peak_message_hirate", 309059614622613504L, maxLines);
            map("packet_hirate_at_message_peak", 309059623212548096L, maxLines);
            map("byte_hirate_at_message_peak", 309059618917580800L, maxLines);
            map("message_count", 309059588852809728L, maxLines);
            map("byte_count", 309059593147777024L, maxLines);
            map("packet_count", 309059597442744320L, maxLines);
            map("quote_count", 309059696226992128L, maxLines);
            map("trade_count", 309059700521959424L, maxLines);
            map("peak_message_rate", 309059601737711616L, maxLines);
            map("peak_byte_rate", 309059606032678912L, maxLines);
            map("peak_packet_rate", 309059610327646208L, maxLines);
            map("peak_quote_rate", 309059704816926720L, maxLines);
            
            map("peak_trade_rate", 309059709111894016L, maxLines);
            // These four are mapped without a capacity and become summary fields of the port 1
            // tuple, not per-line values.
            map("peak_trade_hirate", 309059717701828608L);
            map("peak_quote_hirate", 309059713406861312L);
            map("peak_trade_burstrate", 309059726291763200L);
            map("peak_quote_burstrate", 309059721996795904L);
        }
    }}
