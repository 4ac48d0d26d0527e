/*
 * Chains a source expression into a consumer through an intermediate stream. The source writes
 * into interStream, and the consumer reads it and writes the final output stream.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

public class SSQLArrowExpr extends SSQLExpression
{
    private final SSQLExpression source;
    private final Stream interStream;
    private final SSQLStreamConsumer consumer;

    public SSQLArrowExpr(SSQLExpression source, Stream interStream, SSQLStreamConsumer consumer)
    {
        super();
        this.source = source;
        this.interStream = interStream;
        this.consumer = consumer;
    }

    @Override
    public Schema getOutputSchema()
    {
        // The chain's result is whatever the consumer produces.
        return consumer.getOutputSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream outputStream)
            throws StreamBaseException {
        // The intermediate stream gets the source's schema before either side is wired, so both
        // see a typed stream.
        interStream.setSchema(source.getOutputSchema());
        source.modifyApp(app, interStream);
        // The consumer is wired after the source, reading interStream and writing outputStream,
        // and is passed an empty string as its last argument.
        consumer.modifyApp(app, interStream, outputStream, "");
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException
    {
        // The error stream is handed to both halves, so failures anywhere in the chain reach the
        // same stream.
        super.setErrorStream(s, l);
        source.setErrorStream(s, l);
        consumer.setErrorStream(s, l);
    }
}
