/*
 * Turns a BSON-encoded blob into a typed value. The frombson op looks up a factory in a registry
 * keyed by the data type of its second argument. That factory creates a BasicFromBSON or a
 * subclass of it, whose generated code wraps the blob in a BSONReader and calls a peek method
 * named for the target type. The SingleArg ops int, double, long, bool and stringbson do the same
 * with one blob argument and a fixed result type. Null blobs and BSON nulls both produce a null
 * result.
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
import com.melnodor.sb.expr.runtime.BSONReader;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

public class FromBSONOp extends COp {
    private static final String FROMBSON_NAME="frombson";

    /**
     * An op that takes a single BLOB argument and always returns the fixed type given to its
     * constructor.
     */
    private static class SingleArg extends CTypedOp {
        private final CType type;
        private final String utilMethodName;

        public SingleArg(String functionName, CType ret, String utilMethodName) {
            super(functionName, new CType[] {CType.BLOB });
            type = ret;
            this.utilMethodName = utilMethodName;
        }

        @Override
        public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
                throws ExprException {
            // The fixed return type is used here, so the resulting node has only the blob as its
            // child.
            return new BasicFromBSON(loc, getFunctionName(), utilMethodName, args[0], type);
        }
    }

    /**
     * Each op pairs a function name with a result type and a reader method; for example, int(blob)
     * gives an INT through peekInt.
     */
    public static COp FROM_INT = new SingleArg("int", CType.INT, "peekInt");
    public static COp FROM_DOUBLE = new SingleArg("double", CType.DOUBLE, "peekDouble");
    public static COp FROM_LONG = new SingleArg("long", CType.LONG, "peekLong");
    public static COp FROM_BOOL = new SingleArg("bool", CType.BOOL, "peekBool");
    public static COp FROM_STRING = new SingleArg("stringbson", CType.STRING,"peekString");

    /**
     * Either takes a second child whose type becomes the result type, or takes a fixed result type
     * with no second child; copyWithDifferentChildren uses the child count to tell the two forms
     * apart.
     */
    private static class BasicFromBSON extends AbstractAggregateExprs.CFunction {
        protected final String functionName;
        protected final String utilMethodName;

        /**
         * Only the type of typeArg is read here; it is still kept as the second child.
         */
        public BasicFromBSON(Location loc, String functionName, String utilMethodName, AggregateExpr arg, AggregateExpr typeArg) {
            super(loc, typeArg.getType(), arg, typeArg);
            this.utilMethodName = utilMethodName;
            this.functionName = functionName;
        }

        public BasicFromBSON(Location loc, String functionName, String utilMethodName, AggregateExpr arg, CType returnType) {
            super(loc, returnType, arg);
            this.utilMethodName = utilMethodName;
            this.functionName = functionName;
        }

        @Override
        public String getFunctionName() {
            return functionName;
        }

        @Override
        public boolean exprEquals(TypedExpr other) {
            // The function name is compared as well, so int(b) and double(b) over the same child
            // do not count as equal.
            return super.exprEquals(other) && getFunctionName().equals(((BasicFromBSON)other).getFunctionName());
        }

        /**
         * The hash is memoized; a separate flag is needed because 0 is a valid computed hash.
         */
        private int hashVal = 0;
        private boolean computed = false;

        @Override
        public int exprHashCode() {
            if(computed)
                return hashVal;
            computed=true;
            // The hash is the parent's hash times 17 plus the hash of the function name.
            return hashVal = super.exprHashCode()*17 + functionName.hashCode();
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CVarDecl result = new CVarDecl(getType());
            CValue child = getChild(0).calculate(genCtxt);
            result.addTo(genCtxt);

            // A null blob assigns a null result, and the remaining code goes into the else block.
            genCtxt = genCtxt.startIf(child.nullExpr());
            result.assignFrom(genCtxt, getType().createNullValue());
            genCtxt=genCtxt.addElse();

            // The reader is built over component 0 of the blob value; its name is made unique so
            // several readers can share one generated method.
            CG.VarDecl reader = new CG.VarDecl(BSONReader.class, CG.unique("reader"), new CG.New(BSONReader.class, child.componentRef(0)));
            genCtxt.add(reader);
            // A BSON null inside a non-null blob also gives a null result.
            genCtxt = genCtxt.startIf(reader.call("isNull"));
            result.assignFrom(genCtxt, getType().createNullValue());
            genCtxt=genCtxt.addElse();
            // The peek result is held in the type's external Java form and then converted to the
            // internal form; a failure in that conversion raises EvalException.
            CG.VarDecl javaVersion = new CG.VarDecl(getType().getExternalExpressionType(), null, callReaderGetter(reader));
            genCtxt.add(javaVersion);
            result.assignFrom(genCtxt, getType().fromExternalExpression(genCtxt, javaVersion, EvalException.class));
            // The two endIf calls close the reader check and then the blob check, the reverse of
            // the order they were opened.
            genCtxt=genCtxt.endIf();
            genCtxt=genCtxt.endIf();
            return result;
        }

        /**
         * The base getter passes no arguments; the tuple, list and function subclasses override it
         * to pass the type details they need.
         */
        protected CG.Expr callReaderGetter(CG.VarDecl reader) {
            assert(! utilMethodName.equals("peekTuple"));
            return reader.call(utilMethodName);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public boolean isCacheable() {
            return true;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            if(children.size()==1) {
                return new BasicFromBSON(getLocation(), functionName, utilMethodName, children.get(0), getType());
            } else {
                return new BasicFromBSON(getLocation(), functionName, utilMethodName, children.get(0), children.get(1));
            }
        }
    }

    private static class TupleFromBSON extends BasicFromBSON {
        public TupleFromBSON(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
            super(loc, FROMBSON_NAME, "peekTuple", arg, typeArg);
        }

        @Override
        protected CG.Expr callReaderGetter(CG.VarDecl reader) {
            // The target schema is passed as a literal so the reader can lay out the tuple's
            // fields.
            return reader.call(utilMethodName,
                    CG.literal(getType().createCompleteDataType().getSchema()));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new TupleFromBSON(getLocation(), children.get(0), children.get(1));
        }
    }

    private static class FunctionFromBSON extends BasicFromBSON {
        public FunctionFromBSON(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
            super(loc, FROMBSON_NAME, "peekFunction", arg, typeArg);
        }

        @Override
        protected CG.Expr callReaderGetter(CG.VarDecl reader) {
            // Function values need both the argument schema and the return type of the target
            // type.
            return reader.call(utilMethodName,
                    CG.literal(getType().createCompleteDataType().getArgumentSchema()),
                    CG.literal(getType().createCompleteDataType().getReturnType()));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new FunctionFromBSON(getLocation(), children.get(0), children.get(1));
        }
    }

    private static class ListFromBSON extends BasicFromBSON {
        public ListFromBSON(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
            super(loc, FROMBSON_NAME, "peekList", arg, typeArg);
        }

        @Override
        protected CG.Expr callReaderGetter(CG.VarDecl reader) {
            // Lists pass their element type as a literal.
            return reader.call(utilMethodName,
                    CG.literal(getType().createCompleteDataType().getElementType()));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new ListFromBSON(getLocation(), children.get(0), children.get(1));
        }
    }

    @Override
    protected String getFunctionName() {
        return FROMBSON_NAME;
    }

    /**
     * A registry entry that builds the frombson node for one data type.
     */
    private interface FromBSONFactory extends DataType.Registry.Functor {
        AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg);
    }

    private static class BasicFromBSONFactory implements FromBSONFactory {
        String utilMethodName;
        public BasicFromBSONFactory(String utilMethodName) {
            this.utilMethodName=utilMethodName;
        }

        @Override
        public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
            return new BasicFromBSON(loc, FROMBSON_NAME, utilMethodName, arg, typeArg);
        }
    }

    /**
     * Registrations happen once in the static block, which ends with finishedRegistering after the
     * last entry.
     */
    private static DataType.Registry<FromBSONFactory> registry = new DataType.Registry<FromBSONFactory>();
    static {
        registry.register(DataType.INT, new BasicFromBSONFactory("peekInt"));
        registry.register(DataType.LONG, new BasicFromBSONFactory("peekLong"));
        registry.register(DataType.DOUBLE, new BasicFromBSONFactory("peekDouble"));
        registry.register(DataType.BOOL, new BasicFromBSONFactory("peekBool"));
        registry.register(DataType.TIMESTAMP, new BasicFromBSONFactory("peekTimestamp"));
        registry.register(DataType.STRING, new BasicFromBSONFactory("peekString"));
        registry.register(DataType.BLOB, new BasicFromBSONFactory("peekBlob"));
        registry.register(DataType.TUPLE, new FromBSONFactory() {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                return new TupleFromBSON(loc, arg, typeArg);
            }
        });
        registry.register(DataType.LIST, new FromBSONFactory() {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                return new ListFromBSON(loc, arg, typeArg);
            }
        });
        registry.register(DataType.FUNCTION, new FromBSONFactory() {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                return new FunctionFromBSON(loc, arg, typeArg);
            }
        });
        // Capture types are registered so that a lookup still finds an entry, but that entry
        // throws; score already rejects type arguments that contain a capture.
        registry.register(Arrays.asList(new DataType[] { DataType.CAPTURE }), new BasicFromBSONFactory("") {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                throw new RuntimeException("not supported");
            }
        });
        registry.finishedRegistering();
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        // Dispatches on the second argument's data type; for example, a TUPLE type arg gives a
        // TupleFromBSON that calls peekTuple with its schema.
        return registry.get(args[1].getType().getDataType()).getExpr(loc, args[0], args[1]);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // A match needs exactly two arguments, a BLOB first and a type with no capture anywhere
        // second.
        if(args.length!=2)
            return Long.MAX_VALUE;
        if(args[0].getType().getDataType()!=DataType.BLOB)
            return Long.MAX_VALUE;
        if(SchemaUtil.hasCapture(args[1].getType().createCompleteDataType()))
            return Long.MAX_VALUE;
        return 0;
    }
}
