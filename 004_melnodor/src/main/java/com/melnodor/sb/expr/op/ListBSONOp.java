/*
 * Generates code for listbson, which packs its arguments into one BLOB value. The emitted code
 * creates an ArrayList and adds each argument's value, converted with toExternalListElement, in
 * argument order. It then passes the list to BSONUtil.makeObjectRepItem and stores the returned
 * value in a BLOB variable. score accepts any number of arguments unless any argument's complete
 * data type contains a capture according to SchemaUtil.hasCapture.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@code listbson}.
 */
public class ListBSONOp extends COp {

    @Override
    protected String getFunctionName() {
        return "listbson";
    }

    /**
     * Non-static inner class; copyWithDifferentChildren rebuilds it with the same location so
     * expression rewrites keep it as a listbson call.
     */
    private class ListBSONExpr extends AbstractAggregateExprs.CFunction {
        public ListBSONExpr(Location loc, AggregateExpr[] children) {
            super(loc, CType.BLOB, children);
        }

        @Override
        public String getFunctionName() {
            return "listbson";
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CG.VarDecl listDecl = new CG.VarDecl(List.class, CG.unique("list"), new CG.New(ArrayList.class));
            genCtxt.add(listDecl);
            // Each child is evaluated and added immediately, so list order matches argument order;
            // with no children the list stays empty.
            for (AggregateExpr expr : getChildren()) {
                CValue val = expr.calculate(genCtxt);
                genCtxt.add(listDecl.call("add", val.toExternalListElement(genCtxt, EvalException.class)));
            }

            CVarDecl ret = new CVarDecl(CType.BLOB);
            ret.add(genCtxt);
            // The value from makeObjectRepItem is assigned to component 0 of the BLOB result.
            ret.assign(genCtxt, 0, new CG.StaticMethodCall(BSONUtil.class, "makeObjectRepItem", listDecl));

            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new ListBSONExpr(getLocation(), children.toArray(new AggregateExpr[0]));
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new ListBSONExpr(loc, args);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // A single argument whose type contains a capture rejects the whole call; an empty
        // argument list scores 0.
        for (TypedExpr arg: args) {
            if (SchemaUtil.hasCapture(arg.getType().createCompleteDataType())) {
                return Long.MAX_VALUE;
            }
        }
        return 0;
    }


}
