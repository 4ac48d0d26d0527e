/*
 * Reads one named server-sent-event stream and turns each event with a non-blank payload into a
 * tuple of the given schema, which is sent on the given output port of the owning adapter. start()
 * builds a JAX-RS client with the adapter's read timeout, targets the base URL plus the stream
 * name, registers onMessage and onError as callbacks, and opens the source. Failures inside the
 * callbacks are logged rather than rethrown, so one bad event does not end the stream. close()
 * uses the source and client that start() creates, so it expects start() to have run first.
 */
package com.melnodor.sb.adapter.wiki.eventstreams;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.operator.Operator;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.sse.InboundSseEvent;
import javax.ws.rs.sse.SseEventSource;

import org.json.simple.parser.ParseException;

public class WikiEventStream  {

	private Client client;
	private WebTarget webTarget;
	public SseEventSource sseEventSource;
	public WikimediaEventStreamsAdapter adapter;
	private int tupleOutputPort;
	private Schema outputSchema;
	private String eventStreamName;
	/**
	 * The stream name is appended directly to this base, so the base must keep its trailing slash.
	 * The system property com.melnodor.sb.adapter.wiki.url replaces it (another EventStreams server).
	 */
	public static final String eventStream = System.getProperty("com.melnodor.sb.adapter.wiki.url",
			"https://stream.wikimedia.org/v2/stream/");
	public WikiEventStream(String eventStreamName,
			WikimediaEventStreamsAdapter adapter,
			int tupleOutputPort, Schema outputSchema) throws StreamBaseException {
		this.adapter = adapter;
		this.outputSchema = outputSchema;
		this.tupleOutputPort = tupleOutputPort;
		this.eventStreamName=eventStreamName;
	}

	void onMessage(InboundSseEvent event) throws ParseException, StreamBaseException{
		if (event == null) {
			return;
		}

		String wiki = event.readData();
		
		// Whitespace-only payloads yield no tuple, so nothing is sent for them.
		if (wiki.trim().length()==0) { return; }
		
								Tuple out = outputSchema.createTuple();
								// The adapter's timestamp format goes along with the JSON text so
								// that timestamp fields can be converted while the tuple is
								// filled.
								TupleJSONUtil.setTupleFromJSONLoose(out, wiki, adapter.getTimeStamp());
				
				
				adapter.sendOutput(tupleOutputPort, out);		 
			}
	
//start eventSource
	public void start() throws StreamBaseException {
	try {
		ClientBuilder clientBuilder = ClientBuilder.newBuilder();
		clientBuilder.readTimeout(adapter.getReadTimeout(), TimeUnit.SECONDS);
		client=clientBuilder.build();
		webTarget = client.target(eventStream + eventStreamName);
		 // The adapter's delay is read in seconds, so a delay of 5 gives reconnectingEvery(5,
		 // SECONDS).
		 sseEventSource = SseEventSource.target(webTarget).reconnectingEvery(adapter.getDelay(), TimeUnit.SECONDS).build() ;
		sseEventSource.register(
				event -> {
					try {onMessage(event);
					} catch (ParseException|StreamBaseException e1) {
						adapter.getAdapterLogger().error("Error parsing wiki stream", e1);
					}
					},
				error -> {
					try {
						onError(error);
					} catch (StreamBaseException e1) {
						adapter.getAdapterLogger().error("Error on output error", e1);
					}
				}
		);
		sseEventSource.open();
	} catch(Throwable e){
		// Any failure while building or opening the source, including runtime errors, reaches the
		// caller as a single StreamBaseException with the cause attached.
		throw new StreamBaseException("Connection failed",e);
	}

}

public void onError(Throwable error) throws StreamBaseException {
	adapter.sendStatusOutput(Operator.LogLevel.ERROR, new Exception(error),"On Error",
			 "ErrorMessage",error.toString());
}

public void close() {
	sseEventSource.close();
	client.close();

}

}
