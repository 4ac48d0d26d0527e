/*
 * Compiles tuplebson(a, b, ...) into generated code that builds one BSON document from named
 * arguments and returns it as a blob. instantiate collects the explicit name of each argument in
 * argument order. TupleBSONExpr keeps those names beside its children, so the i-th child is stored
 * under the i-th name. score rejects any argument whose type holds a capture, while naming is
 * enforced by instantiate, which throws for an unnamed argument.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.org.bson.BasicBSONObject;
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
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

public class TupleBSONOp extends COp {
    @Override
    protected String getFunctionName() {
        return "tuplebson";
    }

    private static class TupleBSONExpr extends AbstractAggregateExprs.CFunction {
        private final List<String> names;

        public TupleBSONExpr(Location loc, AggregateExpr[] children, List<String> names) {
            super(loc, CType.BLOB, children);
            this.names = names;
        }

        @Override
        public String getFunctionName() {
            return "tuplebson";
        }

        /**
         * Two nodes are equal only when the base comparison holds and their field name lists
         * match, order included.
         */
        @Override
        public boolean exprEquals(TypedExpr other) {
            if (super.exprEquals(other)) {
                return ((TupleBSONExpr) other).names.equals(names);
            }
            return false;
        }

        /**
         * Cached hash value; the computed flag marks it valid, so a real hash of zero is not
         * mistaken for one that has not been computed yet.
         */
        private int hashVal = 0;
        private boolean computed = false;

        @Override
        public int exprHashCode() {
            if (computed)
                return hashVal;
            computed = true;
            // The names are mixed in so that nodes differing only in field names are likely to
            // hash differently.
            return (hashVal = super.exprHashCode() + 17 * names.hashCode());
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // The generated code creates a fresh document object and does one put per child, in
            // child order. Each value is converted to its external form and made BSON-compatible
            // first, and the document is then serialized into the blob result. For children x and
            // y named a and b, this gives obj.put("a", ...x...) and then obj.put("b", ...y...).
            final CG.VarDecl bsonObjDecl = new CG.VarDecl(BasicBSONObject.class, CG.unique("obj"), new CG.New(BasicBSONObject.class));
            genCtxt.add(bsonObjDecl);
            int i = 0;
            for (final AggregateExpr expr: this.getChildren()) {
                genCtxt.add(bsonObjDecl.call("put", CG.literal(names.get(i)),
                        new CG.StaticMethodCall(BSONUtil.class,
                                             "makeBSONCompatible",
                                              expr.calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class))));
                ++i;
            }
            CVarDecl ret = new CVarDecl(CType.BLOB);
            ret.add(genCtxt);
            ret.assign(genCtxt, 0, new CG.StaticMethodCall(BSONUtil.class,
                                                        "writeBSONObject",
                                                        bsonObjDecl));
            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            AggregateExpr[] differentChildren = new AggregateExpr[children.size()];
            for (int i=0;i<differentChildren.length;++i) {
                // Each new child is renamed with the stored name at its position, so there must be
                // exactly as many children as names, or names.get throws.
                differentChildren[i] = children.get(i).createNamedExpr(names.get(i));
            }
            return new TupleBSONExpr(this.getLocation(), differentChildren, this.names);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        List<String> names = new ArrayList<String>();
        for (AggregateExpr arg: args) {
            if (arg.getName() == null) {
                throw new ExprException(arg.getLocation(), Msg.format("Argument {0} is not explicitly named", arg.getStringRep()));
            }
            names.add(arg.getNameString());
        }
        return new TupleBSONExpr(loc, args, names);
    }

    @Override
    public long score(TypedExpr[] args, boolean fullCoercion) {
        // A scratch one-slot array receives any message that the detailed overload writes; it is
        // discarded here.
        return score(args, new String[1], fullCoercion);
    }

    @Override
    public long score(TypedExpr[] args, String[] errMsg, boolean fullCoercion) {
        int i = 0;
        for (TypedExpr arg: args) {
            if (SchemaUtil.hasCapture(arg.getType().createCompleteDataType())) {
                errMsg[0] = "tuplebson() does not support capture fields at this time";
                return Long.MAX_VALUE;
            }
            // An unnamed argument only records a message in errMsg[0], and the scan goes on; the
            // score stays 0 unless a capture appears.
            if (!arg.isExplicitlyNamed()) {
                errMsg[0] = Msg.format("Argument {0} to tuplebson() is not explicitly named", i);
            }
            ++i;
        }
        return 0;
    }
}
