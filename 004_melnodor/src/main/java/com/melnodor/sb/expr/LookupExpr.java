/*
 * A targeted expression naming an aggregate with an implicit target, spanning both source
 * locations.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

public class LookupExpr extends TargetedExpr {

    public LookupExpr(AggregateExpr child, LocatedString name) throws ExprException {
        super(Location.superSet(child, name), child, new ImplicitlyNamedAsTarget(name));
    }

}
