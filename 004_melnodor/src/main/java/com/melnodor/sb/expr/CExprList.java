/*
 * An ordered list of compiled expressions that turns them into flat arrays of generated component
 * expressions: each value is calculated, normalized when its type needs it, then expanded into
 * getDeclCount components. An optional idx array, one entry per expression, marks which
 * expressions calculateIgnoreNulls replaces with null components; coerceTo carries idx over, while
 * rewrite and clone produce lists without it.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class CExprList extends ArrayList<CExpr> implements LocatedItem {
    public CExprList(Collection<? extends CExpr> c) {
        super(c);
    }
    
    // per-expression index; a negative entry makes calculateIgnoreNulls yield null components
    private int[] idx = null;
    
    public CExprList(int[] idx, CExpr ... exprs) {
        this(Arrays.asList(exprs));
        this.idx = idx;
    }

    public CExprList(CExpr ...exprs) {
        this(Arrays.asList(exprs));
    }

    public CExprList(int initialCapacity) {
        super(initialCapacity);
    }

    public CExprList(int[] idx, int initialCapacity) {
        super(initialCapacity);
        this.idx = idx;
    }

    public CExprList() {
    }
    
    public List<CExpr> asList() {
        return this;
    }
    
    public List<TargetedSimpleExpr> asNamedList() {
        List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>(size());
        for (CExpr e : this) {
            // Every element must be a TargetedSimpleExpr; any other element makes the cast throw
            // ClassCastException.
            ret.add((TargetedSimpleExpr)e);
        }
       return ret;
    }

    public int getExprCount() {
        return size();
    }
    
    public CExpr getExpr(int i) {
        return get(i);
    }

    public CExpr[] getExpr() {
        CExpr[] exprs = new CExpr[size()];
        for (int i = 0; i < size(); i++) {
            exprs[i] = get(i);
        }
        return exprs;
    }

    public CG.Expr[] calculate(GenerationContext genCtxt) {
        return calculate(genCtxt, true);
    }
    
    public CG.Expr[] calculateIgnoreNulls(GenerationContext genCtxt, boolean allowSimplify) {
        // A first pass normalizes and counts components, and a second pass fills them in; idx is
        // read once per expression, not per component, e.g. two values with 2 and 1 components and
        // idx {0, -1} give [c0, c1, null].
        int simpleExprCount = 0;
        CValue[] values = calculateValues(genCtxt, allowSimplify);
        for (int i = 0; i < values.length; i++) {
            if (values[i].getType().needsNormalization())
                values[i] = values[i].normalize(genCtxt);
            simpleExprCount += values[i].getDeclCount();
        }
        
        CG.Expr[] ret = new CG.Expr[simpleExprCount];
        int index = 0;
        int exprIdx = 0;
        for (CValue val : values) {
            for (int j = 0; j < val.getDeclCount(); j++) {
                if (idx[exprIdx] >= 0)
                    ret[index++] = val.componentRef(j);
                else
                    ret[index++] = null;
            }
            exprIdx++;
        }
        assert index == ret.length;
        return ret;
    }

    /**
     * Same two passes as calculateIgnoreNulls but every component is kept, so the array length is
     * the sum of all declaration counts.
     */
    public CG.Expr[] calculate(GenerationContext genCtxt, boolean allowSimplify) {
        int simpleExprCount = 0;
        CValue[] values = calculateValues(genCtxt, allowSimplify);
        for (int i = 0; i < values.length; i++) {
            if (values[i].getType().needsNormalization())
                values[i] = values[i].normalize(genCtxt);
            simpleExprCount += values[i].getDeclCount();
        }
        
        CG.Expr[] ret = new CG.Expr[simpleExprCount];
        int index = 0;
        for (CValue val : values) {
            for (int j = 0; j < val.getDeclCount(); j++) {
                ret[index++] = val.componentRef(j);
            }
        }
        assert index == ret.length;
        return ret;
    }

    public CValue[] calculateValues(GenerationContext genCtxt, boolean allowSimplify) {
        int exprCount = size();
        CValue[] ret = new CValue[exprCount];
        for (int i = 0; i < exprCount; i++) {
            CExpr e = get(i);
            ret[i] = e.calculate(genCtxt, allowSimplify);
        }
        return ret;
    }

    /**
     * The types array must have one entry per expression, which is checked only by assert; each
     * expression is coerced to the type at its own index.
     */
    public CExprList coerceTo(CType[] types) {
        int exprCount = size();
        assert exprCount == types.length : Msg.format("Expected {0} got {1}",
                exprCount, types.length);
        CExprList ret = new CExprList(idx, exprCount);
        for (int i = 0; i < exprCount; i++) {
            ret.add(Coercer.coerce(get(i), types[i]));
        }
        return ret;
    }

    /**
     * The location is the span covering all elements of the list.
     */
    public Location getLocation() {
        return Location.superSet(this);
    }

    public CExprList rewrite(TupleHandle from, TupleHandle to,
                             Map<String, String> fieldNameMap) {
        CExprList list = new CExprList(size());
        for (CExpr e : this) {
            list.add((CExpr)e.rewrite(from, to, fieldNameMap));
        }
        return list;
    }
    
    public CExprList rewrite(TupleHandle from, CExpr to) {
        CExprList list = new CExprList(size());
        for (CExpr e : this) {
            list.add((CExpr)e.rewrite(from, to));
        }
        return list;
    }

    public CExprList clone() {
        return new CExprList(this);
    }

    public String toString()
    {
        List<String> stringReps = new ArrayList<String>();
        
        for (CExpr expr : this)
        {
            stringReps.add(expr.getStringRep());
        }
        
        return "(" + Util.join(", ", stringReps) + ")";
    }
}
