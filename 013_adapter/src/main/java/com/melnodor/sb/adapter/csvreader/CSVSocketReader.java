/*
 * Reads delimited text records from TCP connections and emits each one as a tuple on output port
 * 0, either as a client that connects to a configured host and port or as a server that accepts
 * incoming connections. At init the server-mode flag picks one of two Runnables, which is
 * registered with the operator. Each Runnable first builds the shared parser and field count from
 * the quote, delimiter and timestamp settings. In server mode a non-blocking accept loop starts
 * one ConnectionReader thread per client, up to the maximum connection count, and tracks them in a
 * set guarded by its own monitor. In client mode the registered thread connects, retrying at the
 * poll period, reads until the stream ends, then reconnects. Both paths share readAndSend, and
 * suspending closes the open sockets so that blocked reads fail and end.
 */
package com.melnodor.sb.adapter.csvreader;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.TupleParser;
import com.melnodor.sb.adapter.common.csv.CSVTupleReader;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Set;

/**
 * An adapter which reads CSV data from a socket.
 */
public class CSVSocketReader extends CSVReaderCommon implements Parameterizable
{
    private static final long serialVersionUID = 1L;

    /**
     * Read only in init, typecheck and suspended; it decides which Runnable is built and which
     * parameters are validated.
     */
    private boolean _serverMode = false; 
    /**
     * Upper bound on concurrent ConnectionReader threads in server mode; typecheck rejects values
     * below 1.
     */
    private int _maxConnectionCount = 10;
    private String _hostname = "localhost";
    private int _port;
    /**
     * Client-mode connection attempts before giving up; 0 (or any negative value) means retry for
     * as long as the operator runs, see openClientSocket.
     */
    private int _reconnectCount = 0;
    /**
     * Seconds between client reconnect attempts; openClientSocket multiplies it by 1000 for the
     * sleep.
     */
    private int _pollPeriod = 5;

    /**
     * Live server-mode connection threads; every access synchronizes on this set, and its monitor
     * is also used for wait/notifyAll when a connection closes.
     */
    private Set<ConnectionReader> connections = new HashSet<ConnectionReader>();
    private Schema runtimeOutputSchema;
    /**
     * Field count of the runtime schema, compared against each record's length to detect
     * incomplete records.
     */
    private int numFields;

    private TupleParser parser;
    /**
     * Volatile because suspended() sets it on another thread and ConnectionReader threads read it
     * to decide how to log a closed socket.
     */
    private volatile boolean suspended = false;
    /**
     * Written by the server accept loop on each pass and read by ConnectionReader threads through
     * shouldRunLocal, since those threads cannot call shouldRun() themselves.
     */
    private volatile boolean keepRunning = true;

    /**
     * Kept so that suspended() can reach the active Runnable and close its sockets.
     */
    private Runnable registeredRunnable;

    private static String ADAPTER_SHORT_NAME = "CSV Socket Reader";
    private static String ADAPTER_NAME = "TIBCO StreamBase CSV Socket Reader";

    /**
     * Cached log prefix, built on the first getAdapterPrefix call.
     */
    private String adapterPrefix = null;

    /**
     * Defaults are port 9999 and discarding records that have fewer fields than the schema.
     */
    public CSVSocketReader()
    {
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The CSV Socket Reader is an embedded adapter that reads CSV data from a socket. It closely resembles the CSV File Reader adapter.");
        setPort(9999);
        setIncompleteRecordsMode(IncompleteRecordsMode.DISCARD);
    }

    protected void logError(Exception exception)
    {
        logger.error("Error: " + exception.getMessage(), exception);
    }

    protected void logError(String s)
    {
        logger.error(s);
    }

    /**
     * Same method as OperatorThread.shouldRun().
     * It exists in this class because the class serves double-duty as both the adapter class and the Runnable class.
     * So we need a way to refer to the class' ability to run while inside methods defined there.
     * @return whether reading should continue on the current thread
     */
    private boolean shouldRunLocal()
    {
        // ConnectionReader threads are plain Threads, so they fall back to the keepRunning copy;
        // code running on an OperatorThread asks the operator directly.
        Thread currThread = Thread.currentThread();
        if (OperatorThread.class.isInstance(currThread))
        {
            return shouldRun();
        }
        else
        {
            return this.keepRunning;
        }
    }

    /**
     * Server-side driver: builds the parser, opens the listening channel, then loops accepting
     * clients until the operator stops, and finally closes every connection and the listening
     * socket.
     */
    private class ServerModeRunnable implements Runnable
    {
        public void run()
        {
            runtimeOutputSchema = getRuntimeOutputSchema(0);
            // An empty quote or delimiter setting becomes the character 0 rather than causing an
            // index error.
            char quoteChar = getQuoteChar().length() > 0 ? getQuoteChar().charAt(0) : 0;
            char delimiter = getDelimiterInternal().length() > 0 ? getDelimiterInternal().charAt(0) : 0;

            parser = makeTupleParser(runtimeOutputSchema, new CSV.FormatInfo(quoteChar, delimiter, null, getDateFormat(), getLenientTimestampParsing()));
            // Taken from the runtime schema here, once per run, before any connection thread can
            // read it in readAndSend.
            numFields = getRuntimeSchema().getFieldCount();

            ServerSocketChannel ssChannel = null;

            // Lets the "at maximum" message appear once per period of saturation; it is re-armed
            // as soon as a slot is free.
            boolean showMaxConnMsg = true;
            try
            {
                ssChannel = setupServerSocketChannel();
            }
            catch (IOException e1)
            {
                // If the port cannot be bound, the runnable ends and no connections are ever
                // accepted.
                logError(e1);
                return;
            }

            // Copies the operator's run state into keepRunning on every pass, so connection
            // threads see the stop request within one loop iteration.
            while (keepRunning = shouldRun())
            {
                SocketChannel sChannel = null;

                try
                {
                    synchronized (connections)
                    {
                        // For example, with the default of 10 and 10 live connections, no accept
                        // happens and the loop waits instead.
                        if (_maxConnectionCount <= connections.size())
                        {
                            if (showMaxConnMsg)
                            {
                                logger.info(String.format("At maximum of %d connections for this CSVSocketReader. No more connections will be allowed until some clients disconnect.",
                                                          _maxConnectionCount));
                                showMaxConnMsg = false;
                            }
                            try
                            {
                                // wait releases the monitor, so a closing ConnectionReader can
                                // remove itself and its notifyAll ends the wait early; otherwise
                                // it times out after 250 ms and the limit is checked again.
                                connections.wait(250);
                            }
                            catch (InterruptedException e)
                            {
                            }
                            // Skips the null-channel sleep below, because the wait already paused
                            // the loop.
                            continue;
                        }
                        else
                        {
                            showMaxConnMsg = true;
                            // The channel is non-blocking, so accept returns null immediately when
                            // no client is pending.
                            sChannel = ssChannel.accept();

                            if (sChannel != null)
                            {
                                // The thread is started while the monitor is still held, and its
                                // finally block also locks connections, so it cannot remove itself
                                // before it has been added.
                                ConnectionReader c = new ConnectionReader(sChannel);
                                c.start();
                                connections.add(c);
                                logger.info(String.format("Received connection from '%s'", sChannel.socket().getRemoteSocketAddress()));
                            }
                        }
                    }

                    // Sleeping outside the synchronized block keeps connection threads free to
                    // remove themselves while the loop idles.
                    if (sChannel == null)
                    {
                        Util.sleep(250);
                    }
                }
                catch (IOException e)
                {
                    logError(e);
                }
            }
            // Closing each client socket makes its blocked read fail, so each ConnectionReader
            // thread ends and deregisters itself.
            closeConnectionResources();
            // free the port for the next start
            Util.close(ssChannel);
        }

        /**
         * Closes the socket and reader of each tracked connection; used at shutdown and by
         * suspended().
         */
        private void closeConnectionResources()
        {
            synchronized (connections)
            {
                for (ConnectionReader conn : connections)
                {
                    conn.closeConnectionResources();
                }
            }
        }
    }

    /**
     * Binds on the wildcard address at the configured port, so the host name setting plays no part
     * in server mode.
     */
    private ServerSocketChannel setupServerSocketChannel() throws IOException
    {
        ServerSocketChannel ssChannel = ServerSocketChannel.open();
        // Non-blocking mode lets the accept loop re-check the run state instead of blocking in
        // accept.
        ssChannel.configureBlocking(false);
        InetSocketAddress addr= new InetSocketAddress(_port);
        ssChannel.socket().bind(addr);


        logger.info(String.format("Listening on %d", _port));
        return ssChannel;
    }

    /**
     * One thread per accepted client: it decodes the socket stream, reads records until end of
     * stream or failure, then deregisters itself and closes its resources.
     */
    private class ConnectionReader extends Thread
    {
        private SocketChannel sChannel;
        private BufferedReader reader;
        private String remoteAddrStr;

        public ConnectionReader(SocketChannel sChannel)
        {
            this.sChannel = sChannel;
            // Captured at construction so the address can still be logged after the socket is
            // closed.
            remoteAddrStr = sChannel.socket().getRemoteSocketAddress().toString();
        }

        public void run()
        {
            CSVTupleReader tupleReader;
            try
            {
                InputStreamReader inReader = getInputStreamReader(sChannel.socket().getInputStream());
                reader = new BufferedReader(inReader);
                tupleReader = makeTupleReader(reader);
                readAndSend(tupleReader);
            }
            catch (IOException e)
            {
                // An IOException caused by suspended() closing the socket is expected and logged
                // at info level rather than as an error.
                if (!suspended)
                {
                    logError(e);
                }
                else
                {
                    logger.info(String.format("Connection from %s closed because the operator has been suspended", remoteAddrStr));
                }
            }
            finally
            {
                // remove this thread from the connections collection and notify
                // - needed if there are other threads waiting on the number of connections to change 
                synchronized (connections)
                {
                    connections.remove(this);
                    // Wakes the accept loop if it is waiting at the connection limit.
                    connections.notifyAll();
                }

                logger.info(String.format("Disconnected from '%s'", remoteAddrStr));
                closeConnectionResources();
            }
        }
        public void closeConnectionResources()
        {
            closeResources(sChannel, reader);    
        }
    }

    /**
     * Runs on both the client thread and the server connection threads, all sharing the one parser
     * and field count. It reuses a single tuple, so each record overwrites the previous values
     * before sending. Parse and send failures skip the record, and any other IOException ends
     * reading and goes to the caller.
     */
    private void readAndSend(CSVTupleReader tupleReader) throws IOException
    {
        Tuple tuple = runtimeOutputSchema.createTuple();

        while (shouldRunLocal())
        {
            try
            {
                String[] record = tupleReader.readRecord();
                // A null record means the stream has ended, so reading stops and the caller's
                // cleanup runs.
                if (record == null)
                {
                    break;
                }
                // skip empty records when incomplete or empty records are being discarded
                else if ((record.length == 0) && (discardIncomplete()||isDiscardEmptyRecords()))
                {
                    continue;
                }

                // For example, with a 5-field schema and a 3-field record, the record is either
                // skipped or parsed with the missing fields left null, depending on the
                // incomplete-records mode.
                if(record.length < numFields)
                {
                    if (getLogWarningForIncomplete())
                    {
                        logger.warn(String.format("Received input with less than the specified number of fields. %s",
                                                  discardIncomplete() ? "Discarding it." : "Populating with null."));
                    }
                    if(discardIncomplete())
                    {
                        continue;
                    }
                }
                // Writes into the reused tuple; runs only for records that were not skipped above.
                parser.parseIntoTuple(record, tuple);
            }
            catch (TupleParser.SetFieldException e)
            {
                logError(e);
                // Only this record is lost; reading goes on with the next one.
                continue;
            }
            catch (ClosedByInterruptException e)
            {
                // Skips the record; the loop condition then decides whether reading should
                // continue.
                continue;
            }
            catch (StreamBaseException e)
            {
                logError(e);
                continue;
            }

            try
            {
                // A failed send is logged and the loop continues with the next record.
                sendOutput(0, tuple);
            }
            catch (StreamBaseException e)
            {
                logError(e);
            }
        }
    }

    /**
     * Uses the platform default charset when so configured, otherwise the named charset, which
     * throws UnsupportedEncodingException if the name is not supported.
     */
    private InputStreamReader getInputStreamReader(InputStream stream) throws UnsupportedEncodingException
    {
        //converts the stream to the correct character set to read from the connection
        if (getUseDefaultCharset())
        {
            return new InputStreamReader(stream);
        }
        return new InputStreamReader(stream, getCharset());
    }

    /**
     * Client-side driver on the registered thread: connect (with retries), read until end of
     * stream, close, and repeat while the operator runs.
     */
    private class ClientModeRunnable implements Runnable
    {
        private SocketChannel sChannel;
        private BufferedReader reader;

        public void run()
        {
            runtimeOutputSchema = getRuntimeOutputSchema(0);
            char quoteChar = getQuoteChar().length() > 0 ? getQuoteChar().charAt(0) : 0;
            char delimiter = getDelimiterInternal().length() > 0 ? getDelimiterInternal().charAt(0) : 0;

            parser = makeTupleParser(runtimeOutputSchema, new CSV.FormatInfo(quoteChar, delimiter, null, getDateFormat(), getLenientTimestampParsing()));
            numFields = getRuntimeSchema().getFieldCount();

            while (shouldRun())
            {
                sChannel = null;
                BufferedReader reader = null;

                try
                {
                    // Returns null only when the operator stopped while retrying, and throws once
                    // the reconnect count is used up.
                    sChannel = openClientSocket(_reconnectCount);
                    if (sChannel == null)
                    {
                        // Goes back to the loop condition, which then ends the loop because the
                        // operator has stopped.
                        continue;
                    }

                    reader = new BufferedReader(getInputStreamReader(sChannel.socket().getInputStream()));
                    CSVTupleReader tupleReader = makeTupleReader(reader);

                    readAndSend(tupleReader);
                }
                catch (IOException e)
                {
                    logError(e);
                    // A null channel means connecting itself failed after all retries, so the
                    // thread ends; a read failure on an open channel instead falls through to a
                    // reconnect.
                    if (sChannel == null)
                    {
                        // unrecoverable error
                        logError("Connection to " + _hostname + ":" + _port + " failed after " + _reconnectCount +
                                 " attempts with error: " + e.getMessage());
                        return;
                    }
                }
                finally
                {
                    // Runs after every attempt, successful or not, before the next connection is
                    // tried.
                    closeConnectionResources();
                }
            }
        }

        public void closeConnectionResources()
        {
            closeResources(sChannel, reader);
        }
    }

    /**
     * Closes the channel and then the reader independently, so a failure closing one is logged and
     * does not stop the other from closing; nulls are skipped.
     */
    private void closeResources(SocketChannel channel, BufferedReader reader)
    {
        try
        {
            if (channel != null)
            {
                channel.close();
            }
        }
        catch (IOException e)
        {
            logError(e);
        }

        try
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        catch (IOException e)
        {
            logError(e);
        }
    }

    /**
     * A positive retries value limits failed attempts: with 3, the failures leave 2, 1, then 0,
     * and the third failure rethrows its exception. A value of 0 becomes -1, which the decrement
     * never touches, so attempts repeat every poll period until shouldRun() is false, when null is
     * returned.
     */
    private SocketChannel openClientSocket(int retries) throws IOException
    {
        InetSocketAddress addr = new InetSocketAddress(_hostname, _port);

        if (retries == 0)
        {
            retries = -1;
        }

        boolean showConnectionError = true;
        while (shouldRun() && retries != 0)
        {
            //Connect the socket and notify of a success connection or exit upon a connection error
            try
            {
                try
                {
                    SocketChannel channel = SocketChannel.open(addr);
                    logger.info(String.format("Connected to '%s:%d'", _hostname, _port));
                    return channel;
                }
                catch (ClosedByInterruptException interruptedException)
                {
                    //Checks if the Thread was interupted while blocked in an IO operation 
                    //If it was interupted it resets the interups and attempts to continue
                    Thread.interrupted();
                    // Clears the interrupt flag and tries once more right away; if this also
                    // fails, the outer catch counts it as a normal failed attempt.
                    SocketChannel channel = SocketChannel.open(addr);
                    logger.info(String.format("Connected to '%s:%d'", _hostname, _port));
                    return channel;
                }
            }
            catch (IOException e)
            {
                //Pauses the operation and continues to try and re-establish a connection
                //if no connection could be established then the there is an unrecoverable error
                if(showConnectionError)
                {
                    // Logged only for the first failure of this call, to avoid one error per
                    // retry.
                    logError("Error trying to connect to " + _hostname + ":" + _port + ". Retrying..");
                    showConnectionError = false;
                }

                if (retries > 0)
                {
                    retries--;
                }

                if (retries == 0)
                {
                    throw e;
                }

                // Poll period is in seconds, so the default of 5 sleeps 5000 ms.
                Util.sleep(getPollPeriod() * 1000);
            }
        }

        //reached only if the operator is no longer running
        return null;
    }

    /**
     * Closing the sockets makes any blocking read throw. ConnectionReader threads then exit and
     * log quietly because the flag is already set, and the client loop reconnects if the operator
     * is still running.
     */
    public void suspended()
    {
        suspended = true;
        if (_serverMode)
        {
            ((ServerModeRunnable) registeredRunnable).closeConnectionResources();
        }
        else
        {
            ((ClientModeRunnable) registeredRunnable).closeConnectionResources();
        }
    }

    public void resumed()
    {
        // Only clears the flag; the read loops re-open connections themselves (client mode
        // reconnects, server mode keeps accepting).
        suspended = false;
    }

    /**
     * Icons are loaded relative to this class's package; unknown kinds get null.
     */
    public URL getIconResource(IconKind iconType)
    {
        switch (iconType) 
        {
            case CANVAS_OVERLAY_ICON: { 
                return getClass().getResource("csv_socket_24x24.png"); 
            }
            case PALETTE_ICON_LARGE: { 
                return getClass().getResource("csv_socket_32x32.png"); 
            }
            case PALETTE_ICON_SMALL: { 
                return getClass().getResource("csv_socket_16x16.png"); 
            }
            default: { return null; }
        }
    }

    /**
     * Initialize the operator.
     * @exception StreamBaseException Indicates a problem.
     * */
    public void init() throws StreamBaseException
    {
        super.init();

        // Replaces the logger so it honors this adapter's own log level setting.
        logger = AdapterUtil.getLogger(this, getLogLevel());

        // The mode is fixed here; the choice of Runnable is made once per init.
        if (_serverMode)
        {
            registeredRunnable = new ServerModeRunnable();
        }
        else
        {
            registeredRunnable = new ClientModeRunnable();
        }
        registerRunnable(registeredRunnable, true);
    }

    /**
     * Check parameters for minimal validity and acceptability.
     * Descendants should call super's typecheck() or make the 
     * necessary parent method calls.
     * @exception TypecheckException Indicates a problem.
     * */
    public void typecheck() throws TypecheckException
    {
        // Each check applies to one mode only; the other mode's parameters are not validated.
        if (!_serverMode)
        {
            if((getHostname() == null) || getHostname().equals(""))
            {
                throw new PropertyTypecheckException(this, "Hostname", "Host Name property must be specified");
            }
        }
        
        if (_serverMode && _maxConnectionCount < 1)
        {
            throw new PropertyTypecheckException(this, "MaxConnectionCount", "Max Connection Count must be at least 1");
        }
        if (!_serverMode)
        {
            // Check pollperiod only in client mode
            if (getPollPeriod() <= 0)
            {
                throw new PropertyTypecheckException(this, "PollPeriod", "Poll period property must be a positive value");
            }
        }
        // Run last, so errors in this adapter's own parameters are reported first.
        super.typecheck();
    }

    /**
     * Supplies a prefix to log messages.
     * */
    @Override
    public String getAdapterPrefix()
    {
        // For an instance named in1 the prefix is "CSV Socket Reader(in1): ", and with no name it
        // is "CSV Socket Reader: ".
        if(adapterPrefix == null)
        {
            String instance = getName();
            adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : "(" + instance + ")") + ": ";
        }
        return adapterPrefix;
    }

    /*********************************** Parameter accessor methods *************************************/

    /* Accessors for ServerMode parameter */
    public boolean isServerMode()
    {
        return _serverMode;
    }

    public void setServerMode(boolean serverMode)
    {
        _serverMode = serverMode;
    }

    /* Accessors for MaxConnectionCount parameter */
    public void setMaxConnectionCount(int count)
    {
        _maxConnectionCount = count;
    }

    public int getMaxConnectionCount()
    {
        return _maxConnectionCount;
    }

    /** This parameter is enabled when server mode is enabled, and is disabled when server mode is disabled. */
    public boolean shouldEnableMaxConnectionCount()
    { 
        // This and the other shouldEnable methods switch each parameter on or off with server
        // mode: max connection count only in server mode, and host name, reconnect count and poll
        // period only in client mode.
        return _serverMode;
    }

    /* Accessors for Hostname parameter */
    public void setHostname(String hostname)
    {
        _hostname = hostname;
    }

    public String getHostname()
    {
        return _hostname;
    }

    /** This parameter is enabled when server mode is disabled, and is disabled when server mode is enabled. */
    public boolean shouldEnableHostname()
    { 
        return ! _serverMode;
    }

    /* Accessors for Port parameter */        
    public void setPort(int port)
    {
        _port = port;
    }

    public int getPort()
    {
        return _port;
    }

    /* Accessors for ReconnectCount parameter */
    public int getReconnectCount()
    {
        return _reconnectCount;
    }

    public void setReconnectCount(int reconnectCount)
    {
        _reconnectCount = reconnectCount;
    }

    /** This parameter is enabled in client mode. */
    public boolean shouldEnableReconnectCount()
    {
        return ! _serverMode;
    }

    /* Accessors for PollPeriod parameter */
    public int getPollPeriod()
    {
        return _pollPeriod;
    }

    public void setPollPeriod(int pollPeriod)
    {
        _pollPeriod = pollPeriod;
    }

    /**This parameter is enabled when server mode is disabled, and is disabled when server mode is enabled. */
    public boolean shouldEnablePollPeriod()
    { 
        return !_serverMode;
    }

}
