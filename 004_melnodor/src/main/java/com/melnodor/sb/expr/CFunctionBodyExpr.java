/*
 * Evaluates a sequence of child expressions in order, like a function body, and takes the type and
 * value of the last child. Code for each child is generated in turn. The body counts as purely
 * functional or literal only when every child does. It also records, lazily, the local variable
 * names that its CDefExpr children define.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Location;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CFunctionBodyExpr extends CExpr {

    public CFunctionBodyExpr(Location loc, List<AggregateExpr> kids) {
        // kids must not be empty, because the type comes from the last element.
        super(loc, kids.get(kids.size() - 1).getType(), kids.toArray(new AggregateExpr[kids.size()]));
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue ret = null;
        for (AggregateExpr kid: getChildrenArray()) {
            // Every child is calculated so its generated statements are emitted in order, but only
            // the last value is kept as the result.
            ret = kid.calculate(genCtxt);
        }
        return ret;
    }

    @Override
    protected String getStringRepImpl() {
        StringBuilder b = new StringBuilder();
        for (AggregateExpr kid: getChildrenArray()) {
            b.append(kid.toString()).append(';');
        }
        // Removes the trailing ';' added after the last child; this needs at least one child.
        b.deleteCharAt(b.length()-1);
        return b.toString();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new CFunctionBodyExpr(getLocation(), children);

    }

    @Override
    public boolean isPurelyFunctional() {
        for (AggregateExpr kid: getChildrenArray()) {
            if (! kid.isPurelyFunctional())
                return false;
        }
        return true;
    }

    @Override
    public boolean isLiteral() {
        for (AggregateExpr kid: getChildrenArray()) {
            if (! kid.isLiteral())
                return false;
        }
        return true;
    }

    /**
     * Filled on the first call to isLocallyDefined and then reused. copyWithDifferentChildren
     * builds a new instance, so the cache never covers other children.
     */
    private Set<String> localVars = null;

    public boolean isLocallyDefined(String varName) {
        if (localVars == null) {
            localVars = new HashSet<>();
            for (AggregateExpr kid: getChildrenArray()) {
                if (kid instanceof CDefExpr)
                    localVars.addAll(((CDefExpr) kid).getLocalVars());
            }
        }
        return localVars.contains(varName);
    }

}
