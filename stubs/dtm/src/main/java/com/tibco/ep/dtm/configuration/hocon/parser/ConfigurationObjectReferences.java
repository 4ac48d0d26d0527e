// Stand-in for the host platform's record of which loaded configuration owns a named object.
package com.tibco.ep.dtm.configuration.hocon.parser;

public class ConfigurationObjectReferences {
	private final String owningConfigType;
	private final String owningConfigName;
	private final String owningConfigDesc;
	/** The configuration object registered under the name. */
	public Object objectContents;

	public ConfigurationObjectReferences(String owningConfigType, String owningConfigName, String owningConfigDesc) {
		this.owningConfigType = owningConfigType;
		this.owningConfigName = owningConfigName;
		this.owningConfigDesc = owningConfigDesc;
	}

	public String getOwningConfigType() {
		return owningConfigType;
	}

	public String getOwningConfigName() {
		return owningConfigName;
	}

	public String getOwningConfigDesc() {
		return owningConfigDesc;
	}
}
