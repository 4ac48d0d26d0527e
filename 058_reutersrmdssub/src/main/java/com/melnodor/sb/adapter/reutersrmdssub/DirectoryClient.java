/*
 * Requests the directory stream from the RFA consumer and keeps a map from service name to the
 * dictionary names each service advertises. sendRequest builds a directory request for the INFO
 * and STATE filters, registers this object as the callback, and keeps the returned handle so
 * shutdown can unregister it. processEvent screens each event, passes status states to the
 * adapter, and walks the map payload to add, refresh or delete services. decodeServiceData fills
 * dictionary sets from the INFO filter and removes services whose STATE filter is not both up and
 * accepting. getServices and getServiceNames return the live map and its key view, not copies.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.Event;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.omm.OMMArray;
import com.reuters.rfa.omm.OMMAttribInfo;
import com.reuters.rfa.omm.OMMElementEntry;
import com.reuters.rfa.omm.OMMElementList;
import com.reuters.rfa.omm.OMMEntry;
import com.reuters.rfa.omm.OMMFilterEntry;
import com.reuters.rfa.omm.OMMFilterList;
import com.reuters.rfa.omm.OMMMap;
import com.reuters.rfa.omm.OMMMapEntry;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMNumeric;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.omm.OMMState;
import com.reuters.rfa.omm.OMMTypes;
import com.reuters.rfa.rdm.RDMMsgTypes;
import com.reuters.rfa.rdm.RDMService;
import com.reuters.rfa.session.omm.OMMItemEvent;
import com.reuters.rfa.session.omm.OMMItemIntSpec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class DirectoryClient implements Client
{
	private String className = "DirectoryClient";
	private Handle directoryHandle = null;
	private ReutersRMDSSubscribe adapter;
	private Logger logger;
	private RFA6Client rfa6Client = null;
	/**
	 * Keys are service names, and values hold dictionary names in array order. An entry is written
	 * only when an INFO filter carries DictionariesProvided, and it is removed on a delete action
	 * or a STATE filter that is not up and accepting.
	 */
	private Map<String, Set<String>> services = new HashMap<String, Set<String>>();
	
	public Map<String, Set<String>> getServices()
	{
		return services;
	}
	
	public Set<String> getServiceNames() 
	{
		return services.keySet();
	}

	public DirectoryClient(ReutersRMDSSubscribe adapter, Logger logger)
	{
		this.adapter = adapter;
		this.logger = logger;
		
		// The adapter's RFA client must be an RFA6Client, or construction fails with a
		// ClassCastException.
		rfa6Client = (RFA6Client)adapter.getRFAClient();
	}
	
	public void sendRequest() 
	{
		OMMMsg msg = encodeDirectoryReqMsg();
		OMMItemIntSpec ommItemIntSpec = new OMMItemIntSpec();
	    ommItemIntSpec.setMsg(msg);
	    
	    if (logger.isDebugEnabled())
	    	logger.debug(className + " sending directory request");
	    
	    rfa6Client.dumpMsg(null, msg);
	    
	    // The returned handle is the only reference shutdown has to this stream, so it must be
	    // stored before any later call to shutdown.
	    directoryHandle = rfa6Client.getOMMConsumer().registerClient(rfa6Client.getEventQueue(), ommItemIntSpec, this, null);
	    // The request message goes back to the pool once registerClient returns and must not be
	    // used after this.
	    rfa6Client.getOMMPool().releaseMsg(msg);
	}

	private OMMMsg encodeDirectoryReqMsg() 
	{
		OMMPool pool = rfa6Client.getOMMPool();
		
		OMMMsg msg = pool.acquireMsg();
		msg.setMsgModelType((short) 4); // directory
		msg.setMsgType((byte) 2);

		OMMAttribInfo attribInfo = pool.acquireAttribInfo();
		attribInfo.setFilter(3); // INFO and STATE filters
		msg.setAttribInfo(attribInfo);
		
		return msg;
	}

	public void shutdown() 
	{
		if (directoryHandle != null)
		{
			try
			{
				// An IllegalStateException is swallowed, and the handle is cleared either way, so
				// a second shutdown does nothing.
				rfa6Client.getOMMConsumer().unregisterClient(directoryHandle);
			}
			catch (IllegalStateException e) {}  // ignore
			directoryHandle = null;
		}	
	}

	@Override
	public void processEvent(Event event) 
	{
		try
		{
			if (logger.isDebugEnabled())
				logger.debug(className + ", processing event: '" + event.toString() + "'");
	
			// Events of type 2 are dropped silently, and every type other than 2 and 121 is logged
			// as unsupported.
			if (event.getType() == 2)
				return;
			else if (event.getType() != 121)
			{
				logger.warn(className + ", received an unsupported event type: " + event.toString());
				return;
			}
	
	        // The cast relies on the type-121 check above.
	        OMMItemEvent itemEvent = (OMMItemEvent) event;
	        OMMMsg msg = itemEvent.getMsg();
	
	        rfa6Client.dumpMsg(null, msg);
	        
	        short messageModel = msg.getMsgModelType();
	        if (messageModel != 4)
	        {
	        	logger.warn(className + ", received a non-DIRECTORY message model: " + RDMMsgTypes.toString(messageModel));
	        	return;
	        }
	        
	        // status message
	        if (msg.getMsgType() == 7)
	        {
	        	OMMState state = msg.getState();	        	
	        	String status = "Stream state: '" + OMMState.Stream.toString(state.getStreamState()) + "', Data state: '" + OMMState.Data.toString(state.getDataState()) + "', Code: '" + OMMState.Code.toString(state.getCode()) + "'"; 
	        	logger.info(className + ", received status message: " + status + ", Text: '" + state.getText() + "'");
	        	adapter.sendDirectoryEventTuple(state);
	        	
	        	// A final status clears the handle, so shutdown will not try to unregister a
	        	// stream that is already closed.
	        	if (msg.isFinal())
	        		directoryHandle = null;
	        	return;
	        }
	
	        // Only message types 6 and 8 reach the payload decoding below.
	        if (msg.getMsgType() != 6 && msg.getMsgType() != 8)
	        {
	        	logger.info(className + ", ignoring message type: " + OMMMsg.MsgType.toString(msg.getMsgType()));
	        	return;
	        }
	        
			// The data-state check applies only to type 6, and type 8 messages skip it.
			if (msg.getMsgType() == 6 && msg.getState().getDataState() != 1)
			{
				logger.info(className + ", unexpected message data state: " + OMMState.Data.toString(msg.getState().getDataState()));
				return;
			}
	
			if (msg.getDataType() != 137) // MAP
			{
				logger.warn(className + ", expecting MAP in payload, found: " + OMMTypes.toString(msg.getDataType()));
				return;
			}
			
			OMMMap map = (OMMMap)msg.getPayload();
			Iterator<?> iter = map.iterator();
			
			while (iter.hasNext())
			{
				OMMMapEntry mapEntry = (OMMMapEntry)iter.next();
	
				// One non-delete, non-FILTER_LIST entry abandons the rest of the map, including the
				// flag-4 check below.
				if (mapEntry.getAction() != 3 && mapEntry.getDataType() != 135) // FILTER_LIST
				{
					logger.warn(className + ", expecting FILTER_LIST in map entry, found: " + OMMTypes.toString(mapEntry.getDataType()));
					return;
				}
				
				byte action = mapEntry.getAction();
				// The map entry key is taken as the service name for every action, including
				// deletes.
				String serviceName = mapEntry.getKey().toString();
				
				// Actions 1 and 2 take the same decode path, which may itself add or remove the
				// service. Action 3 deletes it, and any other action is ignored.
				if (action == 2 || action == 1)
					decodeServiceData(serviceName, mapEntry);
				else if (action == 3)
					services.remove(serviceName);
			}
	
			// With flag 4 set, the adapter processes the collected services; the handle is
			// dropped only when the stream is final.
			if (msg.isSet(4))
			{
				adapter.processDirectoryInfo();
				if (msg.isFinal())
					directoryHandle = null;
			}
		}
		catch(Throwable t)
		{
			logger.warn(className + ", error processing message: " + t.getMessage(), t);
		}
	}
	
	/**
	 * Walks the filter entries of one service. Entries that are not FILTER_ENTRY or not
	 * ELEMENT_LIST are skipped with continue, and the remaining filters are still processed.
	 */
	private void decodeServiceData(String serviceName, OMMMapEntry serviceData)
	{
		if (logger.isDebugEnabled())
			logger.debug(className + ", decoding service " + serviceName);
		
		if (serviceData.getDataType() != 135) // FILTER_LIST
		{
			logger.warn(className + ", expected FILTER_LIST in service data, found " + OMMTypes.toString(serviceData.getDataType()));
			return;
		}
	
		OMMFilterList serviceFilterList = (OMMFilterList)serviceData.getData();
		Iterator<?> filterIter = serviceFilterList.iterator();
	
		while (filterIter.hasNext())
		{
			OMMEntry entry = (OMMEntry)filterIter.next();
			if (entry.getType() != 259) // FILTER_ENTRY
			{
				logger.warn(className + ", expecting filter list entry type of FILTER_ENTRY, got " + OMMTypes.toString(entry.getType()));
				continue;
			}

			OMMFilterEntry serviceFilterEntry = (OMMFilterEntry)entry;
			if (serviceFilterEntry.getDataType() != 133) // ELEMENT_LIST
			{
				logger.warn(className + ", expecting filter list entry to contain an ELEMENT_LIST, got " + OMMTypes.toString(serviceFilterEntry.getDataType()));
				continue;
			}
	
			OMMElementList elementList = (OMMElementList)serviceFilterEntry.getData();

			switch (serviceFilterEntry.getFilterId())
			{
				// Process the INFO filter
				case 1:
					// If DictionariesProvided is absent, the map is not touched, so any set stored
					// earlier for this service stays.
					OMMElementEntry elementEntry = elementList.find("DictionariesProvided");
					if (elementEntry != null)
					{
						Set<String> dictionaryNames = new LinkedHashSet<String>(); // preserve order
						
						if (elementEntry.getDataType() != 15) // ARRAY
						{
							logger.warn(className + ", expecting DictionariesProvided element entry to contain ARRAY, got " + OMMTypes.toString(elementEntry.getDataType()));
							// This continue moves on to the next filter entry and stores nothing
							// for this service.
							continue;
						}

						OMMArray array = (OMMArray)elementEntry.getData();
						Iterator<?> iter = array.iterator();
						while (iter.hasNext())
						{
							OMMEntry DictionariesProvidedEntry = (OMMEntry)iter.next();
							dictionaryNames.add(DictionariesProvidedEntry.getData().toString());
						}


						// put replaces any earlier set. For example, an array of "A" and "B"
						// stores serviceName mapped to [A, B].
						services.put(serviceName, dictionaryNames);
						if (logger.isDebugEnabled())
							logger.debug(className + ", " + serviceName + ", dictionaries: " + dictionaryNames);
					}
					break;
	
				// Process the STATE filter
				case 2:
					String info = null;
					Iterator<?> elementIter = elementList.iterator();
					// Both flags start false, so a missing ServiceState or AcceptingRequests
					// element counts as not up.
					boolean stateUp = false;
					boolean acceptingRequest = false;

					while (elementIter.hasNext())
					{
						OMMElementEntry entry2 = (OMMElementEntry) elementIter.next();
						if (entry2.getName().equals("ServiceState"))
						{
							OMMNumeric value = (OMMNumeric)entry2.getData();
							if (value.getLongValue() == 1)
								stateUp = true;
						}
						else if (entry2.getName().equals("AcceptingRequests"))
						{
							OMMNumeric value = (OMMNumeric)entry2.getData();
							if (value.getLongValue() == 1)
								acceptingRequest = true;
						}
					}

					if (stateUp && acceptingRequest)
						info = "service '" + serviceName + "' is up";
					else
					{
						// With ServiceState 1 and AcceptingRequests 0 this gives "service 'X' is
						// not accepting requests ", with a trailing space. With ServiceState 0 it
						// gives "service 'X' is down". Both cases remove the service. When both
						// values are 1 the map is left unchanged, so an up service is present only
						// if an INFO filter added it.
						info = "service '" + serviceName + "' is " + (stateUp?"not accepting requests ":"down");
						logger.info(className + ", " + info);
						services.remove(serviceName);
					}
	
					// The adapter receives the state text whether the service is up or not.
					adapter.sendServiceEventTuple(serviceName, info);
					break;
	
				default:
					logger.warn(className + ", unsupported filter ID: " + RDMService.FilterId.toString(serviceFilterEntry.getFilterId()));
					break;
			}
		}
	}	

}
