package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

/**
 * Modifies an application so that a stream is an input stream of a given schema.
 * Also sets the appropriate flags to ensure that any later refinements of the stream
 * won't overwrite the schema.
 *
 */
public class SSQLCreateInputStream extends SSQLExpression {
    private final LocatedString name;
    private final Schema schema;
    private final Module.Scope scope;

    /**
     * Creates an SSQLCreateInputStream.
     * @param name The name to give the stream.
     * @param schema The schema of the input stream.
     * @param scope The scope of the input stream.
     */
    public SSQLCreateInputStream(LocatedString name, Schema schema, Module.Scope scope) {
        this.name = name;
        this.schema = schema;
        this.scope = scope;
    }

    /*
     * Overrides SSQLExpression
     */
    @Override
    public void modifyApp(SSQLApplication app, Stream stream) throws StreamBaseException {
        // Renames the stream object that was passed in rather than creating a new one, so anything
        // already holding this stream sees the new name and the settings below.
        app.renameStream(stream, Loc.unwrap(name));
        // The explicit-input flag, schema and scope are set only after the rename, so they all
        // apply to the stream under its final name.
        stream.setExplicitInputStream(true);
        stream.setSchema(schema);
        // we've now defined the schema so any later refinements should preserve the schema
        stream.setInternallyGenerated(false);
        stream.setScope(scope);

        // Checked only when assertions are enabled. Nothing in this method sets a location, so the
        // stream must already carry one.
        assert stream.getLocation() != null :
            "Stream " + stream.getName() + " lacks a location";
    }

    /*
     * Overrides SSQLExpression
     */
    @Override
    public Schema getOutputSchema() { return schema; }
}
