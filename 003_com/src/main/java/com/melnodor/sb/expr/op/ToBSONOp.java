/*
 * Compiles tobson(x) into generated code that turns one value into a BSON blob. instantiate picks
 * a BSONUtil converter method by the argument's data type, from a registry filled in the static
 * block, and wraps the argument in a BasicToBSON node. That node emits code that yields
 * BSONUtil.NULL for a null value and otherwise calls the chosen method. score accepts exactly one
 * argument whose complete type holds no capture.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.DataType;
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
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class ToBSONOp extends COp {
    @Override
    protected String getFunctionName() {
        return "tobson";
    }

    private static class BasicToBSON extends AbstractAggregateExprs.CFunction {
        private final String utilMethodName;

        public BasicToBSON(Location loc, AggregateExpr child, String utilMethodName) {
            super(loc, CType.BLOB, child);
            this.utilMethodName = utilMethodName;
        }

        @Override
        public String getFunctionName() {
            return "tobson";
        }

        /**
         * The generated code declares the blob result and then branches on the child's null flag:
         * a null gives the shared BSONUtil.NULL constant, and any other value is converted to its
         * external form and passed to the named BSONUtil method.
         */
        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CVarDecl result = new CVarDecl(CType.BLOB);

            CValue child = this.getOnlyChild().calculate(genCtxt);
            result.addTo(genCtxt);
            genCtxt = genCtxt.startIf(child.nullExpr());
            result.assign(genCtxt, 0, new CG.StaticVarRef(BSONUtil.class, "NULL"));
            genCtxt = genCtxt.addElse();
            result.assign(genCtxt, 0, new CG.StaticMethodCall(BSONUtil.class,
                                        utilMethodName,
                                        child.toExternalListElement(genCtxt, EvalException.class)));
            genCtxt = genCtxt.endIf();
            return result;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Only the first child is used, and the converter method name is carried over so the
            // copy emits the same call.
            return new BasicToBSON(getLocation(), children.get(0), utilMethodName);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

    }

    // A DataType.Registry.Functor that allows us to create an expression producing an
    // AggregateExpr from a parent AggregateExpr.
    private static class MakeExpr implements DataType.Registry.Functor {
        /**
         * Name of the static BSONUtil method that the generated code calls for this data type.
         */
        String utilMethodName;
        public MakeExpr(String utilMethodName) {
            this.utilMethodName = utilMethodName;
        }
        public AggregateExpr getExpr(Location loc, AggregateExpr arg) {
        return new BasicToBSON(loc, arg, utilMethodName);
        }

    }

    private static DataType.Registry<MakeExpr> registry = new DataType.Registry<MakeExpr>();

    static {
        registry.register(DataType.INT, new MakeExpr("makeInt"));
        registry.register(DataType.LONG, new MakeExpr("makeLong"));
        registry.register(DataType.DOUBLE, new MakeExpr("makeDouble"));
        registry.register(DataType.BOOL, new MakeExpr("makeBool"));
        registry.register(DataType.TIMESTAMP, new MakeExpr("makeTimestamp"));
        registry.register(DataType.STRING, new MakeExpr("makeString"));
        registry.register(DataType.BLOB, new MakeExpr("makeBlob"));
        // Tuple, list and function values all share one generic converter.
        registry.register(DataType.TUPLE, new MakeExpr("makeObjectRepItem"));
        registry.register(DataType.LIST, new MakeExpr("makeObjectRepItem"));
        registry.register(DataType.FUNCTION, new MakeExpr("makeObjectRepItem"));
        // Captures get an entry that throws when the expression is built; score returns
        // Long.MAX_VALUE for any argument type that holds a capture.
        registry.register(DataType.CAPTURE, new MakeExpr("") {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg) {
                throw new RuntimeException("Captures in BSON not supported");
            }
        });
        // Marks the registry complete; every register call has to come before this one.
        registry.finishedRegistering();
    }


    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // A null-typed argument is handled before the registry lookup, using the makeNull
        // converter.
        if (args[0].getType() instanceof CNullType) {
            return new MakeExpr("makeNull").getExpr(loc, args[0]);
        }
        return registry.get(args[0].getType().getDataType()).getExpr(loc, args[0]);
    }

    @Override
    public long score(TypedExpr[] args, boolean fullCoercion) {
        if (args.length == 1 && !SchemaUtil.hasCapture(args[0].getType().createCompleteDataType())) {
            return 0L;
        }
        return Long.MAX_VALUE;
    }
}
