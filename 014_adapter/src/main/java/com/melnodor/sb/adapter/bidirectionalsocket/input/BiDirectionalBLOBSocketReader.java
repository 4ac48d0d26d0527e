/*
 * Configures a socket reader adapter whose incoming data is handled by a BLOB transformer, and
 * keeps its one BLOB-specific option in the string settings map inherited from the base class. The
 * constructor builds a transformer only to copy that transformer's default settings into the map.
 * The getter and setter for the BLOB field name then read and write the "BlobFieldName" entry of
 * the same map.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.BLOBDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;

public class BiDirectionalBLOBSocketReader extends BiDirectionalSocketReaderExtendedBase {

	public static final long serialVersionUID = 1381324201844L;
	private static String displayName = "TIBCO StreamBase Bi-Directional BLOB Socket Reader";
	private static String shortDisplayName = "BiDirectional BLOB Socket Reader";
	
	/* Transformer specific variables */
	private BLOBDataTransformer dataTransformer;
	
	public BiDirectionalBLOBSocketReader() {
		// Names the same class that createDataTransformer instantiates, so the stored class name
		// and the object built below agree.
		dataTransformerClass = "com.melnodor.sb.adapter.bidirectionalsocket.transform.BLOBDataTransformer";
		
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setDisplayDescription("The Bi-Directional BLOB Socket Reader Adapter was created to allow for two-way socket communication using a pair of adapters, one for reading, and one for writing. The two adapters work together by sharing the connections that are made. As the name implies the reader allows for data to be read in from one or more sockets and then converted and sent downstream as a tuple.");
		
		// The transformer must be created before the next step, because the default settings are
		// read from this instance.
		try {
			dataTransformer = (BLOBDataTransformer)createDataTransformer();
		} catch (StreamBaseException e) {}
		
		// Replaces the inherited map with the transformer's defaults, so getBlobFieldName returns
		// the default until setBlobFieldName overwrites it.
		dataTransformerSettings = dataTransformer.getDefaultSettings();
	}
	
	@Override
	public ISocketDataTransformer createDataTransformer() throws StreamBaseException {
		return new BLOBDataTransformer();
	}
	
	/* Settings */
	public String getBlobFieldName() {
		return dataTransformerSettings.get("BlobFieldName");
	}

	public void setBlobFieldName(String blobField) {
		dataTransformerSettings.put("BlobFieldName", blobField);
	}
}
