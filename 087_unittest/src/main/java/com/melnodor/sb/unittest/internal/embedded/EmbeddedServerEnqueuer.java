/*
 * Feeds tuples into one stream of an embedded server by handing them to that stream's runtime
 * enqueuer, tagged with a connection ID made once per instance. Objects given with a TupleMaker
 * are first built into tuples against the stream's schema, then take the same single-tuple or list
 * path.
 */
package com.melnodor.sb.unittest.internal.embedded;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.sbd.ConnectionHandleImpl;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.TupleMaker;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.List;

public class EmbeddedServerEnqueuer implements Enqueuer {

	private final StreamProperties props;
	private final com.melnodor.sb.runtime.Enqueuer enqueuer;
	private final ByteString connectionID;

	public EmbeddedServerEnqueuer( StreamInfo stream ) throws StreamBaseException {
		this.enqueuer = stream.getEnqueuer();
		this.props = stream.getProps();
		// Created once here, so every tuple enqueued through this instance carries the same
		// connection ID.
		connectionID = ConnectionHandleImpl.newConnectionId();
	}

	@Override
	public void enqueue(Tuple tuple) throws StreamBaseException {
		this.enqueuer.externalEnqueue(tuple, 0, connectionID);
	}

	@Override
	public void enqueue(List<Tuple> tuples) throws StreamBaseException {
		this.enqueuer.externalEnqueue(tuples, 0, connectionID);
	}

	@Override
	public void enqueue(Tuple... tuples) throws StreamBaseException {
		// The varargs array is wrapped as a list so all tuples go to the runtime enqueuer in one
		// list call.
		enqueue( Arrays.asList(tuples) );
	}

    @Override
    public <T> void enqueue(TupleMaker<T> maker, T t) throws StreamBaseException {
        Tuple tuples = maker.createTuple(this.props.getSchema(), t);
        enqueue(tuples);
    }
	
	@Override
	public <T> void enqueue(TupleMaker<T> maker, T... ts) throws StreamBaseException {
        try {
            // A conversion failure is rethrown with the stream's path placed before the original
            // message, so the caller can tell which stream rejected the input.
            List<Tuple> tuples = maker.createTuples(this.props.getSchema(), ts);
            enqueue(tuples);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(Msg.format("on stream {0}: {1}", 
                    this.enqueuer.getPath(), e.getMessage(), e), e);
        }
        
	}

	@Override
	public <T> void enqueue(TupleMaker<T> maker, List<T> ts) throws StreamBaseException {
		try {
			// Same conversion as the varargs form; the rethrown exception also names the stream
			// path in its message.
			List<Tuple> tuples = maker.createTuples(this.props.getSchema(), ts); 
			enqueue(tuples);
		} catch( IllegalArgumentException e ) {
			throw new IllegalArgumentException(
					Msg.format("on stream {0}: {1}", 
							this.enqueuer.getPath(), 
							e.getMessage(), e));
		}
	}

	@Override
	public Schema getSchema() {
        return props.getSchema();
    }

    @Override
	public StreamProperties getStreamProperties() {
		return this.props;
	}
}
