/*
 * Configures a socket writer that sends each tuple in serialized form and adds no options beyond
 * the base writer's. The constructor records the transformer class name, creates a
 * SerializedTupleDataTransformer and fills the inherited settings map from that transformer's
 * defaults. Those defaults stay unchanged, since this class adds no accessors.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.SerializedTupleDataTransformer;

public class BiDirectionalSerializedTupleSocketWriter extends
		BiDirectionalSocketWriterExtendedBase {

	public static final long serialVersionUID = 1381324201842L;

	private static String displayName = "TIBCO StreamBase Bi-Directional Serialized Tuple Socket Writer";

	private static String shortDisplayName = "BiDirectional Serialized Tuple Socket Writer";

	/**
	 * Typed reference to the transformer created in the constructor, used to read its default
	 * settings.
	 */
	private SerializedTupleDataTransformer dataTransformer;

	public BiDirectionalSerializedTupleSocketWriter() {
		super();

		this.dataTransformerClass = SerializedTupleDataTransformer.class
				.getName();
		this.setDisplayName(displayName);
		this.setShortDisplayName(shortDisplayName);

		this.setDisplayDescription("The Bi-Directional Serialized Tuple Socket "
				+ "Writer Adapter was created to allow for two-way "
				+ "socket communication using a pair of adapters, "
				+ "one for reading, and one for writing. The two "
				+ "adapters work together by sharing the connections "
				+ "that are made. As the name implies, the writer "
				+ "allows for tuples to be converted to a serialized "
				+ "tuple and written out to one or more sockets.");

		try {
			dataTransformer = (SerializedTupleDataTransformer) createDataTransformer();
		} catch (StreamBaseException sbe) {
			// Do nothing
		}
		// Must run after createDataTransformer, because the defaults come from that transformer
		// instance.
		dataTransformerSettings = dataTransformer.getDefaultSettings();
	}

	@Override
	public ISocketDataTransformer createDataTransformer()
			throws StreamBaseException {
		return new SerializedTupleDataTransformer();
	}
}
