/*
 * Configures a socket reader adapter whose data is handled by a JSON transformer. Its two options,
 * a separator string and an HTTP flag, are kept in the settings map inherited from the base class.
 * The constructor seeds that map from a fresh transformer's defaults, and the accessors read and
 * write entries in it.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.JSONDataTransformer;
import com.melnodor.sb.util.Util;

public class BiDirectionalJSONSocketReader extends BiDirectionalSocketReaderExtendedBase {

	public static final long serialVersionUID = 1381324201840L;
	private static String displayName = "TIBCO StreamBase Bi-Directional JSON Socket Reader";
	private static String shortDisplayName = "BiDirectional JSON Socket Reader";
	
	/* Transformer specific variables */
	private JSONDataTransformer dataTransformer;
	
	public BiDirectionalJSONSocketReader() {
		dataTransformerClass = "com.melnodor.sb.adapter.bidirectionalsocket.transform.JSONDataTransformer";
		
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setDisplayDescription("The Bi-Directional JSON Socket Reader Adapter was created to allow for two-way socket communication using a pair of adapters, one for reading, and one for writing. The two adapters work together by sharing the connections that are made. As the name implies the reader allows for data to be read in from one or more sockets and then converted and sent downstream as a tuple.");
		
		try {
			dataTransformer = (JSONDataTransformer)createDataTransformer();
		} catch (StreamBaseException e) {}
		
		// Replaces the inherited map with the transformer's defaults, so both accessors return
		// defaults until a setter overwrites them.
		dataTransformerSettings = dataTransformer.getDefaultSettings();
	}
	
	@Override
	public ISocketDataTransformer createDataTransformer() throws StreamBaseException {
		return new JSONDataTransformer();
	}
	
	/* Settings */
	public String getSeparator() {
		// The separator is kept as entered, so a hex form such as "0x03" is stored as that text
		// and not converted here.
		return dataTransformerSettings.get("Separator");
	}

	public void setSeparator(String separator) {
		dataTransformerSettings.put("Separator", separator);
	}
	
	/**
	 * The separator is offered only when HTTP processing is off; while "ProcessAsHTTP" reads as
	 * true, this returns false.
	 */
	public boolean shouldEnableSeparator() {
		return !getProcessAsHTTP();
	}
	
	public boolean getProcessAsHTTP() {
		return Util.isTrueString(dataTransformerSettings.get("ProcessAsHTTP"));
	}

	public void setProcessAsHTTP(boolean processAsHTTP) {
		// Stores only "true" or "false", which getProcessAsHTTP reads back through
		// Util.isTrueString.
		dataTransformerSettings.put("ProcessAsHTTP", 
				(processAsHTTP ? "true" : "false"));
	}
}
