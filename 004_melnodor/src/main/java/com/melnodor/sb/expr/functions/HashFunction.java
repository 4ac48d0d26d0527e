/*
 * Provides the expression function named hash, whose result is an INT. instantiate wraps the
 * call's arguments in an Impl node. When code is generated, Impl calculates each argument and
 * hands the resulting values to DataClassCache, which builds the hash expression. score gives 0
 * for every argument list.
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

public class HashFunction extends COp {
    @Override
    protected String getFunctionName() {
        return "hash";
    }

    /**
     * Impl is an inner class, so each instance is tied to the HashFunction that created it and
     * borrows that object's function name.
     */
    public class Impl extends AbstractAggregateExprs.CFunction {
        public Impl(Location loc, AggregateExpr[] args) {
            super(loc, CType.INT, args);
        }

        @Override
        public String getFunctionName() {
            return HashFunction.this.getFunctionName();
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // Arguments are calculated in their given order, and the generated hash sees the
            // values in that same order.
            AggregateExpr[] children = getChildrenArray();
            CValue[] values = new CValue[children.length];
            for (int i = 0; i < children.length; i += 1) {
                values[i] = children[i].calculate(genCtxt);
            }
            CG.Expr hash = DataClassCache.generateHashCalculation(values, genCtxt);
            return CValue.simple(CType.INT, hash);
        }

        @Override
        public boolean isPurelyFunctional() {
            // It is marked purely functional because the result depends only on the argument
            // values.
            return true;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Rebuilding keeps the same location and takes any number of children, matching the
            // variable argument count accepted by instantiate.
            return new Impl(getLocation(), children.toArray(new AggregateExpr[0]));
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new Impl(loc, args);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // The same score of 0 is returned for every argument list and coercion setting.
        return 0;
    }

}
