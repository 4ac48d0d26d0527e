/*
 * Lets a statement supply the context for parsing a WHERE clause, then accept the parsed
 * expression, its location and the input stream.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

public interface SSQLWhereAddable {
    public ExprContext getWhereContext();
    public void addWhereInto(Location loc, CExpr whereExpr, Stream inputStream) throws SSQLException;
}
