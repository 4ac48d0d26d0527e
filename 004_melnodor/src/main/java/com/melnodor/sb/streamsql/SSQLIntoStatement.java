/*
 * Sends a StreamSQL expression's output into a given stream. The stream's schema is set from the
 * expression at construction, so a schema conflict is reported at the statement's location.
 * modifyApp later builds the expression's operators into that stream.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

public class SSQLIntoStatement extends SSQLStatement {

    private final SSQLExpression expr;
    private final Stream outputStream;

    public SSQLIntoStatement(SSQLExpression expr,
                             Stream outputStream,
                             Location location)
    throws SSQLException {
        this.expr = expr;
        this.outputStream = outputStream;

        try {
            // A TypecheckException from setting the schema is rethrown as an SSQLException located
            // at the statement.
            outputStream.setSchema(expr.getOutputSchema());
        } catch (TypecheckException e) {
            throw new SSQLException(e, location);
        }
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        expr.modifyApp(app, outputStream);
        // A stream predicate, if present, is parsed only after the expression has been built into
        // the stream.
        if (outputStream.getStreamPredicate() != null)
            outputStream.getStreamPredicate().parse();
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        expr.setErrorStream(s, l);
    }
}
