/*
 * Holds the runtime facts about one stream: its properties, whether tuples can be dequeued from
 * it, the enqueuer that pushes tuples into it, its scope, and the connection expression and filter
 * it was declared with. Everything except the tuple-id counter and the cached properties XML is
 * fixed at construction. The current counter value is also written into the XML and text
 * renderings.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.containers.ContainerConnectionException;
import com.melnodor.sb.google.common.base.Joiner;
import com.melnodor.sb.google.common.collect.Maps;
import com.melnodor.sb.util.Xml;

import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runtime information about a stream: its properties, whether it is dequeueable,
 * its enqueuer, its connection and the next tuple id to hand out.
 */
public class StreamInfo {
	
    private final Module module;    
    
    private final StreamProperties props;    
    private final boolean isDequeueable;
    private final boolean isInternallyGenerated;

    /**
     * Reading and advancing are separate calls, so handing out an id takes getNextTupleId followed
     * by incrementNextTupleId.
     */
    private int nextTupleId = 1;  // We start offering tupleId at 1
    /**
     * Lazily filled cache of the serialized properties; it stays null until
     * getStreamPropertiesXmlText first runs.
     */
    private String propsXmlText;
    
    private final Module.Scope scope;    
    private final Enqueuer enqueuer;    
    
    private final String connection;
    private final String connectionFilter;
    
	private final boolean hasMultipleTargets;
    
    public StreamInfo(
            Module module, StreamProperties props, boolean isDequeueable, boolean isInternallyGenerated, boolean hasMultipleTargets,
            Module.Scope scope,
            Enqueuer enqueuer, String connection, String filter) {
        this.module = module;
        this.props = props;
        this.isDequeueable = isDequeueable;
        this.isInternallyGenerated = isInternallyGenerated;
        this.scope = scope;
        this.enqueuer = enqueuer;
        this.connection = connection;
        this.connectionFilter = filter;
		this.hasMultipleTargets = hasMultipleTargets;
    }

    public boolean isInputStream() { return props.isInputStream(); }
    public boolean isInternallyGenerated() { return isInternallyGenerated; }
    public Module.Scope getScope() { return scope; }
    public boolean isOutputStream() { return props.isOutputStream(); }
    public boolean isDequeueable() { return isDequeueable; }
    
    public StreamProperties getProps() { return props; }

    // Not synchronized, callers must coordinate externally if synchronization is needed
    public int getNextTupleId() { return nextTupleId; }
    public void incrementNextTupleId() { nextTupleId++; }
    
    
    public Module getModule() { return this.module; }
    
	public boolean hasMultipleTargets() { return hasMultipleTargets; }
    
    /**
     * Two separate checks give the same error. A stream that is neither input nor output fails
     * even if an enqueuer was passed in, and an input or output stream fails when no enqueuer was
     * supplied.
     */
    public Enqueuer getEnqueuer() throws StreamBaseException {
        if (!isInputStream() && !isOutputStream())
            throw new StreamBaseException("No enqueuer defined for stream: " + getProps().getPath());
    
        if (enqueuer == null)
            throw new StreamBaseException("No enqueuer defined for stream: " + getProps().getPath());
        return enqueuer;
    }

    /**
     * Return true if this stream has an enqueuer.
     */
    public boolean isEnqueueable() { return (enqueuer != null); }
    
    public String getConnection() { return connection; }
    public String getConnectionFilter() { return connectionFilter; }
    
    /**
     * Serializes the properties only on the first call and returns the same cached string
     * afterwards.
     */
    public String getStreamPropertiesXmlText() {
        if (this.propsXmlText == null)
            this.propsXmlText = Xml.serialize(props.as_xml(), true);
        return propsXmlText;
    }
    
    /**
     * Builds a fresh document whose stream-info root carries the current counter, for example
     * next-tuple-id="5" after four increments. It adds scope only when scope is non-null, then
     * lets the properties append their own XML beneath the root.
     */
    public Document as_xml() {
        Document d = Xml.newDocument();
        Element stream = Xml.addElement(d, "stream-info");
        stream.setAttribute("next-tuple-id", String.valueOf(nextTupleId));
        if (this.scope != null)
        	stream.setAttribute("scope", this.scope.toString());
        props.as_xml(stream);
        return d;
    }
    
    /**
     * Input streams pass only with an enqueuer, and output streams only when dequeueable. A stream
     * that is both passes if either side holds; anything else is reported with its path and
     * connection expression.
     */
    public void checkIsContainerConnectable() throws ContainerConnectionException {
        if ((isInputStream() && isEnqueueable()) || (isOutputStream() && isDequeueable()))
            return;
        else
            throw new ContainerConnectionException(Stream.invalidConnectionExpressionMessage(getProps().getPath().toString(), connection));
    }
    
    @Override
    public String toString() {
        // Renders one "key: value" pair per line, in the insertion order kept by the
        // LinkedHashMap.
        Joiner.MapJoiner j = Joiner.on("\n").withKeyValueSeparator(": ");
        LinkedHashMap<String, Object> m = Maps.newLinkedHashMap();
        m.put("stream", props.getPath());
        m.put("schema", props.getSchema().toHumanString());
        m.put("dequeueable", isDequeueable);
        m.put("enqueueable", isEnqueueable());
        m.put("scope", scope);
        m.put("connection", connection);
        m.put("filter", connectionFilter);
        m.put("nestTupleId", nextTupleId);
        return j.join(m);
    }
    
}
