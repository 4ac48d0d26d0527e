/*
 * Adapts the inherited index search to search from the end. It names the generated call
 * "lastIndexOf" and the function "lastindexof", and it takes the haystack length as the default
 * index.
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class LastIndexOf extends IndexOf {
    public LastIndexOf (Location loc, AggregateExpr haystack, AggregateExpr needle) {
        super (loc, haystack, needle);
    }

    public LastIndexOf (Location loc, AggregateExpr haystack, AggregateExpr needle,
                       AggregateExpr index) {
        super (loc, haystack, needle, index);
    }

    protected String getMethod() { return "lastIndexOf"; }
    public String getFunctionName() { return "lastindexof"; }

    protected CG.Expr getDefaultIndex(CG.Expr haystackLength) {
        return haystackLength;
    }

    /**
     * Rebuilds the node at the same location from two children (no index) or three (with index).
     * Any other count throws a RuntimeException rather than the declared ExprException.
     */
    public AggregateExpr copyWithDifferentChildren (List<AggregateExpr> children)
        throws ExprException {
        if (children.size() == 2) {
            return new LastIndexOf (getLocation (), children.get (0), children.get (1));
        } else if (children.size() == 3) {
            return new LastIndexOf (getLocation (), children.get (0), children.get (1),
                                   children.get (2));
        } else {
            throw new RuntimeException ("wrong number of children to bind.");
        }
    }
}
