package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * A SSQLExpression that is used within FROM clause. Tuples that the subquery
 * produces are referred to using the list of fields in its select list, and
 * using the alias indicated.
 * 
 * For example, in
 * {@code SELECT a, q4.two FROM (SELECT two FROM table4) q4;} the
 * SSQLStreamSubQuery given the alias {@code q4} refers to the
 * {@code two} field from the subquery and names this field
 * {@code two} in the expression
 * {@code SELECT a, q4.two FROM (SELECT two FROM table4) q4;}.
 * 
 * @sbapi
 */
public class SSQLStreamSubQuery extends SSQLStream {
    private final SSQLExpression expr;
    private final TupleHandle th;
    
    /**
     * @sbapi
     */
    public SSQLStreamSubQuery(SSQLExpression expr, String alias) {
        super(alias);
        this.expr = expr;
        setLocation(expr.getLocation());
        // The handle name combines alias and location, so separate subqueries get distinct
        // handles.
        th = new TupleHandle("SSQLSubQuery_" + alias + ":" + getLocation());
    }

    /**
     * @sbapi
     */
    public Stream getStream(SSQLApplication app) throws SSQLException {
        // Each call creates a fresh anonymous stream and reruns the inner expression's modifyApp.
        // Calling it twice builds the subquery operators twice.
        Stream ret = app.createAnonymousStream("subquery", expr.getLocation());
        ret.setTupleHandle(getTupleHandle());
        try {
            expr.modifyApp(app, ret);
            return ret;
        } catch (SSQLException e) {
            // An SSQLException is rethrown unchanged so that its own location is kept.
            throw e; // nothing to do
        } catch (StreamBaseException e) {
            Location l = e.getLocation();
            // Other errors without a location are reported at this subquery.
            if(l == null) {
            	l = getLocation();
            }
            throw new SSQLException(e, l);
        }
    }

    /**
     * @sbapi
     */
    public String getName() {
        return alias;
    }

    /**
     * @sbapi
     */
    public Schema getSchema() {
        return expr.getOutputSchema();
    }

    /**
     * @sbapi
     */
    public TupleHandle getTupleHandle() {
        return th;
    }

    /**
     * @sbapi
     */
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        // The inner expression gets the same error stream as this subquery.
        super.setErrorStream(s, l);
        expr.setErrorStream(s, l);
    }
}
