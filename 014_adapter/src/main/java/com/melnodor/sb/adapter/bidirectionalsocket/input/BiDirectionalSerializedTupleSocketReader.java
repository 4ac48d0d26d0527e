/*
 * Socket reader preset to decode incoming bytes as serialized tuples. The constructor replaces the
 * inherited transformer class name with the serialized-tuple transformer, builds one such
 * transformer and copies its default settings into the inherited settings map.
 * createDataTransformer builds the transformer directly instead of loading it by class name.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.SerializedTupleDataTransformer;

public class BiDirectionalSerializedTupleSocketReader extends
		BiDirectionalSocketReaderExtendedBase
{

	public static final long serialVersionUID = 1381324201843L;

	private static String displayName = "TIBCO StreamBase Bi-Directional Serialized Tuple Socket Reader";

	private static String shortDisplayName = "BiDirectional Serialized Tuple Socket Reader";

	private SerializedTupleDataTransformer dataTransformer;

	public BiDirectionalSerializedTupleSocketReader()
	{
		// Replaces the inherited default class name with the serialized-tuple transformer.
		dataTransformerClass = "com.melnodor.sb.adapter.bidirectionalsocket.transform.SerializedTupleDataTransformer";

		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setDisplayDescription("The Bi-Directional Serialized Tuple Socket Reader Adapter was created"
				+ " to allow for two-way socket communication using a pair of adapters,"
				+ " one for reading, and one for writing. The two adapters work together"
				+ " by sharing the connections that are made. As the name implies the"
				+ " reader allows for data to be read in from one or more sockets and then"
				+ " converted and sent downstream as a tuple.");

		try
		{
			dataTransformer = (SerializedTupleDataTransformer) createDataTransformer();
		}
		catch (StreamBaseException e)
		{

		}

		// Seeds the inherited settings map with this transformer's defaults, so it starts filled
		// rather than empty or null.
		dataTransformerSettings = dataTransformer.getDefaultSettings();
	}

	@Override
	public ISocketDataTransformer createDataTransformer()
			throws StreamBaseException
	{
		// Constructs the transformer directly, bypassing the lookup by class name through
		// SocketDataTransformerFactory in BiDirectionalSocketReader.
		return new SerializedTupleDataTransformer();
	}

}
