package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;

/**
 * A base class for templates that are only useful as intermediate values within other templates.
 * Since these cannot be converted to a SQL representation or other output, it is an error to attempt
 * to do so.
 */
public abstract class GeneratedTemplate extends Template {
	
    /**
     * Marked final so subclasses cannot add output fields for a template that never appears in
     * output.
     */
    @Override
    final protected void addOutputFields (ArrayList<Schema.Field> fields) {
        throw new UnsupportedOperationException (Msg.format ("{0} is for internal use only", getClass ()));
    }

    /**
     * Helper method for converting this template to a Streaming SQL string.
     */
    @Override
    final void printStreamSQL (SQLRep rep, Operator operator)
            throws NoSQLRepException {
        // NoSQLRepException is the declared way to report that SQL conversion is impossible, so
        // callers can handle it as a conversion failure.
        throw new NoSQLRepException (Msg.format ("{0} is for internal use only and should not appear in SQL conversion",
                                                 getClass ()));
    }

    @Override
    final public void setupExprContext (ExprContext ctxt) {
        // Marked final so no subclass can register itself in an expression context.
        throw new UnsupportedOperationException (Msg.format
                ("{0} is for internal use only and should not appear in expression contexts",
                 getClass ()));
    }

    /**
     * This method is not final, so a subclass may override it.
     */
    @Override
    protected void addInputStreamItems (ArrayList<InputStreamRef> ret) {
        throw new UnsupportedOperationException (Msg.format ("{0} is for internal use only",
                 getClass ()));
    }
}
