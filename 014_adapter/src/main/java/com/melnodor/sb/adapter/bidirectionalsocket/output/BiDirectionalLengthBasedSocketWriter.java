/*
 * Configures a socket writer that sends the bytes of one string or blob field, either with a
 * length prefix or at a fixed length. Its options are kept as strings in the inherited
 * dataTransformerSettings map. The constructor records the transformer class name, creates a
 * LengthBasedDataTransformer and replaces the settings with its defaults. Each accessor then
 * converts one map entry between its string form and an int, a boolean or a plain string.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.LengthBasedDataTransformer;

public class BiDirectionalLengthBasedSocketWriter extends
		BiDirectionalSocketWriterExtendedBase {

	public static final long serialVersionUID = 1381324201842L;

	private static String displayName = "TIBCO StreamBase Bi-Directional Length Based Socket Writer";

	private static String shortDisplayName = "BiDirectional Length Based Socket Writer";

	private LengthBasedDataTransformer dataTransformer;

	public BiDirectionalLengthBasedSocketWriter() {
		super();

		this.dataTransformerClass = LengthBasedDataTransformer.class.getName();
		this.setDisplayName(displayName);
		this.setShortDisplayName(shortDisplayName);

		this.setDisplayDescription("The Bi-Directional Length Based Socket "
				+ "Writer Adapter was created to allow for two-way "
				+ "socket "
				+ "communication using a pair of adapters, one for "
				+ "reading, "
				+ "and one for writing. The two adapters work together "
				+ "by sharing the connections that are made. As the "
				+ "name implies, the writer allows for string or "
				+ "blobs to be converted to binary and written out "
				+ "to one or more sockets.");

		try {
			dataTransformer = (LengthBasedDataTransformer) createDataTransformer();
		} catch (StreamBaseException sbe) {
			// Do nothing
		}
		// Assigned before any accessor can run, since all of them read or write this map.
		dataTransformerSettings = dataTransformer.getDefaultSettings();
	}

	@Override
	public ISocketDataTransformer createDataTransformer()
			throws StreamBaseException {
		return new LengthBasedDataTransformer();
	}

	public String getDataFieldName() {
		return dataTransformerSettings
				.get("DataFieldName");
	}

	public void setDataFieldName(String dataFieldName) {
		dataTransformerSettings.put(
				"DataFieldName", dataFieldName);
	}

	public int getFixedLength() {
		// Parsed as a decimal int; for example, "16" gives 16. A missing or non-numeric entry
		// throws NumberFormatException.
		return (new Integer(dataTransformerSettings
				.get("FixedLength"))).intValue();
	}

	public void setFixedLength(int FixedLength) {
		dataTransformerSettings.put(
				"FixedLength", (new Integer(
						FixedLength)).toString());
	}

	/**
	 * Returned exactly as stored, with no conversion to a byte here.
	 */
	public String getFixedLengthPadByte() {
		return dataTransformerSettings
				.get("FixedLengthPadByte");
	}

	public void setFixedLengthPadByte(String FixedLengthPadByte) {
		dataTransformerSettings.put(
				"FixedLengthPadByte",
				FixedLengthPadByte);
	}

	public int getLengthFieldLength() {
		return (new Integer(dataTransformerSettings
				.get("LengthFieldLength")))
				.intValue();
	}

	public void setLengthFieldLength(int LengthFieldLength) {
		dataTransformerSettings.put(
				"LengthFieldLength",
				(new Integer(LengthFieldLength)).toString());
	}

	public boolean getWriteLengthIncludesLengthFieldLength() {
		// new Boolean(String) is true only for "true" in any letter case; any other text, or a
		// missing entry, reads as false.
		return (new Boolean(
				dataTransformerSettings
						.get("WriteLengthIncludesLengthFieldLength")))
				.booleanValue();
	}

	public void setWriteLengthIncludesLengthFieldLength(
			boolean WriteLengthIncludesLengthFieldLength) {
		dataTransformerSettings
				.put("WriteLengthIncludesLengthFieldLength",
						(new Boolean(WriteLengthIncludesLengthFieldLength))
								.toString());
	}
}
