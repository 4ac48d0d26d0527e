package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.util.Location;

/**
 * Super class for StreamSQL expressions.
 * 
 */
public abstract class SSQLExpression extends SSQLElement {
    /**
     * An SSQLExpression knows its output Schema.
     * <p>
     * @return output Schema
     */
    public abstract Schema getOutputSchema();

    /**
     * Expresses this expression.
     * 
     * @param app the application that will own the ops of this expression
     * @param expressionStream
     */
    public abstract void modifyApp(SSQLApplication app, Stream expressionStream)
            throws StreamBaseException;

    /**
     * Returns this, typed as an expression, so the call can be chained.
     */
    public SSQLExpression setLocationFrom(final AST root) {
        setLocation(root);
        return this;
    }

    /**
     * Returns statement that realizes this expression as a named Stream.
     * <p>
     * @param app parent application of this statement
     * @param streamName name of output stream
     * @param isOutputStream true if stream is marked to be an output stream
     * @param outputPredicate filter to apply to stream as set up in output spec
     * @param scope the scope of this stream
     * @param paramList STREAM parameter list
     * @return an SSQLStatement
     */
    public final SSQLStatement createStatement(final App app, final AST streamName,
                                               final boolean isOutputStream,
                                               final StreamPredicate outputPredicate,
                                               final Module.Scope scope,
                                               final SSQLParameterList paramList) throws SSQLException {
        // The stream statement's modifyApp runs first and creates the stream. Only then does this
        // expression build its operators, using getStream as their output; reversing the order
        // would leave no stream to write to.
        final SSQLStatement ret = new SSQLCreateStream(streamName, getOutputSchema(), null,
                isOutputStream, outputPredicate, scope, paramList) {
            @Override
            public void modifyApp(final SSQLApplication app) throws StreamBaseException {
                super.modifyApp(app);
                SSQLExpression.this.modifyApp(app, getStream());
            }

            @Override
            public void setErrorStream(final Stream s, final Location l) throws SSQLException {
                // The error stream goes to both the stream statement and this expression, so the
                // expression's operators report errors there too.
                super.setErrorStream(s, l);
                SSQLExpression.this.setErrorStream(s, l);
            }
        };
        return ret;
    }
}
