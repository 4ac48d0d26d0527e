/*
 * Declares a named lock set with a schema, which modifyApp registers with the application.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedString;

public class SSQLCreateLockSet extends SSQLStatement
{
    private final String name;
    private final Schema schema;

    public SSQLCreateLockSet(String name, Schema schema)
    {
        this.name = name;
        this.schema = schema;
    }

    public String getName()
    {
        return name;
    }

    public Schema getSchema()
    {
        return schema;
    }

    @Override
    public void
    modifyApp(SSQLApplication app)
        throws StreamBaseException
    {
        super.modifyApp(app);
        // The name is stored as a plain String, so it is rewrapped with the statement's location
        // for registration and error reporting.
        app.addLockset(LocatedString.wrap(name, getLocation()), schema);
    }
}
