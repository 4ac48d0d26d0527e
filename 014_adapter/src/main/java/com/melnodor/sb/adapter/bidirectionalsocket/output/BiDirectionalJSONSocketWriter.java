/*
 * Configures a socket writer that turns tuples into JSON and keeps every JSON option as a string
 * in the inherited dataTransformerSettings map. The constructor records the transformer class
 * name, creates a JSONDataTransformer and replaces the settings with that transformer's defaults.
 * After that, each getter and setter reads or writes one key of the map, so the map must be filled
 * before any accessor runs. Flags are stored as "true"/"false" and the sub-tuple mode as
 * "list"/"map".
 */
package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.JSONDataTransformer;
import com.melnodor.sb.util.Util;

public class BiDirectionalJSONSocketWriter extends
		BiDirectionalSocketWriterExtendedBase {

	public static final long serialVersionUID = 1381324201840L;

	private static String displayName = "TIBCO StreamBase Bi-Directional JSON Socket Writer";

	private static String shortDisplayName = "BiDirectional JSON Socket Writer";

	private JSONDataTransformer dataTransformer;

	public BiDirectionalJSONSocketWriter () {
		super();

		// Stored as the fully qualified class name rather than as an instance.
		this.dataTransformerClass = JSONDataTransformer.class.getName();
		this.setDisplayName(displayName);
		this.setShortDisplayName(shortDisplayName);

		this.setDisplayDescription("The Bi-Directional JSON Socket Writer "
				+ "Adapter was created to allow for two-way socket "
				+ "communication using a pair of adapters, one for reading, "
				+ "and one for writing. The two adapters work together "
				+ "by sharing the connections that are made. As the name "
				+ "implies the writer allows for tuples to be converted to "
				+ "JSON and written out to one or more sockets.");

		try {
			dataTransformer = (JSONDataTransformer) createDataTransformer();
		} catch (StreamBaseException sbe) {
			// Do nothing
		}
		// Every accessor below reads or writes this map, so it has to be assigned here before any
		// of them is called.
		dataTransformerSettings = dataTransformer.getDefaultSettings();
	}

	@Override
	public ISocketDataTransformer createDataTransformer()
			throws StreamBaseException {
		return new JSONDataTransformer();
	}

	public boolean getIncludeNullValues() {
		return Util.isTrueString(dataTransformerSettings
				.get("IncludeNullValues"));
	}

	public void setIncludeNullValues(boolean includeNullValues) {
		// Written as the exact strings that getIncludeNullValues reads back.
		dataTransformerSettings.put("IncludeNullValues",
				includeNullValues ? "true" : "false");
	}

	public JSONDataTransformer.EncodeSubTypeEnum getEncodeSubType() {
		// Only the exact string "list" selects LIST; any other value, such as "map" or "List",
		// yields MAP. Because equals is called on the stored value, the key must be present.
		return dataTransformerSettings.get("EncodeSubType").equals("list") ?
				JSONDataTransformer.EncodeSubTypeEnum.LIST : JSONDataTransformer.EncodeSubTypeEnum.MAP;
	}

	public void setEncodeSubType(JSONDataTransformer.EncodeSubTypeEnum sbt) {
		dataTransformerSettings.put("EncodeSubType", sbt == JSONDataTransformer.EncodeSubTypeEnum.LIST ? "list" : "map");
	}
	
	public String getSeparator() {
		return dataTransformerSettings.get("Separator");
	}

	public void setSeparator(String separator) {
		dataTransformerSettings.put("Separator",
				separator);
	}

	/**
	 * The separator is offered only when HTTP processing is off; for example, ProcessAsHTTP stored
	 * as "true" makes this return false.
	 */
	public boolean shouldEnableSeparator() {
		return !getProcessAsHTTP();
	}
	
	public boolean getProcessAsHTTP() {
		return Util.isTrueString(dataTransformerSettings
				.get("ProcessAsHTTP"));
	}

	public void setProcessAsHTTP(boolean processAsHTTP) {
		dataTransformerSettings.put("ProcessAsHTTP",
				processAsHTTP ? "true" : "false");
	}

}
