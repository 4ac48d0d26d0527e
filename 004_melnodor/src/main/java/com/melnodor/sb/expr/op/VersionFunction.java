/*
 * Provides the zero-argument function version, whose value is the version string known when the
 * expression is built.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CStringValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Version;

/**
 * version(): the version of the product that compiled the application, as a string.
 */
public class VersionFunction extends COp {

    @Override
    protected String getFunctionName() {
        return "version";
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Only a call with no arguments matches.
        return args.length == 0 ? 0 : Long.MAX_VALUE;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) {
        // The result is a string constant, so no code runs to compute it.
        return new CStringValue(loc, Version.VERSION_STRING);
    }
}
