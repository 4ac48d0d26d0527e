package com.melnodor.sb.adapter.csvsocketwriter;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCSVOutputWriter;
import com.melnodor.sb.TupleCSVOutputWriter.StringQuoteStyle;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.util.Util;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class CSVSocketWriter extends OutputAdapter implements Parameterizable
{
   static final long serialVersionUID = -5225582084525736247L;
   private static boolean isDebugEnabled;

   public static String ADAPTER_SHORT_NAME = "CSV Socket Writer";

   public static String ADAPTER_NAME = 
      "TIBCO StreamBase CSV Socket Writer";
   
   public static String QUOTE_IF_NECESSARY = 
      "Quote if necessary";
   public static String QUOTE_ALWAYS = 
      "Always quote";
   public static String QUOTE_NEVER = 
      "Never quote";
   
   /**
    * Maps the Properties view option strings to quote styles. typecheck rejects any option string
    * not in this table.
    */
   private static Hashtable<String, StringQuoteStyle> stringQuoteOptionLookup 
   = new Hashtable<String, StringQuoteStyle>();
   
   // Logger for debug messages.
   private Logger logger = getLogger();
   
   // true when the adapter is run from main instead of the StreamBase runtime
   private volatile boolean runningStandalone = false;
   // when set to true during testing, the server should be shutdown
   private volatile boolean haltStandalone = false;
   private final List<Thread> standaloneThreads = new ArrayList<Thread>();

   private boolean serverMode;
   private String host;
   private int port;
   private boolean useDefaultCharset = true;
   private String charset;
   private int maxConnectionCount;
   private boolean throttleErrorMessages;
   private int flushInterval;
   private String fieldDelimiter;
   private String nullValueRepresentation;
   private String stringQuoteCharacter;
   private String stringQuoteOption;
   private int reconnectCount = 0;
   private int period = 5;
   private LogLevel logLevel = LogLevel.INFO;
   private String hostFieldName = null;
   private String portFieldName = null;
   private boolean targetEnabled = false;
   
   /** 
    * Maps each socket writer to its socket. Iteration and compound updates
    * of this map happen within a block synchronized on the map. If the
    * writers in the map are used outside such a block, they must be guarded
    * correctly.
    */
   private final Map<TupleCSVOutputWriter, Socket> socketWriters = 
      Collections.synchronizedMap(new HashMap<TupleCSVOutputWriter, Socket>());
   
   private final Set<String> errorThrottle = 
      Collections.synchronizedSet(new HashSet<String>());
      
   private Schema schema;
   
   private StringQuoteStyle stringQuoteOptionValue;

	static {
	   stringQuoteOptionLookup.put(QUOTE_IF_NECESSARY, StringQuoteStyle.QUOTE_IF_NECESSARY);
	   stringQuoteOptionLookup.put(QUOTE_ALWAYS, StringQuoteStyle.FORCE_QUOTES);
	   stringQuoteOptionLookup.put(QUOTE_NEVER, StringQuoteStyle.DO_NOT_QUOTE);
	}
   
   private static final boolean DEFAULT_SERVER_MODE = false;

   private static final int DEFAULT_MAX_CONNECTION_COUNT = 10;

   private static String DEFAULT_HOST = "localhost";

   /**
    * A port of 0 fails typecheck, so a real port must always be configured.
    */
   private static short DEFAULT_PORT = 0;

   // default field delimiter is comma
   private static String DEFAULT_FIELD_DELIMITER = ",";

   // default null value representation is "null"
   private static String DEFAULT_NULL_VALUE_REPRESENTATION = "null";

   // default string quote character is double quote
   private static String DEFAULT_STRING_QUOTE_CHARACTER = "\"";

   // flush interval 1 second.
   public static int DEFAULT_FLUSH_INTERVAL = 1;

   public static int MSEC_PER_SECOND = 1000;

   /**
    * Number of milliseconds in one second.
    */
   public static int ONE_SECOND = 1 * MSEC_PER_SECOND;

   /** 
    * Default constructor for the CSV Socket Writer class.
    * Initializes the instance variables to default values.
    */
   public CSVSocketWriter()
   {
      super();

      // one input port, no output ports
      setPortHints(1, 0);

      // short name, appears in Properties view title bar. 
      setShortDisplayName(ADAPTER_SHORT_NAME);

      setDisplayName(ADAPTER_NAME);

      setDisplayDescription("The CSV Socket Writer is an embedded adapter that writes comma-separated value (CSV) data to a socket. It closely resembles the CSV File Writer adapter. Unlike the CSV File Writer adapter, though, this socket adapter writes output data to a TCP socket connected to a specified external address.");

      // set default values for parameters
      serverMode = DEFAULT_SERVER_MODE;
      host = DEFAULT_HOST;
      port = DEFAULT_PORT;
      maxConnectionCount = DEFAULT_MAX_CONNECTION_COUNT;
      throttleErrorMessages = false;
      flushInterval = DEFAULT_FLUSH_INTERVAL;
      fieldDelimiter = DEFAULT_FIELD_DELIMITER;
      nullValueRepresentation = DEFAULT_NULL_VALUE_REPRESENTATION;
      stringQuoteCharacter = DEFAULT_STRING_QUOTE_CHARACTER;
      stringQuoteOption = QUOTE_IF_NECESSARY;
      stringQuoteOptionValue = stringQuoteOptionLookup.get(QUOTE_IF_NECESSARY);
   }

   /**
    * Override the default Operator implementation of getIconResource().
    *
    * @return URL : A valid URL that specifies the location of an icon.
    */
   public URL getIconResource(IconKind iconType)
   {
      switch (iconType)
      {
      case CANVAS_OVERLAY_ICON:
         return getClass().getResource("csv_socket_24x24.png");

      case PALETTE_ICON_LARGE:
         return getClass().getResource("csv_socket_32x32.png");

      case PALETTE_ICON_SMALL:
         return getClass().getResource("csv_socket_16x16.png");
      }

      // Icon kinds not listed above have no icon.
      return null;
   }

   /**
    * Checks the adapter properties. If a property value is invalid, or
    * inconsistent with any other property, the operator will fail typecheck.
    * 
    * @exception Operator.PropertyTypecheckException
    */
   public void typecheck() throws Operator.PropertyTypecheckException
   {
      if (isDebugEnabled)
         logger.debug("In typecheck");

      // save the input schema
      schema = getInputSchema(0);

      // check that a valid port has been specified
      if (port == 0)
      {
         throw new Operator.PropertyTypecheckException(this, "Port",
               "Invalid port number: " + port);
      }

      // check that a host has been specified in client mode
      if (serverMode == false
            && (getHost() == null || getHost().equals("")))
      {
         throw new Operator.PropertyTypecheckException(this, "Host",
         "Host Name property must be specified");

      }

      // check that max connection count is reasonable
      if (serverMode == true && maxConnectionCount < 1)
      {
         throw new Operator.PropertyTypecheckException(this,
               "MaxConnectionCount", 
               "Max Connection Count must be at least 1");
      }

      // check that charset is legal.
      SBSimpleBeanInfo.checkCharsetProps(this, useDefaultCharset, charset);

      // check that the flush interval is not negative
      if (flushInterval < 0)
      {
         throw new Operator.PropertyTypecheckException(this,
               "FlushInterval",
               "Flush interval cannot be negative");
      }

      // check that the string quote is a single character
      if (stringQuoteCharacter.length() != 1)
      {
         throw new Operator.PropertyTypecheckException(this,
               "StringQuoteCharacter",
               "String quote must be a single character");
      }

      // check that the field delimiter is a single character
      if (fieldDelimiter.length() != 1)
      {
         throw new Operator.PropertyTypecheckException(this,
               "FieldDelimiter",
               "Field delimiter must be a single character");
      }

      // check that we have a valid string quotation option
      StringQuoteStyle quoteStyle = 
         stringQuoteOptionLookup.get(stringQuoteOption);
      if (quoteStyle == null)
      {
         throw new Operator.PropertyTypecheckException(this,
               "StringQuoteOption",
               "Invalid string quote option: '" + stringQuoteOption + "'");
      }
      stringQuoteOptionValue = quoteStyle;

      // check the poll frequency is a positive value
      if (!serverMode && getPeriod() <= 0)
      {
         throw new Operator.PropertyTypecheckException(this,
               "Period",
               "Poll Frequency property must be a positive value");
      }
   }

   /**
    * Registers the connection thread and, if needed, the flush thread.
    * This method is invoked by the StreamBase runtime when the
    * StreamBase application is started.
    * 
    * @exception StreamBaseException on init error.
    */
   @SuppressWarnings("deprecation")
   public void init() throws StreamBaseException
   {
	  // The logger is replaced here so the configured log level applies from init onward.
	  logger = AdapterUtil.getLogger(this, getLogLevel());
	  isDebugEnabled = logger.isDebugEnabled();
	  
      if (isDebugEnabled)
         logger.debug("In init");

      // Exactly one connection thread is registered: a listener in server mode, a connecter in
      // client mode.
      if (serverMode)
      {
         /**
          * Use a server listener
          */
         registerRunnableOverride("server listener", new ServerListener(), true);
      }
      else
      {
         /**
          * Use a client connecter.
          */
         registerRunnableOverride("client connecter", new ClientConnecter(), true);
      }

      /**
       * Start a thread to do the periodic flush as necessary. Note that the
       * period of the flush is set by the adapter property flush interval.
       */
      if (flushInterval > 0)
      {
         registerRunnableOverride("flush thread", new Flusher(), true);
      }
   }

   /**
    * Close all socket writers and their sockets. This method is called by
    * the StreamBase runtime when the adapter is stopped.
    *    
    * @see com.melnodor.sb.adapter.OutputAdapter#shutdown()
    */
   public void shutdown()
   {
	  if(isDebugEnabled)
		  logger.debug("shutdown");

      synchronized(socketWriters)
      {
         // close all the currently open socket writers
         for(Map.Entry<TupleCSVOutputWriter, Socket> entry : socketWriters.entrySet())
         {
            // Both the writer and its socket are closed under the map lock, so processTuple and
            // flushAllWriters cannot use them during shutdown.
            Util.close((Closeable) entry.getKey());

            Util.close(entry.getValue());
         }

         // remove all the closed socket writers
         socketWriters.clear();
      }
   }
   
   /**
    * Set up the socket writer for dumping data to tcp socket 
    * 
    * @param newSocket the connected socket to write to
    * @throws IOException
    */
   private void addNewSocketWriter(Socket newSocket) throws IOException
   {
      synchronized(socketWriters)
      {
         // charAt(0) relies on typecheck having enforced single-character delimiter and quote
         // strings. The charset is either the JVM default's name or the configured Charset
         // property.
         socketWriters.put(
               new TupleCSVOutputWriter(newSocket.getOutputStream(),
                     fieldDelimiter.charAt(0), stringQuoteCharacter.charAt(0),
                     false, nullValueRepresentation,
                     null, true, 
                     getUseDefaultCharset() ? Charset.defaultCharset().name() : charset),
                     newSocket);
      }
      logger.info(String.format("Received connection from to '%s'",
            newSocket.getRemoteSocketAddress().toString()));
   }

   /**
    * ServerListener that listens for incoming connections and spawns new
    * TupleCSVOutputWriters on new connections.
    */
   private class ServerListener implements Runnable
   {
      public void run()
      {
         ServerSocket listener = null;
         try
         {
            logger.info(String.format("Listening on port %d", port));
            listener = new ServerSocket(port);

            while (shouldRunOverride())
            {
               try
               {
                  if(socketWriters.size() < maxConnectionCount)
                  {
                     // The one-second accept timeout makes accept throw periodically. That lets
                     // the loop re-check shouldRunOverride and the connection count; the catch
                     // below swallows these exceptions on purpose.
                     listener.setSoTimeout(ONE_SECOND);
                     addNewSocketWriter(listener.accept());
                  }
                  else
                  {
                     // At the connection limit this waits on the map's monitor instead of
                     // accepting. It resumes when flushAllWriters removes a lost writer and
                     // notifies, or when joinThreads calls notifyAll.
                     Util.wait(socketWriters);
                  }
               }
               catch (IOException ex)
               {
                  /**
                   * This timeout will throw an IOException at regular
                   * intervals. This is intentional and used for regular checks
                   * to see if the adapter is shutting down.
                   */
               }
            }
         }
         catch (IOException e)
         {
            logger.error("Error setting up server socket", e);
            logError(e.getMessage());
         }
         finally
         {
            Util.close(listener);
         }
      }
   }

   /**
    * Connect to the server and create a TupleCSVWriter attached to it.
    */
   private class ClientConnecter implements Runnable
   {
      public void run()
      {
         int retries = getReconnectCount();
         // A Reconnect Count of 0 becomes -1, which means unlimited retries. Retries are only
         // decremented while positive, so -1 never reaches the 0 that ends the loop.
         if(retries == 0)
         {
            retries = -1;
         }

         boolean showFailedToConnectMessage = true;
         while(shouldRunOverride() && retries != 0)
         {
            if(socketWriters.size() == 0)
            {
               try
               {
                  addNewSocketWriter(new Socket(host, port));
                  logger.info(String.format("Connected to '%s:%d'", host, port));
                  showFailedToConnectMessage = true;
                  // After a successful connection the retry budget is reset to one more than the
                  // configured count. With a Reconnect Count of 3, the first connect gives up
                  // after 3 failures, but a reconnect after a lost connection gives up after 4.
                  // Zero still means retry forever.
                  retries = reconnectCount == 0 ? -1 : reconnectCount + 1;
               }
               catch(IOException e)
               {
                  if(showFailedToConnectMessage)
                  {
                     logger.warn(String.format("Failed to connect to '%s:%d'", host, port));
                     showFailedToConnectMessage = false;
                  }

                  if(retries > 0)
                     --retries;

                  if(retries == 0)
                  {
                     logError(String.format(
                           "Exceeded maximum of %d unsuccessful retries connecting to '%s:%d'; adapter is shutting down",
                           getReconnectCount(), host, port));
                     // stop this adapter
                     return;
                  }
               }
               // This sleep runs after a success as well as a failure. With the default period of
               // 5 it waits 5000 ms before the loop checks the connection again.
               Util.sleep(getPeriod() * MSEC_PER_SECOND);
            }
            else
               Util.wait(socketWriters);
         }
      }
   }

   /**
    * Periodically flushes all socket writers at the configured flush interval.
    */
   private class Flusher implements Runnable
   {
      public void run()
      {
         // With the default interval of 1, flushes happen roughly every 1000 ms. Between flushes
         // the thread sleeps only the remaining time.
         long nextFlushTime = System.currentTimeMillis() + flushInterval * MSEC_PER_SECOND;
         while (shouldRunOverride())
         {
            long now = System.currentTimeMillis();
            if (nextFlushTime < now)
            {
               nextFlushTime = now + flushInterval * MSEC_PER_SECOND;
               flushAllWriters();
            }
            else if (!Util.sleep(nextFlushTime - now))
            {
               // A false return from Util.sleep ends the flush thread.
               break;
            }
         }
      }
   }

   /**
    * Writes the tuple as CSV to the connected sockets. This method is invoked
    * by the StreamBase runtime every time a tuple is sent to the adapter by an
    * upstream operator.
    * 
    * @param inputPort The tuple will always arrive on input port 0.
    * @param tuple The tuple that needs to be transformed into CSV for
    *        output. 
    * @exception StreamBaseException
    */
   @SuppressWarnings("deprecation")
   public void processTuple(int inputPort, Tuple tuple)
         throws StreamBaseException
   {
      if (isDebugEnabled)
         logger.debug("In processTuple");

      // In client mode with no connection the tuple is dropped with a warning. In server mode with
      // no connections the loop below simply writes to nobody.
      if (!serverMode && socketWriters.size() == 0)
      {
         logWarning("Socket could not be created, not writing tuple");
         return;
      }
      
      boolean finalTargetEnabled = checkTargetEnabled();
      String host = null;
      int port = -1;
      InetAddress remote = null;
      if (finalTargetEnabled) {
    	  try {
    		  host = tuple.getString(hostFieldName);
    		  port = tuple.getInt(portFieldName);
    		  tuple = AdapterUtil.removeFields(tuple, new String[]{hostFieldName, portFieldName});
		  } catch (NullValueException e) {
			  if (logger.isInfoEnabled())
				  logger.info("Broadcasting to all connections as no specified connection was detected.");
              tuple = AdapterUtil.removeFields(tuple, new String[]{hostFieldName, portFieldName});
			  finalTargetEnabled = false;
		  } catch (TupleException e) {
			  if (logger.isInfoEnabled())
				  logger.info("Broadcasting to all connections as no specified connection was detected.");
			  finalTargetEnabled = false;
		  }
    	  
    	  try {
    		  // Resolution runs even when a catch above has already switched to broadcast. A
    		  // resolution failure also falls back to broadcasting.
    		  remote = InetAddress.getByName(host);
		  } catch (UnknownHostException e) {
			  if (logger.isErrorEnabled())
				  logger.error(host + " does not resolve to a valid IP address or hostname.");
			  finalTargetEnabled = false;
		  }
      }
      
      List<TupleCSVOutputWriter> deadWriters = null;
      // Lock order is the map first, then the individual writer. flushAllWriters uses the same
      // order, so keep it consistent in both places to avoid deadlock.
      synchronized(socketWriters)
      {
    	 for(TupleCSVOutputWriter socketWriter : socketWriters.keySet())
    	 {
    		 synchronized(socketWriter)
    		 {
    			 try
    			 {
    				 Socket sock = socketWriters.get(socketWriter);
    				 // In targeted mode a socket receives the tuple only if its remote IP text
    				 // equals the resolved host's IP and its remote port equals the port field.
    				 // Every other connection is skipped.
    				 if (finalTargetEnabled && 
    						 (!sock.getInetAddress().getHostAddress().equals(remote.getHostAddress()) ||
    						   sock.getPort() != port))
    					 continue;
    				 socketWriter.write(tuple, stringQuoteOptionValue);
    				 if(isDebugEnabled)
    					 logger.debug(tuple.toString());
    			 }
    			 catch(Exception e)
    			 {
    				 if(deadWriters == null)
    				 {
    					 deadWriters = new ArrayList<TupleCSVOutputWriter>();
    				 }
    				 deadWriters.add(socketWriter);

    				 logger.debug("Error writing to socket", e);
    				 logError("Error writing tuple to socket, " + e.getMessage());
    			 }
    		 }
    	 }

    	 // Failed writers are removed only after iteration finishes, because removing from the map
    	 // while iterating its keySet would throw ConcurrentModificationException.
    	 if(deadWriters != null)
    	 {
    		 for(TupleCSVOutputWriter deadWriter : deadWriters)
    		 {
    			 Util.close((Closeable) deadWriter);
    			 Util.close(socketWriters.remove(deadWriter));
    		 }
    		 socketWriters.notify();
    	 }

         // typecheck rejects negative values, so this branch means an interval of 0. With no
         // Flusher thread registered, every tuple is flushed immediately while the map lock is
         // held.
         if (flushInterval <= 0)
         {
            flushAllWriters();
         }
      }
   }

   /**
    * Log the error to logger, unless the message is throttled.
    */
   protected void logError(String message)
   {
      if (throttle(message))
         return;
      if(runningStandalone)
         System.out.println("Error: " + message);
      else
         logger.error(getName() + message);
   }

   protected void logWarning(String message)
   {
      if (throttle(message))
         return;
      if(runningStandalone)
         System.out.println("Warning: " + message);
      else
         logger.warn(getName() + message);
   }

   /**
    * Return false if this method saw the message for the first time, or it has
    * been configured to not throttle the error messages, or true if
    * getThrottleErrorMessages is true and this method is being called more than
    * once.
    * @param message Adapter-specific error message
    * @return true if the message should not be logged
    */
   boolean throttle(String message)
   {
      if (isThrottleErrorMessages() && errorThrottle.contains(message))
      {
         // The message has already been logged once; drop it.
         return true;
      }
      // Every message is recorded, even while throttling is off. The first occurrence is always
      // logged, and repeats are dropped only when throttling is on.
      errorThrottle.add(message);
      return false;
   }

   public boolean isThrottleErrorMessages()
   {
      return throttleErrorMessages;
   }

   public void setThrottleErrorMessages(boolean throttleErrorMessages)
   {
      this.throttleErrorMessages = throttleErrorMessages;
   }

   public int getFlushInterval()
   {
      return flushInterval;
   }

   public void setFlushInterval(int flushInterval)
   {
      this.flushInterval = flushInterval;
   }

   public String getFieldDelimiter()
   {
      return fieldDelimiter;
   }

   public void setFieldDelimiter(String fieldDelimiter)
   {
      this.fieldDelimiter = fieldDelimiter;
   }

   public String getNullValueRepresentation()
   {
      return nullValueRepresentation;
   }

   public void setNullValueRepresentation(String nullValueRepresentation)
   {
      this.nullValueRepresentation = nullValueRepresentation;
   }

   public String getStringQuoteCharacter()
   {
      return stringQuoteCharacter;
   }

   public void setStringQuoteCharacter(String stringQuoteCharacter)
   {
      this.stringQuoteCharacter = stringQuoteCharacter;
   }

   public boolean isServerMode()
   {
      return serverMode;
   }

   public void setServerMode(boolean serverMode)
   {
      this.serverMode = serverMode;
   }

   public String getHost()
   {
      return host;
   }

   public void setHost(String host)
   {
      this.host = host;
   }

   public boolean shouldEnableHost()
   {
      return !serverMode;
   }

   public int getPort()
   {
      return port;
   }

   public void setPort(int port)
   {
      this.port = port;
   }

   /**
    * @return True if the adapter should use the runtime's default
    *         character set, otherwise false.
    */
   public boolean getUseDefaultCharset() {
      return useDefaultCharset;
   }

   /**
    * @param useDefault If true, the adapter will send data using
    *        the runtime's default character set.
    */
   public void setUseDefaultCharset(boolean useDefault) {
      useDefaultCharset = useDefault;
   }

   public boolean shouldEnableCharset() {
      return !useDefaultCharset;
   }

   /**
    * @return The character set to use when writing outgoing
    *         data.
    */
   public String getCharset() {
      return charset;
   }

   /**
    * @param charset The character set to use when writing
    *        outgoing data.
    */
   public void setCharset(String charset) {
      this.charset = charset;
   }

   public int getMaxConnectionCount()
   {
      return maxConnectionCount;
   }

   public void setMaxConnectionCount(int maxConnectionCount)
   {
      this.maxConnectionCount = maxConnectionCount;
   }

   public boolean shouldEnableMaxConnectionCount()
   {
      return serverMode;
   }

   public String getStringQuoteOption()
   {
      return stringQuoteOption;
   }

   public void setStringQuoteOption(String stringQuoteOption)
   {
      this.stringQuoteOption = stringQuoteOption;
   }

   public int getPeriod()
   {
      return period;
   }

   public void setPeriod(int period)
   {
      this.period = period;
   }

   public boolean shouldEnablePeriod()
   {
      return !serverMode;
   }

   public int getReconnectCount()
   {
      return reconnectCount;
   }

   public void setReconnectCount(int count)
   {
      this.reconnectCount = count;
   }

   public boolean shouldEnableReconnectCount()
   {
      return !serverMode;
   }

   public LogLevel getLogLevel()
   {
      return logLevel;
   }

   public void setLogLevel(LogLevel level)
   {
      logLevel = level;
   }
   
   public String getHostFieldName()
   {
      return hostFieldName;
   }

   public void setHostFieldName(String hostFieldName)
   {
      this.hostFieldName = hostFieldName;
   }
   
   public String getPortFieldName()
   {
      return portFieldName;
   }

   public void setPortFieldName(String portFieldName)
   {
      this.portFieldName = portFieldName;
   }
   
   public boolean isTargetEnabled()
   {
      return targetEnabled;
   }

   public void setTargetEnabled(boolean targetEnabled)
   {
      this.targetEnabled = targetEnabled;
   }
   
   /**
    * The host and port field names are editable only in server mode with targeting turned on.
    */
   public boolean shouldEnableHostFieldName()
   {
      return isServerMode() && isTargetEnabled();
   }
   
   public boolean shouldEnablePortFieldName()
   {
      return isServerMode() && isTargetEnabled();
   }
   
   public boolean shouldEnableTargetEnabled()
   {
      return isServerMode();
   }
   
   private String adapterPrefix = null;

   public String getAdapterPrefix()
   {
      // The prefix is built on first use and cached, so later name changes are not reflected.
      if( null == adapterPrefix )
      {
         String instance = getName();
         adapterPrefix = ADAPTER_NAME + (( null == instance )? "" : "(" + instance + ")") + ": ";
      }
      
      return adapterPrefix;
   }

   private boolean checkTargetEnabled() {
	   // Targeted sending applies only in server mode with both field names non-empty. Otherwise
	   // each tuple is broadcast.
	   return isTargetEnabled() && isServerMode() && hostFieldName != null 
			   && portFieldName != null && !hostFieldName.isEmpty() && !portFieldName.isEmpty();
   }
   
   /**
    * Check whether the current thread should keep running.
    * @return true while the adapter's threads should keep running
    */
   private boolean shouldRunOverride()
   {
	   // Standalone runs stop on haltStandalone; under the runtime, shouldRun decides.
	   return runningStandalone ? !haltStandalone : shouldRun();
   }

   /**
    * Starts the runnable on a plain thread when running standalone,
    * otherwise registers it with the StreamBase runtime.
    */
   private void registerRunnableOverride( String runnableName,
		   Runnable operatorRunnable, boolean shouldInterrupt) throws StreamBaseException
	{
	  // Standalone runs use plain threads kept for joinThreads. Otherwise the runtime owns the
	  // thread under a name built from the adapter prefix.
	  if(runningStandalone)
	  {
		  Thread t = new Thread(operatorRunnable, runnableName);
		  t.start();
		  standaloneThreads.add(t);
	  }
	  else
		  registerRunnable(getAdapterPrefix() + ": " + runnableName, operatorRunnable, shouldInterrupt);
	}

   /**
    * Waits for the standalone threads to finish execution before returning.
    */
   private void joinThreads()
   {
      synchronized(socketWriters)
      {
         // Wakes any thread blocked in Util.wait on the map so it can observe haltStandalone. Each
         // thread is then interrupted to break out of sleeps and joined.
         socketWriters.notifyAll();
      }
      // haltStandalone must already be true, or the joined threads keep looping.
      for(Thread t : standaloneThreads)
      {
         t.interrupt();
         Util.join(t);
      }
   }
   
   /**
    * Flush all the writers contained in the writers map.
    */
   private void flushAllWriters()
   {
      Map<TupleCSVOutputWriter, IOException> defunctWriters = null;

      synchronized(socketWriters)
      {
         for(TupleCSVOutputWriter socketWriter : socketWriters.keySet())
         {
            try
            {
               synchronized(socketWriter)
               {
                  socketWriter.flush();
               }
            }
            catch(IOException e)
            {
               if(defunctWriters == null)
               {
                  defunctWriters = new HashMap<TupleCSVOutputWriter, IOException>();
               }
               defunctWriters.put(socketWriter, e);
            }
         }
         if(defunctWriters != null)
         {
            for(Map.Entry<TupleCSVOutputWriter, IOException> entry : defunctWriters.entrySet())
            {
               // The removed entry's socket may already be gone if shutdown or processTuple
               // removed it first, hence the null check.
               Socket socket = socketWriters.remove(entry.getKey());
               if(socket != null)
               {
                  logger.warn(String.format("Connection to '%s' lost, %s",
                     socket.getRemoteSocketAddress().toString(),
                     entry.getValue().getMessage()));
                  Util.close((Closeable) entry.getKey());
                  Util.close(socket);
               }
            }
            // Wakes the ServerListener or ClientConnecter waiting on the map, so a freed slot can
            // be reused or the lost client connection re-established.
            socketWriters.notify();
         }
      }
   }

   /**
    * Runs the adapter standalone, sending sample tuples.
    * 
    * @param args
    */
   public static void main(String[] args)
   {
      // The first argument is either the word server or the address to connect to. The second is
      // the port, and an optional third is the flush interval in seconds.
      if(args.length < 2)
      {
         System.out.println("Usage:");
         System.out.println("\tserver mode: server <port> [flushInterval=" + DEFAULT_FLUSH_INTERVAL + "]");
         System.out.println("\tclient mode: <addr> <port> [flushInterval=" + DEFAULT_FLUSH_INTERVAL + "]");
         return;
      }

      try
      {
         CSVSocketWriter adapter = new CSVSocketWriter();
         adapter.runningStandalone = true;

         if(args[0].equals("server"))
         {
            adapter.setServerMode(true);
            adapter.setMaxConnectionCount(DEFAULT_MAX_CONNECTION_COUNT);
         }
         else
         {
            adapter.setHost(args[0]);
         }
         // The port is set directly on the field, bypassing the setter.
         adapter.port = Integer.parseInt(args[1]);

         // Create a simple schema for testing.
         adapter.schema = 
            new Schema(null, new Schema.Field[] {
                  new Schema.Field("myTimestamp", CompleteDataType.forTimestamp()),
                  new Schema.Field("myInt",CompleteDataType.forInt()),
                  new Schema.Field("myDouble", CompleteDataType.forDouble()),
                  new Schema.Field("myString", CompleteDataType.forString()),
                  new Schema.Field("myBool", CompleteDataType.forBoolean())
               }
            );

         if(args.length > 2)
         {
            adapter.flushInterval = Integer.parseInt(args[2]);
         }

         // The same tuple object is reused for all sends; only its timestamp changes.
         Tuple tuple = adapter.schema.createTuple();
         tuple.setBoolean("myBool", true);
         tuple.setDouble("myDouble", 1.23);
         tuple.setInt("myInt", 1234);
         tuple.setString("myString", "This is a string");

         adapter.typecheck();
         adapter.init();
         Util.sleep(ONE_SECOND);

         // Now send a series of tuples.
         for(int i = 0; i < 60; i++)
         {
            Util.sleep(ONE_SECOND/4);
            tuple.setTimestamp("myTimestamp", Timestamp.now());
            adapter.processTuple(0, tuple);
         }
         
         // Halt must be set before joinThreads, or the joined threads never return.
         adapter.haltStandalone = true;
         adapter.joinThreads();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
}
