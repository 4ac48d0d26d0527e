package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.Event;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.dictionary.DictionaryException;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMAttribInfo;
import com.reuters.rfa.omm.OMMElementEntry;
import com.reuters.rfa.omm.OMMElementList;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMNumeric;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.omm.OMMSeries;
import com.reuters.rfa.omm.OMMTypes;
import com.reuters.rfa.rdm.RDMMsgTypes;
import com.reuters.rfa.session.omm.OMMItemEvent;
import com.reuters.rfa.session.omm.OMMItemIntSpec;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Facilitates the downloading and loading of field and enumeration dictionaries into the adapter.
 * Ensures that each dictionary need only be downloaded once even if multiple adapter instances share
 * the same dictionary. Also facilitates the loading of a dictionary from local files.
 *
 */
public class DictionaryClient implements Client {
	/*
	 * This class is the central location for maintaining dictionary information. Each dictionary is associated
	 * with either
	 * (1) a key string which is normalized to include both the field and enum dictionary file names. 
	 * Since the adapter can be run with multiple field and enum dictionary combinations, the combinations
	 * always need to be distinct. 
	 * (2) the name of the service that is advertising a dictionary service. In this case, the dictionary
	 * is downloaded to the adapter using that service. 
	 */

	private static final String className = DictionaryClient.class.getSimpleName();
	private RFA6Client rfa6Client = null;
	private ReutersRMDSSubscribe adapter;
	/**
	 * Value stays null until the first refresh reveals the dictionary type.
	 */
	private HashMap<Handle, Integer> dictionaryHandles; //store the handles for this dictionary for clean up
	private Logger logger;
	
	private static final String LOCAL_DICTIONARY_KEY_PREFIX = "Local" + "{";
	private static final String LOCAL_DICTIONARY_KEY_SUFFIX = "}";
	
	/**
	 * Return a unique key for a dictionary corresponding to the given
	 * field and enumeration dictionary file names.
	 * @param fieldDictionaryFilename The name of the field dictionary file name.
	 * @param enumDictionaryFilename The name of the enumeration dictionary file name.
	 * @return The key of the local dictionary.
	 */
	public static String getLocalDictionaryKey(String fieldDictionaryFilename, String enumDictionaryFilename) {
		// Builds the key as prefix, both normalized paths, then suffix. For example, fields
		// "./f.dat" and enum "../e.def" run from /app/run give "Local{Field: /app/run/f.dat, Enum:
		// /app/e.def}". The "Local{" prefix lets isLocalDictionary tell these keys apart from
		// service names.
		return String.format("%sField: %s, Enum: %s%s", 
				LOCAL_DICTIONARY_KEY_PREFIX, 
				getNormalizedFilename(fieldDictionaryFilename),
				getNormalizedFilename(enumDictionaryFilename),
				LOCAL_DICTIONARY_KEY_SUFFIX);
	}
	
	private static String getNormalizedFilename(String filename) {
		File file = new File(filename);
		String ret = file.getAbsolutePath();
		
		try {
			// Canonical form resolves "." and ".." so that two spellings of the same file pair map
			// to one shared entry. If that throws IOException, the absolute path from above is
			// kept.
			ret = file.getCanonicalPath();
		} catch (IOException e) {}
		
		return ret;
	}
	
	/**
	 * 
	 * Contains the state and methods used to manage the download and load
	 * of dictionaries.
	 *
	 */
	private static class DictionaryInfo {
		
		/**
		 * Names requested so far for this key, across all adapters. Each name is sent at most
		 * once.
		 */
		private final Set<String> dictionariesRequested = new TreeSet<String>();
		private boolean fieldDictionaryLoaded = false;
		private boolean enumDictionaryLoaded = false;
		private final FieldDictionary dictionary = FieldDictionary.create();
		/**
		 * Last adapter instance that issued a request or read. Used only in log and event text.
		 */
		private String loadAdapterInstanceName = null;
		
		/**
		 * Insertion-ordered and duplicate-free, so each adapter is notified once, in registration
		 * order.
		 */
		private Set<ReutersRMDSSubscribe> adapters = new LinkedHashSet<ReutersRMDSSubscribe>();

		/**
		 * Test on whether both field and enumerated dictionaries have been loaded.
		 * @return Returns whether both field and enumerated dictionaries have been loaded.
		 */
		public boolean isDictionaryLoaded() {
			return fieldDictionaryLoaded && enumDictionaryLoaded;
		}
		
		/**
		 * Take the actions required to notify that a dictionary has been loaded.
		 * @param downloadServerName The name of the service from which the dictionary was downloaded, if necessary
		 */
		public void onLoad(String downloadServerName) {
			Set<ReutersRMDSSubscribe> snapshot;
			synchronized (dictionaries) {
				snapshot = new LinkedHashSet<ReutersRMDSSubscribe>(adapters);
			}
			for (ReutersRMDSSubscribe adapter : snapshot) {
				adapter.onDictionaryLoaded(true, downloadServerName);
			}
		}
	}
	
	/*
	 * Maps names to DictionaryInfo for local dictionaries or service names to
	 * DictionaryInfo for download dictionaries.
	 */
	private static final Map<String, DictionaryInfo> dictionaries = Collections.synchronizedSortedMap(
			new TreeMap<String, DictionaryInfo>());

	/**
	 * Returns whether the dictionaries for all of the input services exist and are loaded.
	 * @param services
	 * @return
	 */
	public static boolean areDictionariesForAllServicesLoaded(Set<String> services) {
		boolean ret = true; 
		
		for (String service : services) {
			DictionaryInfo dictionaryInfo = dictionaries.get(service);
			
			// An empty service set yields true.
			if (dictionaryInfo == null || !dictionaryInfo.isDictionaryLoaded()) {
				ret = false;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * 
	 * Download the dictionaries for the indicated service. Each dictionary needs to be
	 * downloaded only once, on a per-dictionary basis.
	 * This means that of the dictionary names requested for this service, only the ones that
	 * have not be requested already are downloaded. The adapter instance can be different.
	 * @param adapter The adapter that provides the context of the operation.
	 * @param logger The logger.
	 * @param service The name of the service from which the dictionary should be downloaded.
	 * @param dictionaryNames The names of the dictionaries to download.
	 */
	public static void downloadDictionaries(ReutersRMDSSubscribe adapter, Logger logger, String service, Set<String> dictionaryNames) {
		Set<String> downloadRequests = new LinkedHashSet<String>();
		boolean dictionayLoaded = false;
		
		// Lookup, insert and marking names as requested happen under one lock. Two adapters asking
		// for the same name at once cannot both send a request.
		synchronized (dictionaries) {
			DictionaryInfo dictionaryInfo = dictionaries.get(service);
			
			if (dictionaryInfo == null) {
				dictionaryInfo = new DictionaryInfo();
				dictionaries.put(service, dictionaryInfo);
			}
			
			// The adapter is registered even when every name was already requested, so onLoad
			// still reaches it when the download completes.
			dictionaryInfo.adapters.add(adapter);
			
			for (String dictionaryName : dictionaryNames) {
				if (!dictionaryInfo.dictionariesRequested.contains(dictionaryName)) {
					dictionaryInfo.dictionariesRequested.add(dictionaryName);
					// Overwritten for every newly requested name.
					dictionaryInfo.loadAdapterInstanceName = adapter.getFullyQualifiedName();					
					downloadRequests.add(dictionaryName); 
				}
				else {
					logger.info(String.format("Data dictionary '%s' has already been requested from service '%s' by adapter instance '%s'", dictionaryName, service, dictionaryInfo.loadAdapterInstanceName));
				}
			}
			
			// An adapter that joins after the load finished missed the onLoad broadcast, so it is
			// notified directly below, outside the lock.
			if (dictionaryInfo.isDictionaryLoaded()) {
				dictionayLoaded = true;
			}
		}
		
		if (dictionayLoaded) {
			adapter.onDictionaryLoaded(true, service);
		}
		
		// Requests go out through this adapter's own DictionaryClient, so the responses and
		// handles belong to that instance.
		for (String dictionaryName : downloadRequests) {
			logger.info(String.format("Downloading data dictionary '%s' from service '%s'", dictionaryName, service));
			adapter.dictionaryClient.downloadDictionary(service, dictionaryName);	
		}
	}

	/**
	 * Whether the dictionary used to process the data associated with the indicated symbol
	 * domain is downloded (false) or loaded from local files (true).
	 * @param serviceName
	 * @return
	 */
	public static boolean isLocalDictionary(String serviceName) {
		// Any name starting with the local prefix counts as local.
		return serviceName.startsWith(LOCAL_DICTIONARY_KEY_PREFIX);
	}
	
	/**
	 * Get the field dictionary for the downloaded dictionary.
	 * @param serviceName The symbol domain or service name.
	 * @param adapter The adapter.
	 * @param strict If true, get a dictionary pertaining only to the given symbol domain or adapter.
	 * @return Return the dictionary.
	 */
	public static FieldDictionary getDictionary(String serviceName, ReutersRMDSSubscribe adapter,
			boolean strict) {
		DictionaryInfo dictionaryInfo;		
		
		// Lookup order is the service entry, then this adapter's local files, then, when not
		// strict, the first loaded entry in sorted key order.
		if (!Util.isEmpty(serviceName)) {
			dictionaryInfo = dictionaries.get(serviceName);
			
			if (dictionaryInfo != null && dictionaryInfo.isDictionaryLoaded()) {
				return dictionaryInfo.dictionary;
			}
		}
		
		if (adapter != null) {
			String localKey = adapter.getLocalDictionaryKey();
			
			if (localKey != null) {
				dictionaryInfo = dictionaries.get(localKey);
			
				if (dictionaryInfo != null && dictionaryInfo.isDictionaryLoaded()) {
					return dictionaryInfo.dictionary;
				}
			}
		}
		
		if (!strict) {
			for (DictionaryInfo anotherInfo : dictionaries.values()) {
				if (anotherInfo.isDictionaryLoaded()) {
					return anotherInfo.dictionary;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Get the information to identify the dictionary that was used to process the data associated
	 * with a given symbol domain.
	 * @param serviceName The symbol domain or service name.
	 * @return Return the description of the dictionary used.
	 */
	public static String getDictionaryIdentifierString(String serviceName) {
		// Only the key's presence decides the text. Load state is not checked.
		return dictionaries.containsKey(serviceName) ?
				String.format("dictionary downloaded from service '%s'", serviceName) :
				"dictionary loaded from local file system";
	}
	
	/**
	 * Read the dictionary stored in the input files. Each (field dictionary, enum dictionary) file
	 * combination is read only once. If another adapter instance has already read the combination,
	 * the read operation is skipped and the dictionary it read is shared. Upon returning, the
	 * dictionary is successfully or unsucessfully loaded.
	 * @param adapter The adapter.
	 * @param logger The logger.
	 * @param fieldDictionaryFilename The name of the field dictionary file.
	 * @param enumDictionaryFilename The name of the enumeration dictionary file.
	 * @throws Exception
	 */
	public static void readLocalDictionary(ReutersRMDSSubscribe adapter, Logger logger, 
			String fieldDictionaryFilename, String enumDictionaryFilename) throws Exception {
		
		// The entry is inserted before the files are read. After a failed read the unloaded entry
		// stays in the map, so later callers with the same files take the failure branch and throw
		// instead of retrying.
		String key = getLocalDictionaryKey(fieldDictionaryFilename, enumDictionaryFilename);
		 
		// The lock is held across both file reads. Any other thread touching any dictionary waits
		// until this read finishes.
		synchronized (dictionaries) {
			DictionaryInfo dictionaryInfo = dictionaries.get(key);
			
			if (dictionaryInfo == null) {
				dictionaryInfo = new DictionaryInfo();
				dictionaries.put(key, dictionaryInfo);
				dictionaryInfo.loadAdapterInstanceName = adapter.getFullyQualifiedName();
				
				logger.info(String.format("Reading local data dictionary from files: '%s' and '%s'",
						fieldDictionaryFilename, enumDictionaryFilename));

				FieldDictionary dictionary = dictionaryInfo.dictionary;
				File fieldDictionaryFile = new File(fieldDictionaryFilename);
				File enumDictionaryFile = new File(enumDictionaryFilename);

				try

				{
					// The field file is read before the enum file. If it fails, the enum file is
					// never read and both flags stay false.
					FieldDictionary.readRDMFieldDictionary(dictionary, fieldDictionaryFilename);
					dictionaryInfo.fieldDictionaryLoaded = true;
					String info = String.format("Field dictionary read from local file successfully by adapter instance '%s'", 
							adapter.getFullyQualifiedName());

					if (logger.isDebugEnabled()) {
						logger.debug(className + ", " + info);
					}

					adapter.sendDictionaryEventTuple(fieldDictionaryFile.getAbsolutePath(), "Loaded", info);
				} catch (DictionaryException e) {
					String info = "Error reading field dictionary from local file: " + e.getMessage();
					logger.warn(className + ", " + info);
					adapter.sendDictionaryEventTuple(fieldDictionaryFile.getAbsolutePath(), "Failed to load", info);
					throw new Exception(info);
				}

				try {
					FieldDictionary.readEnumTypeDef(dictionary, enumDictionaryFilename);
					dictionaryInfo.enumDictionaryLoaded = true;
					String info = String.format("Enumeration dictionary read from local file successfully by adapter instance '%s'", 
							adapter.getFullyQualifiedName());

					if (logger.isDebugEnabled()) {
						logger.debug(className + ", " + info);
					}

					adapter.sendDictionaryEventTuple(enumDictionaryFile.getAbsolutePath(), "Loaded", info);
				} catch (DictionaryException e) {
					String info = "Error reading enumeration dictionary from local file: " + e.getMessage();

					logger.warn(className + ", " + info);
					adapter.sendDictionaryEventTuple(enumDictionaryFile.getAbsolutePath(), "Failed to load", info);
					throw new Exception(info);
				}
			} else if (!dictionaryInfo.isDictionaryLoaded()) {
				String info = String.format("Local dictionary read failed from adapter instance '%s'",
						dictionaryInfo.loadAdapterInstanceName);
				
				logger.warn(className + ", " + info);
				adapter.sendDictionaryEventTuple(null, "Failed to load", info);
				throw new Exception(info);
			} else {
				// Sharing reports no file path, hence null below.
				String info = String.format("Sharing the local dictionary read by adapter instance '%s'",
						dictionaryInfo.loadAdapterInstanceName);
				
				logger.info(className + ", " + info);
				adapter.sendDictionaryEventTuple(null, "Loaded", info);
			}
		}
	}
	
	/**
	 * Holds a dictionary.
	 * @param adapter The adapter downloading or reading the dictionaries.
	 * @param logger The logger.
	 */
	public DictionaryClient(ReutersRMDSSubscribe adapter, Logger logger) {
		this.adapter = adapter;
		this.logger = logger;
		// The adapter's RFA client must be an RFA6Client or this cast throws.
		this.rfa6Client = (RFA6Client)adapter.getRFAClient();
		this.dictionaryHandles = new HashMap<Handle, Integer>();
	}
	
	/**
	 * Download the indicated dictionary.
	 * @param service
	 * @param dictionaryName
	 */
	public void downloadDictionary(
			String service, // name of service providing dictionary.
			String dictionaryName) // name of the dictionary.
	{

		OMMPool pool = rfa6Client.getOMMPool();
		OMMMsg msg = pool.acquireMsg(); //request message
		msg.setMsgType((byte) 2); // request
		msg.setMsgModelType(RDMMsgTypes.DICTIONARY);

		OMMAttribInfo attribInfo = pool.acquireAttribInfo();
		attribInfo.setName(dictionaryName);
		attribInfo.setServiceName(service);
		attribInfo.setFilter(7); // full dictionary

		msg.setAttribInfo(attribInfo);

		OMMItemIntSpec ommItemIntSpec = new OMMItemIntSpec();
		ommItemIntSpec.setMsg(msg);

		if (logger.isDebugEnabled()) {
			logger.debug(className + ", downloading full dictionary " + dictionaryName + " from "
					+ service + " service");
		}

		rfa6Client.dumpMsg(service, msg);

		// The service name is passed as the closure and comes back through getClosure in
		// processEvent.
		Handle handle = rfa6Client.getOMMConsumer().registerClient(rfa6Client.getEventQueue(), 
				ommItemIntSpec, this, service);

		// A null type marks a handle whose dictionary type is not yet known.
		dictionaryHandles.put(handle, null);
		rfa6Client.getOMMPool().releaseMsg(msg);
	}

	/*
	 * (non-Javadoc)
	 * @see com.reuters.rfa.common.Client#processEvent(com.reuters.rfa.common.Event)
	 */
	public void processEvent(Event event) {
		if (logger.isDebugEnabled()) {
			logger.debug(className + ", processing event: '" + event.toString() + "'");
		}

		try {
			// The closure is always the service name given at registration.
			String serviceName = (String) event.getClosure();
			if (event.getType() == 2) { // completion event
				return;
			} else if (event.getType() != 121) { // OMM item event
				logger.warn(className + ", received an unsupported event type: " + event.toString());
				return;
			}

			OMMItemEvent itemEvent = (OMMItemEvent) event;
			OMMMsg msg = itemEvent.getMsg();

			rfa6Client.dumpMsg(serviceName, msg, false);
			short messageModel = msg.getMsgModelType();

			if (messageModel != RDMMsgTypes.DICTIONARY) {
				logger.warn(className + ", received a non-DICTIONARY message model: " + RDMMsgTypes.toString(messageModel));
				return;
			}

			if (msg.getMsgType() == 6) { // refresh response
				if (msg.getAttribInfo().getFilter() == 0) {
					logger.warn(className + ", received a dictionary INFO message when expecting a full dictionary");
					return;
				}
				processFullDictionary(msg, event.getHandle(), serviceName);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(className + ", received dictionary response: " + OMMMsg.MsgType.toString(msg.getMsgType()));
				}
			}
			// After the final or refresh-complete message the handle is dropped, so shutdown only
			// unregisters streams still open.
			if (msg.isFinal() || msg.isSet(4)) { // refresh complete
				dictionaryHandles.remove(event.getHandle());
			}
		} catch (Throwable t) {
			logger.warn(className + ", error processing message: " + t.getMessage(), t);
		}
	}

	/**
	 * Process a dictionary delivered from the indicated service. The dictionary is either
	 * the field dictionary or enum dictionary.
	 * @param msg
	 * @param handle
	 * @param serviceName
	 */
	private void processFullDictionary(OMMMsg msg, Handle handle, String serviceName) {
		// The entry exists because downloadDictionaries creates it before any request is sent
		// under this service name.
		DictionaryInfo dictionaryInfo = dictionaries.get(serviceName);
		String dictName = msg.getAttribInfo().getName();
		if (logger.isDebugEnabled()) {
			logger.debug(className + ", processing full dictionary: " + dictName);
		}

		if (msg.getDataType() != 138) { // series
			logger.warn("DictionaryClient expecting SERIES in full dictionary, got " +
					OMMTypes.toString(msg.getDataType()));
			return;
		}

		OMMSeries series = (OMMSeries) msg.getPayload();

		// The type is decoded once per handle from the first refresh part and cached. Later parts
		// of the same stream reuse it.
		Integer type = dictionaryHandles.get(handle);
		int dictionaryType;

		if (type == null) {
			dictionaryType = getDictionaryType(series);
			dictionaryHandles.put(handle, new Integer(dictionaryType));
		}
		else {
			dictionaryType = type.intValue();
		}

		// Each part is decoded into the shared dictionary, but a loaded flag is set only on the
		// part flagged refresh complete. Type 0 or any other value decodes nothing.
		if (dictionaryType == 1) // field dictionary
		{
			FieldDictionary.decodeRDMFldDictionary(dictionaryInfo.dictionary, series);
			if (msg.isSet(4)) { // refresh complete
				dictionaryInfo.fieldDictionaryLoaded = true;
				String info = "Field dictionary downloaded successfully from service '" + serviceName + "'";

				if (logger.isDebugEnabled()) {
					logger.debug(className + ", " + info);
				}
			}
		} else if (dictionaryType == 2) { // enumeration table
			FieldDictionary.decodeRDMEnumDictionary(dictionaryInfo.dictionary, series);
			if (msg.isSet(4)) { // refresh complete
				dictionaryInfo.enumDictionaryLoaded = true;
				String info = "Enumeration dictionary downloaded successfully from service '" + serviceName + "'";

				if (logger.isDebugEnabled()) {
					logger.debug(className + ", " + info);
				}
			}
		}

		// Once both flags are set, every further refresh part processed here notifies all
		// registered adapters again.
		if (dictionaryInfo.isDictionaryLoaded()) {
			//print the Dictionary data for debugging
			if (this.adapter.isDisplayFieldDictionary()) {
				logger.info("DictionaryClient.processFullDictionary: Printing Field Dictionary");
				// The dump goes to System.err, not the logger.
				DictionaryUtil.printFieldDictionary(dictionaryInfo.dictionary, System.err);
			}
			if (this.adapter.isDisplayEnumDictionary()) {
				logger.info("DictionaryClient.processFullDictionary: Printing Enum Dictionary");
				DictionaryUtil.printEnumDictionary(dictionaryInfo.dictionary, System.err);
			}
			
			dictionaryInfo.onLoad(serviceName);
		}
	}

	/**
	 * Get dictionary type of the dictionary downloaded from the input series.
	 * @param series The deceoded downloaded dictionary.
	 * @return Returns the enumeration NONE=0, FIELD=1, ENUM_TABLE=2
	 */
	int getDictionaryType(OMMSeries series) {
		// Returns 0 when the summary data is missing, is not an element list, or has no "Type"
		// entry. That 0 is then cached for the handle.
		int dictionaryType = 0;
		if (series.has(2)) { // summary data
			if (series.getSummaryData().getType() != 133) { // element list
				logger.warn(className + ", getDictionarytype summary data must be OMMElementList");
				return dictionaryType;
			}
			OMMElementList summaryData = (OMMElementList) series.getSummaryData();
			OMMElementEntry entry = summaryData.find("Type");
			if (entry != null) {
				// Assumes the "Type" entry holds a numeric value.
				dictionaryType = (int) ((OMMNumeric)entry.getData()).toLong();
			}
		}
		return dictionaryType;
	}

	/**
	 * Unregister the outstanding dictionary requests of this client.
	 */
	public void shutdown() {
		// The exception is ignored so the remaining handles are still unregistered. The map is
		// cleared only after the loop, so it is not modified while iterating.
		for (Handle handle : dictionaryHandles.keySet()) {
			try {
				rfa6Client.getOMMConsumer().unregisterClient(handle);
			} catch (IllegalStateException ignored) {
			}
		}

		dictionaryHandles.clear();
	}
}
