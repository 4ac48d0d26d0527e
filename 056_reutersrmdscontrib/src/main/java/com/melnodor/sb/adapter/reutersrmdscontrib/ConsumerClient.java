package com.melnodor.sb.adapter.reutersrmdscontrib;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.Event;
import com.reuters.rfa.common.EventQueue;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.dictionary.DictionaryException;
import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMArray;
import com.reuters.rfa.omm.OMMAttribInfo;
import com.reuters.rfa.omm.OMMData;
import com.reuters.rfa.omm.OMMElementEntry;
import com.reuters.rfa.omm.OMMElementList;
import com.reuters.rfa.omm.OMMEncoder;
import com.reuters.rfa.omm.OMMEntry;
import com.reuters.rfa.omm.OMMFilterEntry;
import com.reuters.rfa.omm.OMMFilterList;
import com.reuters.rfa.omm.OMMMap;
import com.reuters.rfa.omm.OMMMapEntry;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMNumeric;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.omm.OMMSeries;
import com.reuters.rfa.omm.OMMState;
import com.reuters.rfa.omm.OMMTypes;
import com.reuters.rfa.rdm.RDMMsgTypes;
import com.reuters.rfa.rdm.RDMService;
import com.reuters.rfa.session.Session;
import com.reuters.rfa.session.omm.OMMConsumer;
import com.reuters.rfa.session.omm.OMMHandleItemCmd;
import com.reuters.rfa.session.omm.OMMItemEvent;
import com.reuters.rfa.session.omm.OMMItemIntSpec;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.reuterscommon.GenericOMMParser;
import com.melnodor.sb.adapter.reuterscommon.StreambaseToOMMEncoder;
import com.melnodor.sb.adapter.reutersrmdscontrib.schema.AckResponseSchemaHelper;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Handles the interaction with the RMDS server. It manages the session, processes login, directory,
 * dictionary and ACK responses, and submits contributions.
 */
public class ConsumerClient implements Client
{
    private static final int PUBLISH_ENCODER_SIZE = 10000;
    private static final String POSITION_ATTRIBUTE_NAME = "Position";
    private static final String APPLICATION_ID_ATTRIBUTE_NAME = "ApplicationId";

    /**
     * Reference to the parent adapter.
     */
    private ReutersRMDSContrib adapter;

    /**
     * Adapter logger
     */
    private Logger logger;

    /**
     * Used to send adapter status messages.
     */
    StatusPort statusPort;

    /**
     * Filter to use when displaying incoming messages
     */
    private String messageDisplayFilter = "";

    /**
     * Should we display messages we send?
     */
    private boolean displayMessagesSent;

    /**
     * Should we display messages we receive?
     */
    private boolean displayMessagesReceived;

    /**
     * Flag used to control debugging messages to the command line.
     */
    private boolean debugging;

    private Session session;

    private EventQueue eventQueue;

    /**
     * @return The event queue that is associated with this client.
     */
    public EventQueue getEventQueue()
    {
        return eventQueue;
    }

    private OMMConsumer ommConsumer;
    private OMMEncoder ommEncoder;
    private OMMPool ommPool;
    private OMMMsg ommPublishMsg;
    private OMMEncoder ommPublishEncoder;

    // Map of handles to dictionary types (enum or RDM)
    private final Map<Handle, Integer> dictionaryHandles = new HashMap<Handle, Integer>();

    // Handles for the login and directory requests
    private Handle loginHandle;
    private Handle directoryHandle;

    private OMMHandleItemCmd ommPostHandleItemCmd;

    /**
     * Map of services. Maps service name to a list of dictionary names.
     */
    private Map<String, List<String>> services = new HashMap<String, List<String>>();

    /**
     * @return The map of services and their associated dictionary names received in directory responses.
     */
    public Map<String, List<String>> getServices()
    {
        return services;
    }

    // Creates a dictionary for storing field and enumerated type definitions.
    private FieldDictionary dictionary = FieldDictionary.create();

    // Flags indicating whether the RMDS or enumeration dictionaries have been successfully
    // downloaded. These flags will only transition to true if download of the relevant dictionary
    // is made without error.
    // After successful download, the value is never reset to false.
    private boolean receivedRDM = false;
    private boolean receivedEnum = false;

    // The service key used to refer to the local filesystem dictionary.
    private static final String localFileSystemDictionaryServiceKey = "";
    
    /**
     * @return The field dictionary used for encoding and decoding messages.
     */
    public FieldDictionary getDictionary()
    {
        return dictionary;
    }

    // Maps the service key (service name or "" for local) to the field dictionary
    // used for decoding its messages.
    private Map<String, FieldDictionary> dictionaries = new ConcurrentHashMap<String, FieldDictionary>();

    public Set<String> getDictionaryServiceNames() {
        return dictionaries.keySet();
    }
    
    /**
     * serviceName must not be null, because equals is called on it.
     */
    public boolean isLocalDictionary(String serviceName) {
        return serviceName.equals(localFileSystemDictionaryServiceKey);
    }

    /**
     * Every key except the local "" key is counted; for example {"", "A", "B"} gives 2.
     */
    public int getDownloadedDictionaryCount(){
        int count = 0;
        for (String serviceName:dictionaries.keySet()){
            if (! serviceName.equals(localFileSystemDictionaryServiceKey)){
                ++count;
            }
        }
        return count;
    }
    
    public ConsumerClient(ReutersRMDSContrib adapter, Logger logger, StatusPort statusPort, 
            String sessionName, boolean displayMessagesSent, boolean displayMessagesReceived, 
            String messageDisplayFilter,boolean debugging ) throws Exception  {
        this.adapter = adapter;
        this.logger = logger;
        this.statusPort = statusPort;
        this.displayMessagesSent = displayMessagesSent;
        this.displayMessagesReceived = displayMessagesReceived;
        this.messageDisplayFilter = messageDisplayFilter;
        this.debugging = debugging;
        
        // Open the session
        session = Session.acquire(sessionName);
        // Acquisition failure aborts construction before any pool, queue or encoder is created.
        if (session == null) {
            throw new Exception("Could not acquire session with name '" + sessionName + "'");
        }

        eventQueue = EventQueue.create("ConsumerClientEventQueue");
        ommPool = OMMPool.create();
        ommPublishMsg = ommPool.acquireMsg();
        ommPublishEncoder = ommPool.acquireEncoder();
        // This encoder and ommPublishMsg are reused by every sendContribution call, which
        // reinitialises the encoder each time.
        ommPublishEncoder.initialize((short) 270, PUBLISH_ENCODER_SIZE);

        // Used to encode the login request
        ommEncoder = ommPool.acquireEncoder();
        ommEncoder.initialize((short) 270, 5000);

        ommPostHandleItemCmd = new OMMHandleItemCmd();

        // Create the consumer event source
        ommConsumer = (OMMConsumer)session.createEventSource(108, "ConsumerClientOMMConsumer", true);
    }
    

    /**
     * Primary RFA callback method. Handles incoming messages.
     * @see com.reuters.rfa.common.Client#processEvent(com.reuters.rfa.common.Event)
     */
    @Override
    public void processEvent(Event event) {

        // Ignore timer events
        if (event.getType() == 2)
            return;

        if (debugging || logger.isDebugEnabled())
            logger.info(String.format("Processing event: %s", event));

        // Only OMM item events are supported
        if (event.getType() != 121) {
            logger.warn(String.format("Received an unsupported event type: %s", event));
            return;
        }

        OMMItemEvent itemEvent = (OMMItemEvent)event;
        OMMMsg msg = itemEvent.getMsg();

        short messageModel = msg.getMsgModelType();
        // Don't display the payload of dictionary messages
        dumpMsg(null, msg,  messageModel != 5);

        // Respond to ACK messages
        if (msg.getMsgType() == 9) {
            processAckResponseEvent(event, msg);
            return;
        }

        switch (messageModel) {
            case 1:
                processLoginEvent(msg);
                break;
            case 4:
                processDirectoryEvent(msg);
                break;
            case 5:
                processDictionaryEvent(event, msg);
                break;

            // If we receive anything we're not expecting, log it
            default:
                logger.warn(String.format("Received an event with an unsupported message model: '%s'", RDMMsgTypes.toString(messageModel)));
                return;
        }
    }

    /**
     * Process a login response. Notify if successful or failed login respectively.
     * @param msg the message containing the login event
     */
    public void processLoginEvent(OMMMsg msg) {

        // Grab some interesting facts about the session creation response.
        boolean isRefresh = msg.getMsgType() == 6;
        boolean isStatus = msg.getMsgType() == 7;
        boolean isSolicited = msg.getRespTypeNum() == 0;
        boolean isStreamOpen = msg.getState().getStreamState() == 1;
        boolean isDataStateOK = msg.getState().getDataState() == 1;

        // Start by printing out some basic information about the login request. Make sure the
        // stream and data are open and okay.
        if ((msg.isFinal() || (msg.getMsgType() == 7 && (!isStreamOpen || !isDataStateOK)))) {
            OMMState state = msg.getState();
            logger.info(String.format("Received login response: '%s', Stream state: '%s', Data state: '%s', Code: '%s', Text: '%s'",
                    OMMMsg.MsgType.toString(msg.getMsgType()), OMMState.Stream.toString(state.getStreamState()), OMMState.Data.toString(state.getDataState()), OMMState.Code.toString(state.getCode()), state.getText()));
            logLoginEvent(msg, isStreamOpen, isDataStateOK);
            adapter.onLogin(false);
            return;
        }

        // Report status responses with an open stream and OK data.
        if (msg.getMsgType() == 7)
            logLoginEvent(msg, isStreamOpen, isDataStateOK);

        // Check for a solicited refresh or status response with an open stream and OK data.
        if ((isRefresh || isStatus) && isSolicited && isStreamOpen && isDataStateOK)
        {
            // A status was already reported above.
            if (!isStatus)
                logLoginEvent(msg, isStreamOpen, isDataStateOK);

            if (logger.isDebugEnabled())
                logger.debug("Login succeeded");
            adapter.onLogin(true);
            return;
        }

        // Otherwise just print the returned values
        OMMState state = msg.getState();
        logger.info(String.format("Received login response: '%s', Stream state: '%s', Data state: '%s', Code: '%s', Text: '%s'",
                OMMMsg.MsgType.toString(msg.getMsgType()), OMMState.Stream.toString(state.getStreamState()), OMMState.Data.toString(state.getDataState()), OMMState.Code.toString(state.getCode()), state.getText()));
    }

    /**
     * Handle directory responses.
     * @param msg the OMM message. Can be refresh or update response
     */
    public void processDirectoryEvent(OMMMsg msg) {
        if (msg.getMsgType() == 7) {
            OMMState state = msg.getState();
            String status = "Stream state: '" + OMMState.Stream.toString(state.getStreamState()) + 
                "', Data state: '" + OMMState.Data.toString(state.getDataState()) + "', Code: '" + OMMState.Code.toString(state.getCode()) + "'";
            logger.info("Received directory status message: " + status + ", Text: '" + state.getText() + "'");
            // A final status ends the directory stream, so the handle is cleared.
            if (msg.isFinal())
                directoryHandle = null;
            return;
        }
        
        // Capture directory refresh and update responses.
        if (msg.getMsgType() != 6 && msg.getMsgType() != 8) {
            logger.info("Ignoring message type: " + OMMMsg.MsgType.toString(msg.getMsgType()));
            return;
        }
        
        // Check refresh message data state
        if (msg.getMsgType() == 6 && msg.getState().getDataState() != 1) {
            logger.info("Unexpected message data state: " + OMMState.Data.toString(msg.getState().getDataState()));
            return;
        }

        if (msg.getDataType() != 137) {
            logger.warn("Expecting MAP in payload, found: " + OMMTypes.toString(msg.getDataType()));
            return;
        }

        OMMMap map = (OMMMap)msg.getPayload();

        Iterator<?> iter = map.iterator();
        while (iter.hasNext())
        {
            // Make sure that we have a FILTER_LIST which holds the various dictionaries and
            // their services for this source directory update.
            OMMMapEntry mapEntry = (OMMMapEntry)iter.next();
            // One entry of the wrong type, other than a delete, abandons the remaining entries
            // and also skips the onServiceInfoAvailable call below.
            if (mapEntry.getAction() != 3 && mapEntry.getDataType() != 135) {
                logger.warn("Eexpecting FILTER_LIST in map entry, found: " + OMMTypes.toString(mapEntry.getDataType()));
                return;
            }

            // Found the FILTER_LIST, so grab the action type and add whatever services are
            // specified.
            byte action = mapEntry.getAction();
            String serviceName = mapEntry.getKey().toString();

            // Both of these actions rebuild the service's entry through decodeServiceData, and the
            // third action removes it. Any other action is ignored.
            if (action == 2 || action == 1) {
                decodeServiceData(serviceName, mapEntry);
            } else if (action == 3) {
                services.remove(serviceName);
            }
        }

        // decodeServiceData happens in previous loop. Now that all services are decoded,
        // notify adapter service info is available
        if (msg.isSet(4)) {
            adapter.onServiceInfoAvailable();
            if (msg.isFinal())
                directoryHandle = null;
        }
    }

    // Handles the dictionary requests
    public void processDictionaryEvent(Event event, OMMMsg msg)
    {
        // The closure is the service name that downloadDictionary passed to registerClient.
        String serviceName = (String)(event.getClosure());

        if (msg.getMsgType() == 6) {
            if (msg.getAttribInfo().getFilter() == 0) {
                logger.warn("Received a dictionary INFO message when expecting a full dictionary");
                return;
            }
            processFullDictionary(msg, event.getHandle(), serviceName);
        } else {
            // Anything other than a refresh is only logged
            if (logger.isDebugEnabled())
                logger.debug("Received dictionary response: " + OMMMsg.MsgType.toString(msg.getMsgType()));
        }

        // Once the response is final or complete, the handle and its cached type are dropped, so
        // shutdown no longer unregisters it.
        if (msg.isFinal() || msg.isSet(4)) {
            dictionaryHandles.remove(event.getHandle());
        }

    }

    // Handles sending ACK responses back to the application.
    public void processAckResponseEvent(Event event, OMMMsg msg) {

        // Zero is mapped to null so the ACK tuple gets a null field instead of 0. A genuine ID or
        // sequence number of 0 therefore also arrives as null.
        Long postId = msg.getId() == 0 ? null : msg.getId();
        Long seqNum = msg.getSeqNum() == 0 ? null : msg.getSeqNum();

        String streamState = "";
        String dataState = "";
        String statusCode = "";
        String statusText = "";

        // Without a state in the message, the four state strings stay empty rather than null.
        if (msg.has(64)) {
            OMMState state = msg.getState();
            streamState = OMMState.Stream.toString(state.getStreamState());
            dataState = OMMState.Data.toString(state.getDataState());
            // NACK codes are formatted with the NACK names, and all other codes with the ordinary
            // state-code names.
            statusCode = state.isNackCode() ? OMMState.NackCode.toString(state.getCode()) : OMMState.Code.toString(state.getCode());
            statusText = state.getText();
        }

        if (logger.isDebugEnabled()) {

            String serviceName = null;
            String itemName = null;

            if (msg.has(4)) {
                OMMAttribInfo attribInfo = msg.getAttribInfo();
                serviceName = attribInfo.getServiceName();
                itemName = attribInfo.getName();
            }

            logger.debug(String.format(
                    "Received ACK response for service '%s', item '%s', post ID: '%d', sequence number: '%d', stream state: '%s', data state: '%s', status code: '%s', status text: '%s'",
                    serviceName, itemName, postId, seqNum, streamState, dataState, statusCode, statusText));
        }

        try {
            Tuple ackResponseTuple = AckResponseSchemaHelper.populateTuple(postId, seqNum, streamState, dataState,
                    statusCode, statusText);
            adapter.sendAckResponseTuple(ackResponseTuple);
        } catch (StreamBaseException e) {
            // Failures are logged and not rethrown, so a bad ACK tuple never stops event
            // processing.
            logger.warn(String.format("Error sending ACK response tuple: %s", e.getLocalizedMessage()), e);
        }

    }

    // Will process the dictionary for enumerated types or for the RMDS field dictionary.
    private void processFullDictionary(OMMMsg msg, Handle handle, String serviceName)
    {
        String dictName = msg.getAttribInfo().getName();

        if (logger.isDebugEnabled())
            logger.debug("Processing dictionary: " + dictName);

        if (msg.getDataType() != 138) {
            logger.warn("Expecting SERIES in full dictionary, got " + OMMTypes.toString(msg.getDataType()));
            return;
        }

        OMMSeries series = (OMMSeries)msg.getPayload();

        // The dictionary type is read from the first part of a refresh and cached per handle, so
        // later parts reuse it even when they carry no summary data of their own.
        Integer dictType = dictionaryHandles.get(handle);
        int dictionaryType;

        if (dictType == null) {
            // We haven't seen this handle before, so we need to determine our dictionary type.
            dictionaryType = getDictionaryType(series);

            // A type of 0 is cached like any other, so every later part on this handle is decoded
            // by neither branch below.
            dictionaryHandles.put(handle, new Integer(dictionaryType));
        } else
            dictionaryType = dictType.intValue();

        String dictionaryName = msg.getAttribInfo().getName();
        
        // Handle each dictionary separately: type 2 is the enumeration dictionary, type 1 the field dictionary.
        if (dictionaryType == 2) {
            // Parts from every service decode into the one shared dictionary, which
            // readLocalDictionary also fills.
            FieldDictionary.decodeRDMEnumDictionary(dictionary, series);

            // Flag 4 marks the last part. The received flag and the status report wait for it.
            if (msg.isSet(4)) {
                receivedEnum = true;
                dictionaries.put(serviceName, dictionary);

                String info = String.format("Enumeration dictionary '%s' downloaded successfully from service '%s'", dictionaryName, serviceName);
                if( logger.isDebugEnabled() ) {
                    logger.debug( info );
                }
                statusPort.onStatus(StatusPort.StatusType.Dictionary, dictionaryName, StatusPort.ACTION_DOWNLOADED, info);
            }
        } else if (dictionaryType == 1) {
            FieldDictionary.decodeRDMFldDictionary(dictionary, series);

            if (msg.isSet(4)) {
                receivedRDM = true;
                dictionaries.put(serviceName, dictionary);

                String info = String.format("Field dictionary '%s' downloaded successfully from service '%s'", dictionaryName, serviceName);
                if( logger.isDebugEnabled() ) {
                    logger.debug( info );
                }
                statusPort.onStatus(StatusPort.StatusType.Dictionary, dictionaryName, StatusPort.ACTION_DOWNLOADED, info);
            }
        }

        // If we have both dictionaries, then we can move on to the next phase.
        if (receivedRDM && receivedEnum) {
            if( logger.isDebugEnabled() ) {
                logger.info("processFullDictionary: Printing Field Dictionary");
                logger.info("processFullDictionary: Printing Enum Dictionary");
            }
            
            adapter.onDictionaryLoaded();    
        }
    }

    /*
     * Reads the dictionary type from the "Type" element of the series summary data.
     * Returns 0 if the summary data has no such element.
     */
    int getDictionaryType(OMMSeries series) {
        int dictionaryType = 0;
        // Without summary data, or when the summary is not an element list, the type stays 0.
        if (series.has(2)) {
            if (series.getSummaryData().getType() != 133) {
                logger.warn("getDictionaryType summary data must be OMMElementList");
                return dictionaryType;
            }
            OMMElementList summaryData = (OMMElementList) series.getSummaryData();
            OMMElementEntry entry = summaryData.find("Type");
            if(entry != null){
                // The Type element is assumed to be numeric; any other data type makes this cast
                // fail.
                dictionaryType = ((OMMNumeric)(entry.getData())).toInt();
            }
        }
        
        return dictionaryType;
    }

    private void decodeServiceData(String serviceName, OMMMapEntry serviceData)
    {
        if (logger.isDebugEnabled())
            logger.debug("Decoding service " + serviceName);

        // Make sure that the service data is an OMMFilterList
        if (serviceData.getDataType() != 135) {
            logger.warn("Expected FILTER_LIST in service data, found " + OMMTypes.toString(serviceData.getDataType()));
            return;
        }

        // Grab the filter list and start walking through the information
        OMMFilterList serviceFilterList = (OMMFilterList)serviceData.getData();

        // Walk through the OMMFilterList and process the entries
        Iterator<?> filterIter = serviceFilterList.iterator();

        while (filterIter.hasNext()) {
            OMMEntry entry = (OMMEntry)filterIter.next();

            if (entry.getType() != 259) {
                logger.warn("Expecting filter list entry type of FILTER_ENTRY, got " + OMMTypes.toString(entry.getType()));
                continue;
            }

            // Cast to an OMMFilterEntry and process the data
            OMMFilterEntry serviceFilterEntry = (OMMFilterEntry)entry;

            if (serviceFilterEntry.getDataType() != 133) {
                logger.warn("Expecting filter list entry to contain an ELEMENT_LIST, got " + OMMTypes.toString(serviceFilterEntry.getDataType()));
                continue;
            }

            OMMElementList elementList = (OMMElementList)serviceFilterEntry.getData();

            switch (serviceFilterEntry.getFilterId())
            {
                // Service info filter
                case 1:
                {
                    OMMElementEntry elementEntry = elementList.find("DictionariesProvided");

                    if (elementEntry != null)
                    {
                        // Each service-info filter replaces the service's whole dictionary list
                        // rather than adding to it.
                        List<String> dictionaryNames = new ArrayList<String>(2);

                        if (elementEntry.getDataType() != 15) {
                            logger.warn("Expecting DictionariesProvided element entry to contain ARRAY, got " + OMMTypes.toString(elementEntry.getDataType()));
                            // The continue skips the rest of this filter entry and moves on to the
                            // next one.
                            continue;
                        }

                        OMMArray array = (OMMArray)elementEntry.getData();

                        Iterator<?> iter = array.iterator();

                        while (iter.hasNext())
                        {
                            OMMEntry DictionariesProvidedEntry = (OMMEntry)iter.next();
                            dictionaryNames.add(DictionariesProvidedEntry.getData().toString());
                        }

                        services.put(serviceName, dictionaryNames);
                        
                        if (logger.isDebugEnabled())
                            logger.debug(String.format("Dictionary response from service: %s, dictionaries: %s", serviceName, dictionaryNames));
                    }

                    break;
                }
                // Service state filter
                case 2:
                {
                    Iterator<?> elementIter = elementList.iterator();
                    boolean stateUp = false;
                    boolean acceptingRequest = false;
                    
                    // Only ServiceState and AcceptingRequests are read. A missing element, or any
                    // value other than 1, counts as down or not accepting.
                    while(elementIter.hasNext()) {
                        OMMElementEntry elementEntry = (OMMElementEntry)elementIter.next();
                        
                        if (elementEntry.getName().equals("ServiceState"))
                        {
                            OMMNumeric value = (OMMNumeric)elementEntry.getData();
                            if (value.getIntValue() == 1)
                                stateUp = true;
                            continue;
                        }
                        
                        if (elementEntry.getName().equals("AcceptingRequests"))
                        {
                            OMMNumeric value = (OMMNumeric)elementEntry.getData();
                            if (value.getIntValue() == 1)
                                acceptingRequest = true;
                            continue;
                        }
                    }
                    

                    String info = null;
                    String action = null;
                    if (stateUp && acceptingRequest) {
                        action = StatusPort.ACTION_UP;
                        info = String.format("Service '%s' is up", serviceName);
                    } else {
                        // A service that is down or not accepting requests is removed from
                        // services, and only a later service-info filter adds it back. The status
                        // is reported either way.
                        action = stateUp ? StatusPort.ACTION_NOT_ACCEPTING_REQUESTS : StatusPort.ACTION_DOWN;
                        info = String.format("Service '%s' is %s", serviceName, stateUp ? "not accepting requests " : "down");
                        logger.info(info);
                        services.remove(serviceName);
                    }
                    
                    statusPort.onStatus(StatusPort.StatusType.Service, serviceName, action, info);

                    break;
                }
                default: {
                    logger.warn("Unsupported filter ID: " + RDMService.FilterId.toString(serviceFilterEntry.getFilterId()));
                }
            }
        }
    }

    // This is an asynchronous call for login
    public void login(String username, String position, String applicationId) {

        // Encode a new login request. We start out with a new message.
        OMMMsg msg = encodeLoginReqMsg(username, position, applicationId);

        // Next set up the managed msg with the session transport and consumer and
        // create a new client for it using this session
        OMMItemIntSpec ommItemIntSpec = new OMMItemIntSpec();
        ommItemIntSpec.setMsg(msg);

        if (logger.isDebugEnabled())
            logger.debug("Sending login request");
        dumpMsg(null, msg);
        // loginHandle is kept because sendContribution posts on it and shutdown unregisters it.
        loginHandle = ommConsumer.registerClient(eventQueue, ommItemIntSpec, this, null);
    }

    // Encode the login request
    private OMMMsg encodeLoginReqMsg(String username, String position, String applicationId)
    {
        OMMMsg msg = ommPool.acquireMsg();

        msg.setMsgType((byte) 1);
        msg.setMsgModelType((short) 1);

        // Username of the user, or null if none is given.
        msg.setAttribInfo(null, Util.isEmpty(username) ? null : username, (short) 1);

        // Encode the optional login attributes
        ommEncoder.encodeMsgInit(msg, (short) 133, (short) 128);
        ommEncoder.encodeElementListInit(8, (short)0, (short)0);

        // Each optional attribute is encoded only when non-empty, so the element list may have no
        // entries.
        if( !Util.isEmpty(position) ) {
            ommEncoder.encodeElementEntryInit(POSITION_ATTRIBUTE_NAME, (short) 17);
            ommEncoder.encodeString(position, (short) 17);
        }
        
        if( !Util.isEmpty(applicationId) ) {
            ommEncoder.encodeElementEntryInit(APPLICATION_ID_ATTRIBUTE_NAME, (short) 17);
            ommEncoder.encodeString(applicationId, (short) 17);
        }

        ommEncoder.encodeAggregateComplete();

        OMMMsg encMsg = (OMMMsg) ommEncoder.getEncodedObject();

        // The pooled message only seeds the encoding and is released; the caller gets the
        // encoder's encoded object.
        ommPool.releaseMsg(msg);

        return encMsg;
    }

    public void readLocalDictionary(Logger logger,String fidFileName, String enumFileName) throws Exception {
        File fidFile = new File(fidFileName);
        File enumFile = new File(enumFileName);
        try {
            // Read the field dictionary first
            FieldDictionary.readRDMFieldDictionary(dictionary, fidFileName);
            
            String info = String.format("Field dictionary read from local file '%s' successfully", fidFile.getAbsolutePath());
            if (logger.isDebugEnabled()) {
                logger.debug(info);
            }
            statusPort.onStatus(StatusPort.StatusType.Dictionary, fidFile.getAbsolutePath(), StatusPort.ACTION_LOADED, info);
            
        } catch (DictionaryException e) {
            String info = String.format("Error reading field dictionary from local file '%s': %s", fidFile, e.getMessage());
            logger.warn(info);
            statusPort.onStatus(StatusPort.StatusType.Dictionary, fidFile.getAbsolutePath(), StatusPort.ACTION_FAILED_TO_LOAD, info);
            // The status port is notified before the error is rethrown as a plain Exception
            // carrying the same text.
            throw new Exception(info);
        }
        
        try {
            String info = String.format("Enumeration dictionary read from local file '%s' successfully", enumFile.getAbsolutePath());
            // Read the enumerated types next
            FieldDictionary.readEnumTypeDef(dictionary, enumFileName);
            // The local dictionary is registered under the "" key only after both files have been
            // read. getDownloadedDictionaryCount leaves this key out.
            dictionaries.put(localFileSystemDictionaryServiceKey, dictionary);
            
            if (logger.isDebugEnabled()) {
                logger.debug(info);
            }
            statusPort.onStatus(StatusPort.StatusType.Dictionary, enumFile.getAbsolutePath(), StatusPort.ACTION_LOADED, info);
        } catch (DictionaryException e) {
            String info = "Error reading enumeration dictionary from local file: " + e.getMessage();
            logger.warn(info);
            statusPort.onStatus(StatusPort.StatusType.Dictionary, enumFile.getAbsolutePath(), StatusPort.ACTION_FAILED_TO_LOAD, info);
            throw new Exception(info);
        }
    }
    
    // Asynchronously make the dictionary request
    public void downloadDictionary(String service, String dictionaryName) {

        // Allocate a new OMMMsg and set up msg type, model type, and service name
        // Set up the filter list flags for the attributes
        OMMMsg msg = ommPool.acquireMsg();
        msg.setMsgType((byte) 2);
        msg.setMsgModelType((short) 5);
        OMMAttribInfo attribInfo = ommPool.acquireAttribInfo();
        attribInfo.setName(dictionaryName);
        attribInfo.setServiceName(service);
        attribInfo.setFilter(7);
        msg.setAttribInfo(attribInfo);

        // Create this managed message and send the request
        OMMItemIntSpec ommItemIntSpec = new OMMItemIntSpec();
        ommItemIntSpec.setMsg(msg);

        if (logger.isDebugEnabled())
            logger.debug(String.format("Downloading dictionary '%s' from '%s' service", dictionaryName, service));
        
        dumpMsg(service, msg);
        // The service name is passed as the closure so processDictionaryEvent can tell which
        // service a response came from.
        Handle handle = ommConsumer.registerClient(eventQueue, ommItemIntSpec, this, service);

        // The null value marks the request as pending until processFullDictionary stores the type.
        // The entry also lets shutdown unregister the handle.
        dictionaryHandles.put(handle, null);

        ommPool.releaseMsg(msg);
    }

    public void sendDirectoryRequest() {

        // Encode a new directory request
        OMMMsg msg = encodeDirectoryReqMsg();

        // Set up the managed msg with the session transport and consumer and
        // create a new client for it using this session.
        OMMItemIntSpec ommItemIntSpec = new OMMItemIntSpec();
        ommItemIntSpec.setMsg(msg);

        if (logger.isDebugEnabled())
            logger.debug("Sending directory request");
        dumpMsg(null, msg);
        directoryHandle = ommConsumer.registerClient(eventQueue, ommItemIntSpec, this, null);

        ommPool.releaseMsg(msg);
    }

    // Encode a directory request message
    private OMMMsg encodeDirectoryReqMsg()
    {
        // Set up the attribute info object with the service info and state filter.
        OMMMsg msg = ommPool.acquireMsg();
        msg.setMsgModelType((short) 4);
        msg.setMsgType((byte) 2);
        OMMAttribInfo attribInfo = ommPool.acquireAttribInfo();
        attribInfo.setFilter(3);
        msg.setAttribInfo(attribInfo);

        return msg;
    }
    
    private String prevLoginAction = null;
    private int    loginEventCount = 0;
    
    private void logLoginEvent(OMMMsg msg, boolean isStreamOpen, boolean isDataStateOK)
    {
        OMMState state = msg.getState();
        
        // The login is accepted if the stream is open and the data is OK
        String action = (isStreamOpen && isDataStateOK) ? StatusPort.ACTION_ACCEPTED : StatusPort.ACTION_REJECTED;
        
        // Report the first three login events, and afterwards only changes of the action
        if (loginEventCount < 3 || prevLoginAction == null || !prevLoginAction.equals(action)) {
            // Also add the username
            OMMAttribInfo attributes = msg.getAttribInfo();
            String username = attributes.getName();
            String position = "";
            String applicationId = "";
            OMMData data = attributes.getAttrib();
            // Position and application ID are read only from an element list; otherwise they are
            // reported as empty.
            if (data instanceof OMMElementList) {
                OMMElementList loginAttributes = (OMMElementList)data;
                OMMElementEntry positionEntry = loginAttributes.find(POSITION_ATTRIBUTE_NAME);
                if (positionEntry != null) {
                    OMMData positionEntryData = positionEntry.getData();
                    position = positionEntryData.toString();
                }
                OMMElementEntry applicationIdEntry = loginAttributes.find(APPLICATION_ID_ATTRIBUTE_NAME);
                if (applicationIdEntry != null) {
                    OMMData applicationIdEntryData = applicationIdEntry.getData();
                    applicationId = applicationIdEntryData.toString();
                }
            }
            statusPort.onStatus(StatusPort.StatusType.Login, String.format("Username: '%s', Position: '%s', Application ID: '%s'", username, position, applicationId), action, state.getText());
        }
        prevLoginAction = action;
        loginEventCount++;
    }
    
    private Map<String, GenericOMMParser> parsers = new HashMap<String, GenericOMMParser>();
    private boolean filterChecked = false;

    /**
     * Log the specified OMM message.
     * 
     * @param service the service name 
     * @param msg the message to log
     */
    public void dumpMsg(String service, OMMMsg msg) {
        dumpMsg(service, msg, true);
    }
    
    /**
     * Log the specified OMM message.  Provide the option not to log the payload
     * @param service the service name
     * @param msg the message to log
     * @param displayPayload whether to display payload.
     */
    public void dumpMsg(String service, OMMMsg msg, boolean displayPayload){
        
        GenericOMMParser parser = null;
        
        // Find or create a GenericOMMParser for the current service.
        synchronized(parsers) {
            // A null service maps to "", so all messages dumped without a service share one
            // parser.
            if (service == null) {
                service = "";
            }
            parser = parsers.get(service);
            if (parser == null) {
                parser = new GenericOMMParser();
                parsers.put(service, parser);
            }
            // The dictionary is set on every call so that existing parsers see definitions
            // downloaded after they were created.
            parser.setDictionary(getDictionary());
        }
        
        try {
        
            // The display filter is checked only once, on the first dumped message. It is then
            // rewritten to its valid parts joined by "|" and used as a regular expression against
            // the message model name. For example, "LOGIN|Foo|DIRECTORY" becomes
            // "LOGIN|DIRECTORY", and 'Foo' is warned about once.
            if (!filterChecked) {
                filterChecked = true;
                
                // Validate messageDisplayFilter
                String[] validDisplayFiltersArray = new String[] {"ADAPTER_STATE", "LOGIN", "DIRECTORY", "DICTIONARY", "MARKET_PRICE", "MARKET_BY_ORDER", "MARKET_BY_PRICE", "MARKET_MAKER", "SYMBOL_LIST", "UNKNOWN.*"};
                Set<String> validDisplayFilters = new HashSet<String>();
                for (String validDisplayFilter:validDisplayFiltersArray) {
                    validDisplayFilters.add(validDisplayFilter);
                }
                StringBuilder validFilters = new StringBuilder();
                StringBuilder invalidFilters = new StringBuilder();
                String validDelim = "";
                String invalidDelim = "";
                for (String filter:messageDisplayFilter.split("\\|")) {
                    if (filter.trim().length() != 0) {
                        // Case and surrounding blanks are ignored when checking validity, and the
                        // part is kept in upper case for the later case-sensitive regex match.
                        if (validDisplayFilters.contains(filter.trim().toUpperCase())) {
                            validFilters.append(validDelim + filter.trim().toUpperCase());
                            validDelim = "|";
                        } else {
                            invalidFilters.append(invalidDelim + "'" + filter + "'");
                            invalidDelim = ", ";
                        }
                    }
                }
                messageDisplayFilter = validFilters.toString();
                if (invalidFilters.length() > 0) {
                    logger.warn("The following invalid value(s) in the OMM Message Display Filter are being ignored: " + invalidFilters.toString());
                }
            }
            
            String messageModel = RDMMsgTypes.toString(msg.getMsgModelType());

            String messageType = OMMMsg.MsgType.toString(msg.getMsgType()); 
            // Direction is inferred from the message type name: names ending in _REQ or POST count
            // as sent, and all others as received.
            boolean sending = messageType.endsWith("_REQ") || messageType.endsWith("POST");
            if ((sending && displayMessagesSent) || (!sending && displayMessagesReceived)) {
                // An empty filter shows every model. Otherwise the whole model name must match,
                // which is why "UNKNOWN.*" is written as a pattern.
                if (messageDisplayFilter == null || messageDisplayFilter.trim().length() == 0 || messageModel.matches(messageDisplayFilter)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintStream ps = new PrintStream(baos);
                    parser.parseMsg(msg, ps, displayPayload);
                    logger.info((sending ? "Sending message" : "Message received:") + "\n-----------------------------------------------------------\n" + baos.toString().replaceAll("\r\n", "\n") + "-----------------------------------------------------------");
                }
            }
        } catch (Exception e) {
            if (debugging)
                e.printStackTrace();
            logger.warn("exception while dumping OMM message: " + e.getMessage());
        }
    }

    // cleanup
    public void shutdown(){
        // Unregister clients with the event source
        try {
            // IllegalStateException is ignored so that handles whose streams have already closed
            // do not stop the shutdown.
            ommConsumer.unregisterClient(loginHandle);
        } catch( IllegalStateException e ) {} // don't warn if already unregistered
        try {
            ommConsumer.unregisterClient(directoryHandle);
        } catch( IllegalStateException e ) {} // don't warn if already unregistered
        for( Handle handle: dictionaryHandles.keySet() ) {
            try {
                ommConsumer.unregisterClient(handle);
            } catch( IllegalStateException e ) {} // don't warn if already unregistered
        }
        
        // The handle map is cleared before the session is released, so a second shutdown does not
        // retry these handles.
        dictionaryHandles.clear();
        
        ommConsumer.destroy();
        eventQueue.deactivate();
        session.release();
    }

    /**
     * Convert the provided tuple into a Reuters message and submit it
     * @param messageType the type of contribution to send
     * @param service the service name
     * @param item the item for which to send the contribution
     * @param postId the post ID
     * @param seqNum the sequence number
     * @param tuple the tuple to send
     * @throws Exception Exception 
     */
    public void sendContribution(byte messageType, String service, String item, Long postId, Long seqNum, Tuple tuple)  throws Exception  {   
        // ommPublishMsg and ommPublishEncoder are single shared instances, so contributions are
        // encoded and submitted one at a time under this lock.
        synchronized(ommPublishEncoder) {
            OMMEncoder ommEncoder = ommPublishEncoder;
            // The encoder is reinitialised for every contribution, so each one starts from an
            // empty buffer of PUBLISH_ENCODER_SIZE.
            ommEncoder.initialize((short) 270, PUBLISH_ENCODER_SIZE);
    
            // Post the market price message
            OMMMsg msg = ommPublishMsg;
            msg.setMsgModelType( (short) 6 );
            msg.setMsgType( (byte) 11 );
            if (postId != null) {
                msg.setId(postId);
            }
            if (seqNum != null) {
                msg.setSeqNum(seqNum);
            }
            // The extra 4096 bit is added only when a post ID is given; the 0x4004 bits are always
            // set.
            msg.setIndicationFlags(0x4004 | (postId == null ? 0 : 4096));
            msg.setAttribInfo(service, item, (short) 1);
            
            populateMarketPricePayload(tuple, msg, ommEncoder);
            msg = (OMMMsg) ommEncoder.getEncodedObject();
            
            ommPostHandleItemCmd.setMsg(msg);
            dumpMsg(null, msg);
            
            // Use the open login handle. There's no need to do an RFA request message
            ommPostHandleItemCmd.setMsg(msg);
            // Contributions go out on the login stream, so login must have been called before any
            // contribution is sent.
            ommPostHandleItemCmd.setHandle(loginHandle);
            ommConsumer.submit(ommPostHandleItemCmd, loginHandle);
        }
    }

    private void populateMarketPricePayload(Tuple tuple, OMMMsg msg, OMMEncoder ommEncoder) throws Exception {
        
        // It must encode an OMM Field list here.
        ommEncoder.encodeMsgInit(msg, (short) 128, (short) 132);
        
        ommEncoder.encodeFieldListInit( 
                    9,
                    (short)0,
                    (short)1,
                    (short)0);
        
        // We expect the tuple will be the proper market data schema.
        // This is mandated because not otherwise could we figure out
        // field definitions, to be able to convert SB fields into RDMS fields.
        for (Schema.Field sbField:adapter.getMarketDataFields()){
            
            // We process only non-null SB fields still.
            if (!tuple.isNull(sbField)){
                // For nested tuples, if they are defined but have no non-null values, then we skip them:
                if(sbField.getDataType()== DataType.TUPLE){
                    // A nested tuple whose fields are all null is skipped. So is one whose schema
                    // has no fields, since the flag is never set.
                    boolean hasNonNullFields = false;
                    Tuple nestedTuple = tuple.getTuple(sbField);
                    for(Schema.Field nestedField:nestedTuple.getSchema().getFields()){
                        if(!nestedTuple.isNull(nestedField)){
                            hasNonNullFields=true;
                            break;
                        }
                    }
                    if(!hasNonNullFields){
                        continue;
                    }
                }
                
                String fieldName = sbField.getShortName();
                // The field is looked up by its short name. A field missing from the dictionary is
                // warned about and skipped, and the rest of the message is still sent.
                FidDef fiddef = dictionary.getFidDef(fieldName);
        
                if (fiddef == null){
                    logger.warn( String.format("Contribution input schema field '%s' is not present in the data dictionary", fieldName));
                }else{
                    // Convert the field type to real RDMS field type (i.e., encode it into the market price message)
                    StreambaseToOMMEncoder.encodeOMMField(logger, adapter, tuple, sbField, fiddef, ommEncoder);
                }
            }
        }
        
        // Finalize Market price message
        ommEncoder.encodeAggregateComplete();
    }
}
