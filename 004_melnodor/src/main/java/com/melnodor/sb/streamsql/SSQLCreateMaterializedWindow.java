/*
 * Holds a materialized window definition and adds it to the application in modifyApp. The window
 * becomes an output table only if makeOutputTable was called earlier. The App argument to the
 * constructor is not used.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

public class SSQLCreateMaterializedWindow extends SSQLStatement
{
    private final SSQLMaterializedWindowDefinition def;

    /**
     * This flag must be set through makeOutputTable before modifyApp runs, or the window is added
     * as a non-output table.
     */
    private boolean isOutput = false;

    public SSQLCreateMaterializedWindow(App app, 
            SSQLMaterializedWindowDefinition def) throws SSQLException, ExprException
    {
        this.def = def;
    }

    @Override
    public SSQLStatement setLocationFrom(AST t)
    {
        super.setLocationFrom(t);
        return this;
    }

    @Override
    public void
    modifyApp(SSQLApplication app)
        throws StreamBaseException
    {
        super.modifyApp(app);
        app.addMaterializedWindow(def, isOutput);
    }

    /**
     * Makes the materialized window an output table.
     */
    public void makeOutputTable()
    {
        this.isOutput = true;
    }

    public String getName()
    {
        return this.def.getName();
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException
    {
        super.setErrorStream(s, l);
        // Errors from the stream the window is declared over also go to this error stream.
        def.getWindowDecl().stream.setErrorStream(s, l);
    }
}
