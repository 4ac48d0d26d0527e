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

/**
 * The FromBSONOp is a COp which accepts 2 parameters. The first parameter must be a BSON blob and
 * the 2nd parameter must be a CompleteDataType which is used to pull values out of the BSON blob.
 * 
 */
public class FromBSONOp extends COp {
	/**
	 * The name of this function, as used in SB Expressions code.
	 */
	private static final String FROMBSON_NAME = "frombson";

	/**
	 * Variant bound to a fixed result type: it takes only the BLOB argument and builds a one-child
	 * BasicFromBSON, with no type expression.
	 */
	private static class SingleArg extends CTypedOp {
		private final CType type;
		private final String utilMethodName;

		public SingleArg(String functionName, CType ret, String utilMethodName) {
			super(functionName, new CType[] { CType.BLOB });
			type = ret;
			this.utilMethodName = utilMethodName;
		}

		@Override
		public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			// The signature declares exactly one BLOB parameter, so args[0] is the blob.
			return new BasicFromBSON(loc, getFunctionName(), utilMethodName, args[0], type);
		}
	}

	/**
	 * Each constant pairs a function name with the BSONReader method that extracts that type. The
	 * string form is registered under "stringbson", not "string".
	 */
	public static COp FROM_INT = new SingleArg("int", CType.INT, "peekInt");
	public static COp FROM_DOUBLE = new SingleArg("double", CType.DOUBLE, "peekDouble");
	public static COp FROM_LONG = new SingleArg("long", CType.LONG, "peekLong");
	public static COp FROM_BOOL = new SingleArg("bool", CType.BOOL, "peekBool");
	public static COp FROM_STRING = new SingleArg("stringbson", CType.STRING, "peekString");

	/**
	 * The BasicFromBSON is a function which can be bound to any BSON type (timestamp, int, double,
	 * blob, tuple, list, ...) and generates code to call the appropriate BSONReader method to actually
	 * pull the value out of the reader. The BasicFromBSON operator accepts 1 or 2 parameters: 1) a
	 * blob of BSON data and 2) optionally, an expression whose type is the result type.
	 * 
	 */
	private static class BasicFromBSON extends AbstractAggregateExprs.CFunction {
		protected final String functionName;
		protected final String utilMethodName;

		/**
		 * Two-child form: the result type comes from the type expression. typeChild stays a child
		 * so copyWithDifferentChildren can rebuild this form.
		 */
		public BasicFromBSON(Location loc, String functionName, String utilMethodName, AggregateExpr mainChild, AggregateExpr typeChild) {
			super(loc, typeChild.getType(), mainChild, typeChild);
			this.utilMethodName = utilMethodName;
			this.functionName = functionName;
		}

		public BasicFromBSON(Location loc, String functionName, String utilMethodName, AggregateExpr mainChild, CType type) {
			super(loc, type, mainChild);
			this.utilMethodName = utilMethodName;
			this.functionName = functionName;
		}

		@Override
		public String getFunctionName() {
			return functionName;
		}

		@Override
		public boolean exprEquals(TypedExpr other) {
			// Nodes with equal children but different names, such as "int" and "long", must not
			// compare equal.
			return super.exprEquals(other) && getFunctionName().equals(((BasicFromBSON) other).getFunctionName());
		}

		/**
		 * The separate flag is needed because a real hash can be 0, so hashVal == 0 cannot mean
		 * "not yet computed".
		 */
		private int hashVal = 0;
		private boolean computed = false;

		@Override
		public int exprHashCode() {
			if (computed) {
				return hashVal;
			}
			computed = true;
			return hashVal = super.exprHashCode() * 17 + functionName.hashCode();
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			// result is declared before the ifs so that every branch assigns the same variable.
			CVarDecl result = new CVarDecl(getType());
			CValue child = getChild(0).calculate(genCtxt);

			// generate code to check for null values; a null blob yields a null result.
			result.addTo(genCtxt);
			genCtxt = genCtxt.startIf(child.nullExpr());
			result.assignFrom(genCtxt, getType().createNullValue());
			genCtxt = genCtxt.addElse();

			// generate code to wrap the blob in a reader so we can call out to the BSON libs
			CG.VarDecl reader = new CG.VarDecl(BSONReader.class, CG.unique("reader"), new CG.New(BSONReader.class, new CG.Expr[] { child.componentRef(0) }));
			genCtxt.add(reader);
			// detect null BSON values
			genCtxt = genCtxt.startIf(reader.call("isNull"));
			result.assignFrom(genCtxt, getType().createNullValue());
			genCtxt = genCtxt.addElse();

			// The reader returns the external Java form. fromExternalExpression converts it and
			// may raise EvalException.
			CG.VarDecl javaVersion = new CG.VarDecl(getType().getExternalExpressionType(), null, callReaderGetter(reader));
			genCtxt.add(javaVersion);

			result.assignFrom(genCtxt, getType().fromExternalExpression(genCtxt, javaVersion, EvalException.class));
			// Closes the isNull if.
			genCtxt = genCtxt.endIf();

			// Closes the outer blob-null if.
			genCtxt.endIf();
			return result;
		}

		protected CG.Expr callReaderGetter(CG.VarDecl reader) {
			// peekTuple needs a schema argument, so tuples must use TupleFromBSON.
			assert !utilMethodName.equals("peekTuple");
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
			// The child count decides the constructor. One child means the type was fixed by
			// SingleArg; two means a type expression is present.
			if (children.size() == 1)
				return new BasicFromBSON(getLocation(), getFunctionName(), utilMethodName, children.get(0), getType());
			else
				return new BasicFromBSON(getLocation(), getFunctionName(), utilMethodName, children.get(0), children.get(1));
		}
	}

	private static class TupleFromBSON extends BasicFromBSON {
		public TupleFromBSON(Location loc, AggregateExpr mainChild, AggregateExpr typeChild) {
			super(loc, FROMBSON_NAME, "peekTuple", mainChild, typeChild);
		}

		@Override
		protected CG.Expr callReaderGetter(CG.VarDecl reader) {
			// The tuple schema is emitted as a literal, so it is fixed when the code is generated.
			return reader.call(utilMethodName, CG.literal(getType().createCompleteDataType().getSchema()));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new TupleFromBSON(getLocation(), children.get(0), children.get(1));
		}
	}

	private static class FunctionFromBSON extends BasicFromBSON {
		public FunctionFromBSON(Location loc, AggregateExpr mainChild, AggregateExpr typeChild) {
			super(loc, FROMBSON_NAME, "peekFunction", mainChild, typeChild);
		}

		@Override
		protected CG.Expr callReaderGetter(CG.VarDecl reader) {
			// A function value needs both its argument schema and its return type to be read.
			return reader.call(utilMethodName, CG.literal(getType().createCompleteDataType().getArgumentSchema()),
					CG.literal(getType().createCompleteDataType().getReturnType()));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new FunctionFromBSON(getLocation(), children.get(0), children.get(1));
		}
	}

	private static class ListFromBSON extends BasicFromBSON {
		public ListFromBSON(Location loc, AggregateExpr mainChild, AggregateExpr typeChild) {
			super(loc, FROMBSON_NAME, "peekList", mainChild, typeChild);
		}

		@Override
		protected CG.Expr callReaderGetter(CG.VarDecl reader) {
			// A list is read using its element type, taken from the type expression.
			return reader.call(utilMethodName, CG.literal(getType().createCompleteDataType().getElementType()));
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

	private static class BasicFromBSONFactory implements FromBSONFactory {
		String utilMethodName;

		public BasicFromBSONFactory(String utilMethodName) {
			this.utilMethodName = utilMethodName;
		}

		@Override
		public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
			return new BasicFromBSON(loc, FROMBSON_NAME, utilMethodName, arg, typeArg);
		}
	}

	/**
	 * Keyed by the DataType of the second argument, the type expression.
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
		// CAPTURE needs an entry so lookups find one. score rejects any type containing a capture,
		// so normal resolution never reaches this factory.
		registry.register(Arrays.asList(DataType.CAPTURE), new BasicFromBSONFactory("") {
			@Override
			public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
				throw new RuntimeException("not supported");
			}
		});
		// Registration must finish before any get; this block runs once, when the class loads.
		registry.finishedRegistering();
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		// Dispatches on the DataType of the type argument. args[0] is the blob.
		return registry.get(args[1].getType().getDataType()).getExpr(loc, args[0], args[1]);
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		// Long.MAX_VALUE marks the overload as inapplicable, and 0 is an exact match. The call
		// needs exactly a blob and a capture-free type.
		if (args.length != 2)
			return Long.MAX_VALUE;
		if (args[0].getType().getDataType() != DataType.BLOB)
			return Long.MAX_VALUE;
		if (SchemaUtil.hasCapture(args[1].getType().createCompleteDataType()))
			return Long.MAX_VALUE;

		return 0;
	}

	private static interface FromBSONFactory extends DataType.Registry.Functor {
		/**
		 * Given an AggregateExpr which results in a blob to be parsed from BSON and an AggregateExpr
		 * carrying the result type, create an AggregateExpr which will pull said value out of the BSON blob.
		 * 
		 * @param loc the location of the expression
		 * @param arg the arg to instantiate
		 * @param t the type arg to instantiate
		 * @return The new AggregateExpr
		 */
		public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr t);
	}

}
