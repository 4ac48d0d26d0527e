/*
 * Holds one process-wide connection to a quoting venue, shared by every adapter operator that
 * registers with it. It sends maker actions out and passes venue callbacks in. createInstance
 * builds or reuses the single instance, rejects an adapter whose connection settings differ, and
 * collects loggers, status ports and operator references; start then launches a background thread
 * whose run loop connects, disconnects and reports state changes according to shouldConnect.
 * Incoming quote and deal callbacks move each order through three maps keyed by its id under one
 * lock, and the send methods look orders up in those maps before calling the connection. Each
 * callback records a nanoTime arrival time and forwards to every registered listener; when the
 * last operator calls shutdown, the loop wakes, leaves and drops the connection.
 */
package com.melnodor.sb.adapter.fxallmaker;

import com.fxall.comm.CUserInfo;
import com.fxall.comm.IConnectionHandle;
import com.fxall.constants.CConnectionError;
import com.fxall.constants.CFXRateSide;
import com.fxall.constants.CInfoRequestType;
import com.fxall.coreOrder.CFXLeg;
import com.fxall.coreOrder.CFXOrder;
import com.fxall.coreOrder.CFXQuote;
import com.fxall.coreOrder.CFXRateComponent;
import com.fxall.coreOrder.CFXRequirement;
import com.fxall.coreOrder.ICOrder;
import com.fxall.coreOrder.IInstrumentOrder;
import com.fxall.provider.AdvancedInterfaceConnection;
import com.fxall.provider.AdvancedInterfaceHandler;
import com.fxall.provider.CCPInterfaceConnection;
import com.fxall.provider.LatencyData;
import com.fxall.tcpi.TCPIVersion;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Class implements the listener interface for the API, implements runnable for reconnect thread.
 * A single shared instance is used by all adapters that reference it.
 */
public class TCPI implements AdvancedInterfaceHandler, Runnable
{
   /**
    * The single shared instance; createInstance replaces it when it is null or when the previous
    * instance is already shutting down.
    */
   private static TCPI theTCPI = null;
   /**
    * Seconds between passes of the run loop; every createInstance call overwrites it, so the value
    * from the most recently registered adapter applies to all.
    */
   private int reconnectInterval;
   /**
    * Once any registering adapter passes true, createInstance's OR keeps it on; only
    * setEnableSendQuoteTimeInstrumentation can turn it back off.
    */
   private boolean enableSendQuoteTimeInstrumentation = false;
   private static final int ONE_SECOND_IN_MS = 1000;
   /**
    * Set by shutdown when the last operator reference is removed; it ends the run loop and makes
    * the next createInstance build a fresh instance.
    */
   private boolean shuttingDown = false;
   /**
    * Reconnect thread; start creates it only while this is still null, so each instance runs at
    * most one loop.
    */
   Thread runThread = null;
   /**
    * LinkedHashSet keeps registration order and ignores a logger registered twice by different
    * adapters.
    */
   private Set<Logger> inputLoggers = new LinkedHashSet<Logger> ();
   private Set<Logger> outputLoggers = new LinkedHashSet<Logger> ();
   /**
    * Monitors on which the run loop calls notifyAll after each pass that ends with the connection
    * up.
    */
   private Set<Object> connectionUpSignals = new HashSet<Object> ();
   private Set<StatusPort> statusPorts = new HashSet<StatusPort> ();

   
   /**
    * Replaced with a fresh object by disconnect, OnDisconnect and a failed OnConnect, so callers
    * must read the field each time rather than keep a copy.
    */
   private CCPInterfaceConnection connection = null;
   private CUserInfo userInfo = null;
   
   /**
    * Static so it outlives a replaced instance; shutdown removes from it, and the set becoming
    * empty is what starts the shutdown of the loop.
    */
   private static Set<Operator> references = new HashSet<Operator> ();
   private String creatorName;
   private ConnectionInfo connectionInfo;
   
   /**
    * Filled by the static initializer with two entries; getInfoRequestTypeString returns null for
    * any other request type.
    */
   private static final Map<CInfoRequestType,String> infoRequestTypeMap = new HashMap<CInfoRequestType,String> ();
   public static String getInfoRequestTypeString (CInfoRequestType infoRequestType) { return infoRequestTypeMap.get (infoRequestType); }
   
   /**
    * Prices for one leg of a quote, matched to the order's legs by position in sendQuote; bid or
    * ask may be null, and that side's quote is then sent with default fields.
    */
   public static class PriceLegInfo 
   {
      public PriceInfo bid;
      public PriceInfo ask;
      public String midRate;
      public PriceLegInfo (PriceInfo bid, PriceInfo ask, String midRate)
      {
         this.bid = bid;
         this.ask = ask;
         this.midRate = midRate;
      }      
   }

   /**
    * Connection settings that every adapter sharing the instance must agree on; createInstance
    * compares them field by field.
    */
   public static class ConnectionInfo 
   {
      String url;
      String username;
      String password;
      String certificateDirectory;
      int reconnectInterval;
      
      public ConnectionInfo (String url, String username, String password, String certificateDirectory, int reconnectInterval)
      {
         this.url = url;
         this.username = username;
         this.password = password;
         this.certificateDirectory = certificateDirectory;
         this.reconnectInterval = reconnectInterval;
      }
      
      /**
       * Returns the display name of each differing field in a fixed order, or an empty list when
       * all match. Strings are compared with equals on this side, so this object's fields must be
       * non-null. Example: same url, username, password and directory but intervals 5 and 10
       * yields just "Reconnect Interval".
       */
      public List<String> compare(ConnectionInfo that)
      {
         List<String> ret = new LinkedList<String> ();
         if (!this.url.equals (that.url)) 
            ret.add ("Host");
         if (!this.username.equals (that.username)) 
            ret.add ("Username");
         if (!this.password.equals (that.password)) 
            ret.add ("Password");
         if (!this.certificateDirectory.equals (that.certificateDirectory)) 
            ret.add ("Certificate Directory");
         if (this.reconnectInterval != that.reconnectInterval) 
            ret.add ("Reconnect Interval");
         return ret;
      }
      
      @Override
      public String toString ()
      {
         // Leaves the password out; the certificate directory is resolved to an absolute path
         // against the working directory. This text appears in log messages and as the status-port
         // detail.
         return String.format (
            "FXall Server{Host Name: '%s', User Name: '%s', Certificate Directory: '%s', Reconnect Interval: %d, TCPI version: '%s', TCPI API version: '%s'}",
            this.url,
            this.username,
            new File (this.certificateDirectory).getAbsolutePath (),
            this.reconnectInterval,
            com.fxall.tcpi.TCPIVersion.getVersion (),
            com.fxall.tcpi.TCPIVersion.getAPIVersion ());                     
      }
   }

   /**
    * One side's price; for spot legs sendQuote uses spotRate when allInRate is null, while forward
    * legs send allInRate and forwardPoints as given.
    */
   public static class PriceInfo 
   {
       public String reference;      
       public int timeToLive;
       public String spotRate;
       public String allInRate;
       public String forwardPoints;  
       
	   public PriceInfo (String reference, int timeToLive, String spotRate, String allInOneRate, String forwardPoints) 
	   {
         this.reference = reference;
         this.timeToLive = timeToLive;
         this.spotRate = spotRate;
         this.allInRate = allInOneRate;	
         this.forwardPoints = forwardPoints;
      }
   }

   // Active quote requests, deal requests and accepted deals, keyed by fxallId
   private final Object requestSynch = new Object ();
   /**
    * All three maps are touched only under requestSynch. An id enters quoteRequests in
    * OnQuoteRequest, moves to dealRequests in OnDealRequest, to acceptedDeals in sendAcceptDeal,
    * and leaves in OnDealCompletion.
    */
   private final Map<String, ICOrder> quoteRequests = new HashMap<String,ICOrder> ();
   private final Map<String, ICOrder> dealRequests = new HashMap<String,ICOrder> ();
   private final Map<String, ICOrder> acceptedDeals = new HashMap<String,ICOrder> ();
      
   /**
    * Checks quote requests first, then deal requests; acceptedDeals is not searched, so an id is
    * no longer found here once sendAcceptDeal has moved it. Returns null when the id is absent.
    */
   public ICOrder findOrder (String fxallId)
   {
      ICOrder order = null;
      synchronized (requestSynch) 
      {
         order = quoteRequests.get (fxallId);
         if (order == null)
            order = dealRequests.get (fxallId);
      }
      return order;
   }
   
   /**
    * Copies the keys while holding the lock, so the caller gets a snapshot it can iterate without
    * blocking the callbacks.
    */
   public List<String> getQuoteRequestIDs ()
   {
      List<String> ret = new LinkedList<String> ();
      synchronized (requestSynch)
      {
         for (String fxallId : quoteRequests.keySet ())
            ret.add (fxallId);
      }
      return ret;
   }
   
   /**
    * Returns the leg count of the first CFXOrder instrument that has at least one leg, or 0 when
    * the id is unknown or no FX instrument has legs.
    */
   public int getLegCount (String fxallId)
   {
      int ret = 0;
      ICOrder order = findOrder (fxallId);
      if (order != null) 
      {
         for (Enumeration<?> instrumentOrders = order.InstrumentOrders (); instrumentOrders.hasMoreElements ();)
         {
            IInstrumentOrder instrumentOrder = (IInstrumentOrder) instrumentOrders.nextElement ();
            if (instrumentOrder instanceof CFXOrder)
            {
               CFXOrder cfxOrder = (CFXOrder) instrumentOrder;
               ret = cfxOrder.NumLegs ();
               if (ret > 0) 
                  break;
            }
         }
      }
      return ret;
   }
   
   /**
    * The array length comes from getLegCount, and each slot holds the requirement count of the leg
    * at that position. Example: an order whose two legs carry 1 and 3 requirements yields [1, 3];
    * an unknown id yields an empty array.
    */
   public int[] getRequirementCounts (String fxallId)
   {
      int ret[] = new int[getLegCount (fxallId)];
      ICOrder order = findOrder (fxallId);      
      if (order != null) 
      {
         for (Enumeration<?> instrumentOrders = order.InstrumentOrders (); instrumentOrders.hasMoreElements ();)
         {
            IInstrumentOrder instrumentOrder = (IInstrumentOrder) instrumentOrders.nextElement ();
            if (instrumentOrder instanceof CFXOrder)
            {
               CFXOrder cfxOrder = (CFXOrder) instrumentOrder;
               // Leg numbering restarts for each FX instrument order.
               int legNumber = 0;
               for (Enumeration<?> legs = cfxOrder.Legs (); legs.hasMoreElements ();)
               {
                  CFXLeg leg = (CFXLeg) legs.nextElement ();
                  ret[legNumber++] = leg.NumRequirements ();
               }
            }
         }
      }
      return ret;
   }

   private Set<SBAdvancedInterfaceHandler> listeners = new HashSet<SBAdvancedInterfaceHandler> ();

   /**
    * TCPI is a singleton so that multiple instances can use it at the same time.
    */
   public static synchronized TCPI createInstance (Operator operator, String adapterName, ConnectionInfo connectionInfo, Logger inputLogger, Logger outputLogger, StatusPort statusPort, int reconnectInterval, boolean enableSendQuoteTimeInstrumentation)
      throws StreamBaseException
   {
      // The private constructor catches its own exceptions, so a null connection is the only sign
      // that construction failed; the static is cleared before throwing so a later call can try
      // again.
      if (theTCPI == null || theTCPI.shuttingDown) 
      {
         theTCPI = new TCPI (adapterName, connectionInfo);
         if (theTCPI.connection == null)
         {
            theTCPI = null;
            throw new StreamBaseException (String.format ("Could not create the connection to %s", connectionInfo));
         }
      }
      else
      {
         // Check that the properties that are supposed to stay constant have not been
         // modified from the original configuration
         List<String> mismatchedParameters = theTCPI.connectionInfo.compare (connectionInfo);
         // Any differing field rejects the adapter, and the message names the adapter that created
         // the instance; in that case nothing is registered.
         if (mismatchedParameters.size () > 0)
            throw new StreamBaseException (String.format (
                 "The following properties are configued differently in adapters '%s' and '%s': %s",
                 theTCPI.creatorName,
                 adapterName,
                 Util.join (", ", mismatchedParameters)));
      }
      // This set's size is what shutdown uses to decide when the last user is gone.
      references.add (operator);
      
      
      if (inputLogger != null) 
         theTCPI.inputLoggers.add (inputLogger);
      
      if (outputLogger != null) 
         theTCPI.outputLoggers.add (outputLogger);
      
      // Overwrites the previous interval; the run loop picks it up at its next wait.
      theTCPI.reconnectInterval = reconnectInterval;
      theTCPI.enableSendQuoteTimeInstrumentation |= enableSendQuoteTimeInstrumentation;
      // Every port added here receives each connection transition from logConnectionTransition.
      theTCPI.statusPorts.add (statusPort);
      
      return theTCPI;
   }
 
   /**
    * Starts the reconnect thread if it is not already running.
    */
   public synchronized void start ()
   {
      // Synchronized on the instance and guarded by the null check, so several adapters calling
      // start still launch one thread.
      if (this.runThread == null)
      {
         this.runThread = new Thread (this, "StreamBase FXall Provider TCPI Reconnect Thread");
         this.runThread.start ();
      }
   }
   
   /**
    * Same text as ConnectionInfo.toString without the reconnect interval, built from loose values
    * for callers that hold no ConnectionInfo.
    */
   public static String getConnectionInfoString (String url, String username, String certificateDirectory)
   {
      return String.format (
         "FXall Server{Host Name: '%s', User Name: '%s', Certificate Directory: '%s', TCPI version: '%s', TCPI API version: '%s'}",
         url,
         username,
         new File (certificateDirectory).getAbsolutePath (),
         TCPIVersion.getVersion (),
         TCPIVersion.getAPIVersion ());                     
   }
   
   /**
    * Constructor to initialize this class as a singleton.
    */
   private TCPI (String creatorName, ConnectionInfo connectionInfo)
   {
      try
      {
         this.creatorName = creatorName;
         this.connectionInfo = connectionInfo;
         this.userInfo = new CUserInfo (connectionInfo.username, connectionInfo.password);
         // Sets a process-wide system property naming the certificate directory, before the
         // connection object is created.
         System.setProperty ("SSL_CA_CERTIFICATES_DIR", connectionInfo.certificateDirectory);
         // Has to follow the connectionInfo assignment, because getNewConnection reads its url;
         // any exception is printed and leaves connection null for createInstance to detect.
         this.connection = getNewConnection ();
      }
      catch (Exception e) 
      {
         e.printStackTrace ();
      }
   }    
 
   /**
    * Listeners are kept in an unsynchronized HashSet with no removal; callbacks reach them in no
    * particular order.
    */
   public void registerListener (SBAdvancedInterfaceHandler listener)
   {
       listeners.add (listener);
   }

   /**
    * Written by connect, disconnect and the OnConnect and OnDisconnect callbacks; the run loop
    * reads it through isConnected.
    */
   private boolean connected = false;
   public boolean isConnected ()
   {
      return connected;
   }
   
   private void setConnected (boolean connected) 
   {
      this.connected = connected;
   }
   
   private boolean shouldConnect = false;
   /**
    * Notifying waitObject wakes the run loop at once instead of after the reconnect interval, so a
    * request to connect or disconnect is handled on the next pass.
    */
   public void setShouldConnect (boolean shouldConnect) 
   {
      this.shouldConnect = shouldConnect;
      if (waitObject != null) 
         synchronized (waitObject) { waitObject.notify (); }
   }
   public boolean isShouldConnect ()
   {
      return shouldConnect;
   }
   
   /**
    * When true, the run loop logs each failed connection attempt at info level.
    */
   private boolean verboseReconnect = false;
   public void setVerboseReconnect (boolean verboseReconnect)
   {
      this.verboseReconnect = verboseReconnect;
   }
   /**
    * Connect to the venue, or test the connect if one is clearly in place.
    * 
    * @return true for the connected state, otherwise return the result of
    * the last attempt at reconnect.
    */
   private boolean connect ()
   {
      // The connection object is asked first, so a live connection is kept and Connect is issued
      // only when it reports not connected.
      connected = connection.isConnected ();
      IConnectionHandle connectionHandle = null;
      if (!connected)
      {
         debug ("Attempting to connect to FXall venue");
         try
         {
            connectionHandle = connection.Connect (userInfo);
            // A non-null handle counts as success; OnConnect may later set the flag again from its
            // error code.
            connected = connectionHandle != null;
         }
         catch (NullPointerException e)
         {
            // Connect() may throw an NPE; log it at debug level so the callers of connect()
            // don't have to look for a NullPointerException themselves.
            debug ("NPE incurred in call to CCPInterfaceConnection.Connect()");
         }
         // Runs whether the attempt succeeded, failed or hit the caught exception.
         debug (String.format("Finished attempting to connect to FXall venue, connected: %s, handle: %s", connected, connectionHandle));
      }
      return connected;
   }
   
   /** 
    * Drop the connection to the venue.
    */
   private void disconnect ()
   {
      if (connection != null)
      {
         // The handler is cleared on the old object before it is disconnected; the replacement
         // from getNewConnection registers this instance again.
         connection.setHandler (null);
         
         debug ("Attempting to disconnect from FXall venue");
         connection.Disconnect ();
         setConnected (false);
         // A new, unconnected object replaces the old one so the next connect starts afresh.
         connection = getNewConnection ();
         debug ("Finished attempting to disconnect from FXall venue");
      }
   }
   
   public void shutdown (Operator operator)
   {
      // Locked on the static set because several operators may shut down at once; only the removal
      // that empties it sets shuttingDown and wakes the loop, which then disconnects on its own
      // thread.
      synchronized (references)
      {
         references.remove (operator);
         debug (String.format ("Removed reference to %s. %d references remaining", operator.getName (), references.size ()));
         if (references.isEmpty ())
         {
            shuttingDown  = true;
            synchronized (waitObject) { waitObject.notify (); }
         }
      }
   }
   
   /**
    * Writes the maker fields onto the stored quote request before passing them to the venue;
    * throws if no active quote request exists for the id.
    */
   public boolean controlCustomerQuote (
                     String fxallId, 
                     String makerId,
                     String makerName,  
                     String makerGroupName, 
                     String sizeLimit) throws Exception
   {
      ICOrder order = getQuoteRequest (fxallId);
      order.MakerId (makerId);
      order.MakerName (makerName);
      order.MakerGroupName (makerGroupName);
      
      return connection.ControlCustomerQuote (fxallId, makerId, makerName, makerGroupName, sizeLimit);
   }
   
   public boolean createShareableStream (String fxallId, String makerId)
   {
      return connection.CreateShareableStream (fxallId, makerId);
   }
   
   public boolean sendAbortQuote (String fxallId, int messageCode) throws Exception
   {
      // The abort is sent first, and the request is then removed from quoteRequests whatever
      // status was returned; for an unknown id the abort is still sent and the removal throws.
      boolean ret = connection.SendAbortQuote (fxallId, messageCode);
      getQuoteRequest (fxallId, true);  // Remove the quote request
      return ret;
   }
   
   public boolean sendAcceptDeal (String fxallId)  throws Exception
   {     
      ICOrder order = null;
      synchronized (requestSynch)
      {
         // The move into acceptedDeals happens in one locked block, so a concurrent completion or
         // second accept never finds the order absent from both maps.
         order = dealRequests.remove (fxallId);
         if (order == null)
            throw (new Exception (String.format ("No active deal exists with fxallId '%s'", fxallId)));
         acceptedDeals.put (fxallId, order);
      }
      // Called outside the lock so the venue call does not hold up callbacks waiting on
      // requestSynch; a false status moves the order back so the deal can be accepted or rejected
      // again.
      boolean status = connection.SendAcceptDeal (order);
      // If it fails, put it back in active map, otherwise keep it
      // in the accepted deals map until the deal completion callback arrives
      if (!status)
      {
         synchronized (requestSynch)
         {
            acceptedDeals.remove (fxallId);
            dealRequests.put (fxallId, order);
         }
      }
      return status;
   }
   
   public boolean sendChatMessage (String fxallId, String message)
   {
      return connection.SendChatMessage (fxallId, message);      
   }
   
   public boolean sendInfoResponse (String requestId, CInfoRequestType infoRequestType, Object response, Object additional) 
   {
      // The request type is shown through the two-entry map, so other types print as null.
      debug (String.format ("Calling CCPInterfaceConnection.SendInfoResponse('%s', '%s', '%s', '%s;", requestId, TCPI.getInfoRequestTypeString (infoRequestType), response, additional));
      return connection.SendInfoResponse (requestId, infoRequestType, response, additional);
   }

   public boolean sendPickup (
            String fxallId, 
            String makerId,
            String makerName,  
            String makerGroupName,
            List<List<String>> requirementMakerIds)  throws Exception
   {
      // Fill in the Requirement Maker IDs for each Requirement if we can do it
      ICOrder order = null; 
      order = getQuoteRequest (fxallId);
      if (order == null) 
          throw (new Exception (String.format ("No pending quote exists with fxallId '%s'", fxallId)));
      if (requirementMakerIds != null)
      {
         // Shapes are checked before any order is changed: one inner list per leg and one maker id
         // per requirement in that leg. Example: counts [1, 3] accept [[a], [b, c, d]] but reject
         // [[a], [b, c]] with a message for leg 1.
         int requirmentCounts[] = getRequirementCounts (fxallId);
         if (requirementMakerIds.size () != requirmentCounts.length)
            throw (new Exception (String.format (
               "The number of order legs (%d) does not match the number of top-level lists (%d) in the %s field", 
                requirmentCounts.length, 
                requirementMakerIds.size (),
               "RequirementMakerIds")));
            
         int legNumber = 0;
         for (List<String> requirementMakerIdsForLeg : requirementMakerIds)
         {
            if (requirementMakerIdsForLeg.size () != requirmentCounts[legNumber])
               throw (new Exception (String.format (
                  "The number of requirements (%d) in leg %d does not match the number Maker IDs provided for this leg (%d)",
                   requirmentCounts[legNumber],
                   legNumber,
                   requirementMakerIdsForLeg.size ())));
            legNumber++;
         }
         
         // Legs and requirements are walked in the same order getRequirementCounts counted them,
         // so both iterators stay aligned with the checked lists.
         for (Enumeration<?> instrumentOrders = order.InstrumentOrders (); instrumentOrders.hasMoreElements ();)
         {
            IInstrumentOrder instrumentOrder = (IInstrumentOrder) instrumentOrders.nextElement ();
            if (instrumentOrder instanceof CFXOrder)
            {
               CFXOrder cfxOrder = (CFXOrder) instrumentOrder;
               legNumber = 0;
               Iterator<List<String>> requirementMakerIdsIterator = requirementMakerIds.iterator ();
               for (Enumeration<?> legs = cfxOrder.Legs (); legs.hasMoreElements ();)
               {
                  List<String> requirementMakerIdsForLeg = requirementMakerIdsIterator.next ();
                  CFXLeg leg = (CFXLeg) legs.nextElement ();
                  Iterator<String> requirementMakerIdsForLegIterator = requirementMakerIdsForLeg.iterator ();
                  for (Enumeration<?> requirements = leg.Requirements ();requirements.hasMoreElements ();)
                  {
                     String requirementMakerId = requirementMakerIdsForLegIterator.next ();
                     CFXRequirement requirement = (CFXRequirement)requirements.nextElement ();
                     requirement.MakerId (requirementMakerId);
                  }
               }
            }
         }
      }
      
      // Also reached when requirementMakerIds is null, in which case requirements keep the maker
      // ids they already had.
      return connection.SendPickup (fxallId, makerId, makerName, makerGroupName);
   }


   public boolean sendQuote (String fxallId, String makerId, ArrayList<PriceLegInfo> priceLegInfoArray, boolean LogXmlAtInfo) throws Exception
   {
      // Grab a reference to the actual quote request data
      ICOrder order = getQuoteRequest (fxallId);
      
      // A null makerId keeps the maker id already on the stored order, such as one set by
      // controlCustomerQuote.
      if (makerId != null) 
	      order.MakerId (makerId);

      for (Enumeration<?> enInstrumentOrders = order.InstrumentOrders (); enInstrumentOrders.hasMoreElements ();)
      {
         IInstrumentOrder oInstrumentOrder = (IInstrumentOrder) enInstrumentOrders.nextElement ();
         if (oInstrumentOrder instanceof CFXOrder)
         {
            CFXOrder oFXOrder = (CFXOrder) oInstrumentOrder;
            // The price list must have exactly one entry per leg of the order, matched by
            // position.
            if (oFXOrder.NumLegs() != priceLegInfoArray.size ())
               throw (new Exception (String.format (
                  "Number of price legs in quote tuple doesn't match that in order. Expecting %d, got %d",
                  oFXOrder.NumLegs(),
                  priceLegInfoArray.size ())));
            
            int legNumber = 0;
            for (Enumeration<?> enLegs = oFXOrder.Legs(); enLegs.hasMoreElements();)
            {
               PriceLegInfo priceLegInfo = priceLegInfoArray.get (legNumber);
               CFXLeg leg = (CFXLeg) enLegs.nextElement();
               // Spot legs get zero forward points and an all-in rate that falls back to the spot
               // rate; other legs take allInRate and forwardPoints as supplied, even if null.
               boolean isSpot = leg.ValueDateType().equals ("SPOT");
               // Fresh quote objects per leg, so one leg's prices never carry into another.
               CFXQuote bidQuote = new CFXQuote ();
               CFXQuote askQuote = new CFXQuote ();
               
               PriceInfo bid = priceLegInfo.bid;
               if (bid != null)
               {
                  bidQuote.Reference (bid.reference);
                  bidQuote.Indicative (false);
                  bidQuote.TimeToLive (bid.timeToLive);
                  bidQuote.SpotRate (bid.spotRate);
               }
               
               PriceInfo ask = priceLegInfo.ask;
               if (ask != null)
               {
                   askQuote.Reference (ask.reference);
                   askQuote.Indicative (false);
                   askQuote.TimeToLive (ask.timeToLive);
                   askQuote.SpotRate (ask.spotRate);
               }
               
               if (isSpot)
               {
                  if (bid != null) 
                  {
                     bidQuote.AllInRate (bid.allInRate != null ? bid.allInRate : bid.spotRate);
                     bidQuote.ForwardPoints ("0");
                  }
                  if (ask != null)
                  {
                     askQuote.AllInRate (ask.allInRate != null ? ask.allInRate : ask.spotRate);
                     askQuote.ForwardPoints ("0");
                  }
               }
               else
               {
                  if (bid != null) 
                  {
                     bidQuote.AllInRate (bid.allInRate);
                     bidQuote.ForwardPoints (bid.forwardPoints);
                  }
                  if (ask != null)
                  {
                     askQuote.AllInRate (ask.allInRate);
                     askQuote.ForwardPoints (ask.forwardPoints);
                  }
               }
               
               // Just include the MID Quote in a raw field
               if (priceLegInfo.midRate != null)
                  leg.setValue ("MID_RATE", priceLegInfo.midRate);
               
               // Now place the quote references in the components ...

               for (Enumeration<?> components = leg.Components (); components.hasMoreElements ();)
               {
                  CFXRateComponent component = (CFXRateComponent)components.nextElement ();
                  // BID components get the bid quote and ASK components the ask quote; any other
                  // component gets the ask quote when the taker buys base, otherwise the bid
                  // quote.
                  if (component.Side () == CFXRateSide.BID)
                     component.Quote (bidQuote);
                  else if (component.Side () == CFXRateSide.ASK)
                     component.Quote (askQuote);
                  else // any other side: use the side the taker trades on
                     component.Quote (leg.TakerBuysBase ().booleanValue () ? askQuote : bidQuote);
               }
               legNumber++;
            }
         }
      }
      
      // LogXmlAtInfo picks the level, and toXML is built only when that level is enabled on the
      // logger.
      for (Logger logger : outputLoggers)
      {
         if (LogXmlAtInfo && logger.isInfoEnabled ())
            logger.info (String.format ("Sending quote, fxallId: '%s', order: '%s'", order.FXallId(), order.toXML ()));
         if (!LogXmlAtInfo && logger.isDebugEnabled ())
            logger.debug (String.format ("Sending quote, fxallId: '%s', order: '%s'", order.FXallId(), order.toXML ()));
      }
      
      // Read only when instrumentation is on; the counters below accumulate across calls from all
      // adapters sharing the instance.
      long start = enableSendQuoteTimeInstrumentation ? System.nanoTime() : 0;
      boolean ret = connection.SendQuote (order);
      if (enableSendQuoteTimeInstrumentation)
      {
         callTime += System.nanoTime() - start;
         tupleCount++;
         long now = System.currentTimeMillis ();
         // More than a second since the last report logs the mean call time and resets. Example: 4
         // calls totalling 10,000,000 ns give 10,000,000 / (4 × 1,000,000) = 2.50 ms.
         if (now - lastLogTime > ONE_SECOND_IN_MS)
         {
            double avgCallTime = ((double) callTime) / ((double) tupleCount * 1000 * 1000);
            for (Logger logger : outputLoggers)
               logger.info (String.format ("Average SendQuote call time: %5.2f ms", avgCallTime));
            tupleCount = 0;
            callTime = 0;
            lastLogTime = System.currentTimeMillis ();
         }
      }
      
      return ret;
   }
   
   public void setEnableSendQuoteTimeInstrumentation (boolean enableSendQuoteTimeInstrumentation) 
   {
      this.enableSendQuoteTimeInstrumentation = enableSendQuoteTimeInstrumentation;
   }

   /**
    * Instrumentation state used by sendQuote: calls counted, nanoseconds spent in SendQuote and
    * the wall-clock time of the last report.
    */
   int tupleCount = 0; 
   long callTime = 0;
   long lastLogTime = System.currentTimeMillis ();
   int lastLogTupleCount = 0; 
   
   private ICOrder getQuoteRequest (String fxallId) throws Exception
   {
      return getQuoteRequest (fxallId, false);
   }

   /**
    * With remove true the request is taken out of the map; both forms throw for an unknown id, so
    * callers never receive null.
    */
   private ICOrder getQuoteRequest (String fxallId, boolean remove) throws Exception
   {
      ICOrder order = null;
      synchronized (requestSynch)
      {
         order = remove 
                 ?
                 quoteRequests.remove (fxallId)
                 :
                 quoteRequests.get (fxallId);
      }
      if (order == null) 
         throw (new Exception (String.format ("No active quote exists with fxallId '%s'", fxallId)));
      return order;
   }
   
   /**
    * Looks the deal up without removing it, so it stays in dealRequests after the rejection is
    * sent.
    */
   public boolean sendRejectDeal (String fxallId, int standardMsgCode) throws Exception
   {
      ICOrder order = null;
      synchronized (requestSynch)
      {
         order = dealRequests.get (fxallId);
      }
      if (order == null) 
         throw (new Exception (String.format ("No active deal request exists with fxallId '%s'", fxallId)));
      return connection.SendRejectDeal (order, standardMsgCode);
   }
   
   public boolean sendWithdrawQuote (String fxallId, String makerId, int standardMsgCode) throws Exception
   {
      // Throws if there is no active quote request
      getQuoteRequest (fxallId);
      // With no maker id the two-argument form is used; otherwise the withdrawal names the maker.
      return
         makerId == null 
         ? 
         connection.SendWithdrawQuote (fxallId, standardMsgCode) : 
         connection.SendWithdrawQuote (fxallId, makerId, standardMsgCode); 
   }
   
   //TCPI callbacks, forwarded to the registered SBAdvancedInterfaceHandler listeners
   
   public void OnAcceptTermsAck(String fxallId) {
      // The arrival time is read before any listener runs, so every listener gets the same receipt
      // time; nanoTime values compare only with other nanoTime readings.
      long arrivalTime = System.nanoTime ();
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.OnAcceptTermsAck (fxallId, arrivalTime);
      }
   }
   
   public void OnPostTradeRequest(ICOrder order){
      long arrivalTime = System.nanoTime ();
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.OnPostTradeRequest(order, arrivalTime);
      }
   }
   
   /**
    * Array callbacks hand each element to the single-order form with no latency data.
    */
   public void OnQuoteRequest(ICOrder[] orders){
      for (ICOrder order : orders)
         OnQuoteRequest (order, (LatencyData) null);
   }

   public void OnQuoteRequest(ICOrder order){
      OnQuoteRequest (order, (LatencyData) null);
   }
   
   public void OnQuoteRequest(ICOrder order, LatencyData latencyData) {
      long arrivalTime = System.nanoTime ();
      try
      {
         boolean duplicate = false;
         String fxallId = order.FXallId ();
         synchronized (requestSynch)
         {
            // A repeated id is warned about on the input loggers and not forwarded; the order
            // first stored for that id stays in the map.
            if (quoteRequests.containsKey (fxallId)) 
            {
               duplicate = true;
            }
            else
            {
               // Add the quote to the active quotes map if it's not a duplicate
               quoteRequests.put (order.FXallId (), order);
            }
         }
         if (duplicate)
         {
            String message = String.format ("Duplicate quote request with fxallId '%s' discarded", fxallId);
            for (Logger logger : inputLoggers)
               logger.warn (message);
            return;
         }
      }
      catch (Exception e) 
      {
         // Only prints the exception; the listeners below are still called.
         e.printStackTrace ();
      }
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.OnQuoteRequest (order, latencyData, arrivalTime);
      }
   }
   
   public void onCustomerLatencyReport(Map customerLatencies){
      long arrivalTime = System.nanoTime ();
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.onCustomerLatencyReport (customerLatencies, arrivalTime);
      }
   }

   public void onLatencyReport(LatencyData latencyData){
      long arrivalTime = System.nanoTime ();
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.onLatencyReport (latencyData, arrivalTime);
      }
   }

   public void OnChatMessage(String fxallId, String chatMessage) 
   {
      long arrivalTime = System.nanoTime ();
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.OnChatMessage (fxallId, chatMessage, arrivalTime);
      }
   }

   /**
    * Arrays are paired by index, so dealCompleted must be at least as long as orders.
    */
   public void OnDealCompletion(ICOrder[] orders, Boolean[] dealCompleted) 
   {
      for (int i = 0; i < orders.length; i++)
         OnDealCompletion (orders[i], dealCompleted[i]);
   }
   
   public void OnDealCompletion(ICOrder order, Boolean dealCompleted) 
   {
      long arrivalTime = System.nanoTime ();
      ICOrder acceptedDeal = null;
      synchronized (requestSynch) 
      {
          // The deal leaves acceptedDeals whether or not it completed; a completion for an id not
          // accepted through sendAcceptDeal is warned about and dropped.
          acceptedDeal = acceptedDeals.remove (order.FXallId());
      }
      if (acceptedDeal == null)
      {
         String message = String.format ("Deal completion received for fxallId: '%s' with no active accepted deal",order.FXallId()); 
         for (Logger logger : inputLoggers)
            logger.warn (message);
         return;
      }
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.OnDealCompletion (order, dealCompleted, arrivalTime);
      }
   }

   public void OnDealRequest(ICOrder[] orders) 
   {
      for (ICOrder order : orders)
         OnDealRequest (order);
   }
   
   public void OnDealRequest(ICOrder order) 
   {
      long arrivalTime = System.nanoTime ();
      String fxallId = order.FXallId();
      ICOrder quoteRequest = null;
      synchronized (requestSynch) 
      {
         // Promotes the id only when a quote request is active, storing the deal's order object in
         // place of the quote's; unknown ids are warned about and not forwarded.
         quoteRequest = quoteRequests.remove (fxallId);
         if (quoteRequest != null) 
            dealRequests.put (fxallId, order);
      }
      if (quoteRequest == null)
      {
         String message = String.format ("Deal request received for fxallId: '%s' with no active quote request",order.FXallId());
         for (Logger logger : inputLoggers)
            logger.warn (message);
         return;
      }
      
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.OnDealRequest (order, arrivalTime);
      }
   }

   public void OnInfoRequest(String fxallId, CInfoRequestType requestType, Object argument) 
   {
      long arrivalTime = System.nanoTime ();
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.OnInfoRequest (fxallId, requestType, argument, arrivalTime);
      }
   }
   
   public void OnQuoteAck(String fxallId) 
   {
      long arrivalTime = System.nanoTime ();
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.OnQuoteAck (fxallId, arrivalTime);
      }
   }
   
   public void OnQuoteRequestWithdraw(ICOrder[] orders){
      for (ICOrder order : orders)
         OnQuoteRequestWithdraw (order);
   }
   
   public void OnQuoteRequestWithdraw(ICOrder order) {
      long arrivalTime = System.nanoTime ();
      try
      {
         // Clear out the request from the active list if it was there
         ICOrder quote = getQuoteRequest (order.FXallId (), true);
         // getQuoteRequest throws for an unknown id, so a withdrawal with no active request
         // reaches the warning in the catch block and no listener is called.
         if (quote != null)
         {
            // Call the listeners only if the quote was there to be withdrawn
            for (SBAdvancedInterfaceHandler listener : listeners)
            {
               listener.OnQuoteRequestWithdraw (order, arrivalTime);
            }
         }
      }
      catch (Exception e)
      {
         String message = String.format ("Quote withdraw request received for fxallId: '%s' with no active quote request", order.FXallId());
         for (Logger logger : inputLoggers)
            logger.warn (message);
         return;
      }
   }
   
   public void OnConnect (IConnectionHandle connectionHandle, CConnectionError connectionError)
   {
      long arrivalTime = System.nanoTime ();
      // Only NO_ERROR counts as connected; any other error marks the instance down and replaces
      // the connection object before the listeners hear of it.
      boolean connected = connectionError == CConnectionError.NO_ERROR;
      setConnected (connected);
      
      // Replace the connection object after a failed connect
      if (!connected) 
         connection = getNewConnection ();
      
      
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.OnConnect (connectionHandle, connectionError, arrivalTime);
      }
   }
   
   public void OnDisconnect (IConnectionHandle connectionHandle, CConnectionError connectionError)
   {
      long arrivalTime = System.nanoTime ();
      // The flag and connection are reset before listeners run, so a listener that checks
      // isConnected already sees false.
      setConnected (false);
      // Replace the connection object so the next reconnect starts from a fresh one
      connection = getNewConnection ();
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.OnDisconnect (connectionHandle, connectionError, arrivalTime);
      }
   }
   
   /**
    * Each new connection object registers this instance as its handler, so callbacks from a
    * replacement reach the same listeners.
    */
   private AdvancedInterfaceConnection getNewConnection ()
   {
      AdvancedInterfaceConnection connection = new AdvancedInterfaceConnection (connectionInfo.url);
      connection.SetHandler (this);
      return connection;
   }
   
   /**
    * Forwarded only; unlike OnConnect, the connected flag and connection object are left as they
    * are.
    */
   public void onReconnect (IConnectionHandle connectionHandle, CConnectionError connectionError)
   {
      long arrivalTime = System.nanoTime ();
      for (SBAdvancedInterfaceHandler listener : listeners)
      {
         listener.onReconnect (connectionHandle, connectionError, arrivalTime);
      }
   }

   //end TCPI callbacks   

   static
   {
      infoRequestTypeMap.put (CInfoRequestType.STATUS,"STATUS");
      infoRequestTypeMap.put (CInfoRequestType.UNKNOWN,"UNKNOWN");
   }
   
   /**
    * UNDEFINED is the starting previous state and the state of the first pass, so the first real
    * UP or DOWN always produces a transition message and status event.
    */
   private enum ConnectionState { UP, DOWN, UNDEFINED };

   /**
    * The run loop sleeps on this between passes; setShouldConnect and shutdown notify it to cut
    * the wait short.
    */
   private Object waitObject = new Object ();
   public void run ()
   {
      ConnectionState connectionState = ConnectionState.UNDEFINED;
      ConnectionState prevConnectionState = ConnectionState.UNDEFINED;
      boolean firstPass = true;
      
      while (!shuttingDown)
      {       
          // Observed state for this pass: DOWN when connecting is not wanted, UNDEFINED on the
          // first pass, otherwise taken from isConnected.
          connectionState =   
          !shouldConnect 
          ? ConnectionState.DOWN : (
          firstPass
          ? ConnectionState.UNDEFINED : (
          isConnected () 
          ? ConnectionState.UP : ConnectionState.DOWN
          ));
          firstPass = false;
          
          // Transitions are checked twice per pass, once for the observed state and once after any
          // connect attempt. Example: a first pass with shouldConnect true sees UNDEFINED and logs
          // nothing, then a successful connect yields UP and a single up transition.
          prevConnectionState = logConnectionTransition (connectionState, prevConnectionState);

          if (!isConnected () && shouldConnect)
         {
            connectionState = connect () ? ConnectionState.UP : ConnectionState.DOWN;
            if (verboseReconnect && connectionState  == ConnectionState.DOWN)
               info (String.format ("Connection attempt failed to %s", connectionInfo));
         }
         else if (isConnected () && !shouldConnect)
         {
            // connectionState is already DOWN here because shouldConnect is false, so the second
            // check reports nothing new.
            disconnect ();
         }
         
          prevConnectionState = logConnectionTransition (connectionState, prevConnectionState);
          // Waiting parties are woken on every pass that ends up, not just on the transition.
          if (connectionState  == ConnectionState.UP)
          {
            for (Object connectionUpSignal : connectionUpSignals)
            {
               synchronized (connectionUpSignal)
               {
                  connectionUpSignal.notifyAll ();
               }
            }
          }
         
         // Checked before waiting so a shutdown during this pass skips the sleep.
         if (shuttingDown)
         {
            break;
         }
         
         try 
         {
            synchronized (waitObject)
            {
               // Rechecked under the lock so a shutdown signalled just before does not cost a full
               // interval; the interval is converted from seconds, and an interval of 0 makes wait
               // block until notified.
               if (!shuttingDown)
                  waitObject.wait (reconnectInterval * ONE_SECOND_IN_MS);
            }
         }
         catch (InterruptedException ignored) {}
      }
      
      // The connection is dropped on this thread once the loop ends.
      disconnect ();
   }
   
   private ConnectionState logConnectionTransition (ConnectionState connectionState, ConnectionState prevConnectionState) 
   {
      boolean connected = connectionState == ConnectionState.UP;
      
      if (connectionState != prevConnectionState)
      {
         // Any state other than UP, including UNDEFINED, is reported as down, at warn level, while
         // UP is logged at info; every status port receives the event, and the returned state
         // becomes the caller's previous state.
         String action = connectionState == ConnectionState.UP ? StatusPort.ACTION_CONNECTION_UP : StatusPort.ACTION_CONNECTION_DOWN;
         String message = String.format ("Connection is %s to %s", action, connectionInfo);
         if (connected)
            info (message);
         else            
            warn (message);
         for (StatusPort statusPort: statusPorts)
         {
            statusPort.onStatus (StatusPort.StatusType.Connection, connectionInfo.toString (), action, message);
         }
      }
      return connectionState;
   }
   
   /**
    * Writes to every logger in both sets, input loggers first.
    */
   private void info (String message)
   {
      for (Logger logger : inputLoggers)
      {
        logger.info (message);
      }
      for (Logger logger : outputLoggers)
      {
          logger.info (message);
      }
   }
   
   private void warn (String message)
   {
      for (Logger logger : inputLoggers)
      {
        logger.warn (message);
      }
      for (Logger logger : outputLoggers)
      {
          logger.warn (message);
      }
   }
   
   /**
    * Stops at the first logger with debug enabled, trying input loggers before output loggers, so
    * each message is written once at most.
    */
   private void debug (String message)
   {
      for (Logger logger : inputLoggers)
      {
         if (logger.isDebugEnabled ())
         {
            logger.debug (message);
            return;
        }
      }
      for (Logger logger : outputLoggers)
      {
         if (logger.isDebugEnabled ())
         {
            logger.debug (message);
            return;
         }
      }
   }
   
   /**
    * Delegates to FXallTCPIInput.main so this class can also be run as an entry point.
    */
   public static void main (String[] args) 
   {
      FXallTCPIInput.main (args);
   }
}
