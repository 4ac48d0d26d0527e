/*
 * Holds the settings for one event stream: its name, output port, output schema, an enabled flag
 * and the WikiEventStream that serves it. The constructor sets only the name, so the other fields
 * stay at their defaults until their setters run.
 */
package com.melnodor.sb.adapter.wiki.eventstreams;

import com.melnodor.sb.Schema;

public class WikiEvent {
	public WikiEventStream wikiEventStream;
	public String eventName;
	public int outputPort;	
	public Schema schema;
	public boolean enabled;
	public WikiEvent(String eventName) {
		setEventName(eventName);
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
	public void setOutputPort(int outputPort) {
		this.outputPort = outputPort;
	}
	public void setSchema(Schema schema) {
		this.schema=schema;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setWikiEventStream(WikiEventStream wikiEventStream) {
		this.wikiEventStream = wikiEventStream;
	}
	public WikiEventStream getWikiEventStream() {
		return this.wikiEventStream;
	}
	

}
