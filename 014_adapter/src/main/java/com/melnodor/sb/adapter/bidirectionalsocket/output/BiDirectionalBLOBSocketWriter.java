package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.BLOBDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;

/**
 * Socket adapter for writing raw blob data to a socket
 */
public class BiDirectionalBLOBSocketWriter extends BiDirectionalSocketWriterExtendedBase{
	
	public static final long serialVersionUID = 1381324201840L;
	
	static private String displayName = "TIBCO StreamBase Bi-Directional BLOB Socket Writer";
	static private String shortDisplayName = "BiDirectional BLOB Socket Writer";
	private BLOBDataTransformer dataTransformer;
	
	/**
	 * Constructor
	 */
	public BiDirectionalBLOBSocketWriter()
	{				
		// The superclass constructor runs first. The fields set below then override its
		// transformer class name and display text.
		super();
		// Set the base class type for the data transformer
		this.dataTransformerClass = "com.melnodor.sb.adapter.bidirectionalsocket.transform.BLOBDataTransformer";
		
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setDisplayDescription("The Bi-Directional BLOB Socket Writer Adapter was created to allow for two-way socket communication using a pair of adapters, one for reading, and one for writing. The two adapters work together by sharing the connections that are made. As the name implies, the writer allows for tuples to be converted to blob data and written out to one or more sockets.");

		// Create a data transformer and set the parameters for it
		try
		{
			// createDataTransformer is overridden below to return a BLOBDataTransformer, so this
			// cast matches.
			dataTransformer = (BLOBDataTransformer)createDataTransformer();
		}	catch(StreamBaseException e) { }
		// Settings start from the transformer's defaults, so getters return those values until a
		// setter replaces one.
		dataTransformerSettings = dataTransformer.getDefaultSettings();	}
	
	
	@Override
	public ISocketDataTransformer createDataTransformer() throws StreamBaseException
	{
		return new BLOBDataTransformer();
	}

	/**
	 * The "BlobFieldName" key is read and written only through this accessor pair, which the bean
	 * info exposes as the "BlobFieldName" property.
	 */
	public String getBlobFieldName()
	{
		return dataTransformerSettings.get("BlobFieldName");
	}

	/**
	 * Sets the name of the BLOB field whose data is written to the socket
	 */
	public void setBlobFieldName(String blobField)
	{
		dataTransformerSettings.put("BlobFieldName", blobField);
	}
}
