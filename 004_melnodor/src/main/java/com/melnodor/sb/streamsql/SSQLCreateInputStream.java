/*
 * Turns the stream handed to modifyApp into an explicit, named input stream with the declared
 * schema and scope.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

public class SSQLCreateInputStream extends SSQLExpression
{
    private final LocatedString name;
    private final Schema                schema;
    private final Module.Scope scope;

    public SSQLCreateInputStream(LocatedString name, Schema schema, Module.Scope scope)
    {
        super();
        this.name = name;
        this.schema = schema;
        this.scope = scope;
    }

    @Override
    public Schema getOutputSchema()
    {
        return this.schema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream stream) throws StreamBaseException
    {
        // the stream may be auto-generated, such as stream "X" in a statement like
        // "create input stream S1; S1 <- S2 -> X"
        app.renameStream(stream, Loc.unwrap(name));
        // Renaming comes first, so the flags and schema below land on the stream under its
        // declared name.
        stream.setExplicitInputStream(true);
        stream.setSchema(this.schema);
        // The stream carries a user-given name now, so it no longer counts as internally generated
        // even if it was created that way.
        stream.setInternallyGenerated(false);
        stream.setScope(this.scope);

        // This assert only runs with assertions enabled; it expects an earlier step to have given
        // the stream a location.
        assert stream.getLocation() != null
            : "Stream " + stream.getName() + " lacks a location";
    }
}
