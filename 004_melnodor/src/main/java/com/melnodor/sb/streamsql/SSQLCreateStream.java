/*
 * Declares a named stream and applies its optional schema, predicate, scope and output flag. If an
 * expression was given, that expression's output schema is set on the stream and the expression
 * writes into it. Optional "connection" and "connectionWhere" parameters are then set on the
 * stream. getStream returns null until modifyApp has run.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;

public class SSQLCreateStream extends SSQLStatement
{
    private final AST name;
    private Stream stream;
    private final Schema schema;
    private final SSQLExpression expr;
    private final boolean isOutput;
    private final StreamPredicate streamPredicate;
    private final Module.Scope scope;
    private final SSQLParameterList paramList;

    public SSQLCreateStream(AST name, Schema schema, SSQLExpression expr, boolean isOutput, StreamPredicate streamPredicate, Module.Scope scope, SSQLParameterList paramList)
    {
        this.name = name;
        this.schema = schema;
        this.expr = expr;
        this.isOutput = isOutput;
        this.streamPredicate = streamPredicate;
        this.scope = scope;
        this.paramList = paramList;
        setLocation(name);
    }

    protected Stream getStream()
    {
        return stream;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException
    {
        super.modifyApp(app);

        // The stream is created at this point and kept in the field so getStream can return it
        // afterwards.
        stream = app.addStream(LocUtil.wrap(name), (String) null);
        if (schema != null) {
            stream.setSchema(schema);
        }

        if (streamPredicate != null) {
            stream.setStreamPredicate(streamPredicate);
        }

        stream.setLocation(getLocation());
        stream.setExplicitOutputStream(isOutput);
        stream.setScope(this.scope);

        if(expr != null)
        {
            // The expression's output schema replaces any declared schema. It is set before
            // expr.modifyApp, so the stream is already typed when the expression wires operators
            // into it.
            stream.setSchema(expr.getOutputSchema());
            expr.modifyApp(app, stream);
        }
        // The predicate is parsed only once a schema exists, from the declaration or the
        // expression; with neither, it stays unparsed.
        if (stream.getSchema() != null)
        {
            if (stream.getStreamPredicate() != null)
            {
                stream.getStreamPredicate().parse();
            }
        }

        if (paramList != null)
        {
            SSQLParameterPair connParam = paramList.get("connection");
            SSQLParameterPair connWhereParam = paramList.get("connectionWhere");
            // A connection is set only when "connection" is present. A lone "connectionWhere" is
            // ignored, and a missing one is passed as null.
            if (connParam != null)
            {
                stream.setConnection(connParam.getValue(), connWhereParam == null ? null : connWhereParam.getValue());
            }
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException
    {
        super.setErrorStream(s, l);

        // The error stream also reaches the defining expression, so its operators report errors
        // there too.
        if (expr != null)
        {
            expr.setErrorStream(s, l);
        }
    }
}
