package com.melnodor.sb.expr.op.analytics;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CTypedOp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * This class serves as a template for aggregate functions that delegate to an instance of a window class.
 */
public class SimpleWindowAgg extends CTypedOp {
	/**
	 * windowClass must provide the calculate, incr and init methods that the generated code calls
	 * on the window field.
	 */
	public SimpleWindowAgg(String functionName,Class windowClass,CType typesAllowed[]) {
		super(functionName,typesAllowed);
		this.windowClass = windowClass;
	}
	
	@Override
	public AggregateExpr instantiateExact(Location loc, ExprContext ctxt,AggregateExpr[] args) throws ExprException {
		return new Impl(getFunctionName(),loc,args);		
	}
	
	private final Class windowClass;
	/**
	 * Per-instance aggregate that stores one windowClass object as generated state and forwards
	 * init, incr and calculate to it. The result is always a double.
	 */
	private class Impl extends AggregateFunctionBase {
		// modifiers 17: public final
		CG.FieldDecl window = new CG.FieldDecl(windowClass,null,17,
				new CG.New(windowClass));
		private final AggregateExpr args[];

		private Impl(String functionName,Location loc,AggregateExpr[] args) {
			super(functionName, loc,CType.DOUBLE,true,args);
			this.args = args;
			// The window must be registered as state here so the generated code has a field to
			// refer to.
			addState(window);
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			// Calculate the function and perform null checking:
			// (if result is NaN, we set the result to be NULL)
			CG.VarDecl decl = new CG.VarDecl(CG.Type.DOUBLE,null,window.ref(genCtxt.getWindowObj()).call("calculate"));
			genCtxt.add(decl);
			
			CVarDecl ret = new CVarDecl(getLocation(),CType.DOUBLE);
			ret.add(genCtxt);
			
			CG.If ifstmt = new CG.If();
			genCtxt.add(ifstmt);
			
			// result is null iff decl is Nan.
			ret.setNull(ifstmt.addCondition(new CG.StaticMethodCall(Double.class,"isNaN",decl)));
			// The value is assigned only on the else branch, so a NaN is never copied into a
			// non-null result.
			ret.assignFrom(ifstmt.elseBlock,CValue.simple(CType.DOUBLE, decl));
			return ret;
		}
		
		@Override
		public boolean isPurelyFunctional() {
			return true;
		}
		
		/**
		 * Passes the arguments to the window's incr method if none of the inputs are NULL.
		 */
		@Override
		protected void incrImpl(GenerationContext genCtxt) {
			int argcnt = args.length;
    		// save values of input arguments in local variables
			CValue values[] = new CValue[argcnt];
			// All arguments are evaluated before the null test, so their generated code runs even
			// when incr is later skipped.
			for (int i=0; i<argcnt; ++i) {
	    		values[i] = args[i].calculate(genCtxt);
			}
			
			// create condition which checks if none of the input arguments are "null"
			CG.Expr areNoneNull = CG.literal(true);
			for (int i=0; i<argcnt; ++i) {
				areNoneNull = new CG.Op.And(areNoneNull,CG.Op.NOT(values[i].nullExpr()));
			}

			CG.If ifstmt = new CG.If();
			genCtxt.add(ifstmt);
			
			CG.Expr simpleArgs[] = new CG.Expr[argcnt];
			for (int i=0; i<argcnt; ++i) {
				simpleArgs[i] = values[i].toExternalExpression(genCtxt);
			}
			
			// The window never sees a null argument; a row with any null input leaves the window
			// unchanged.
			ifstmt.addCondition(areNoneNull).add(window.ref(genCtxt.getWindowObj()).call("incr",simpleArgs));
		}

		@Override
		public void setupInnerDataClass(DataClassWrapperGen dataClass,String key) {
			super.setupInnerDataClass(dataClass,key);
			// Registers this instance under a key built from the hash key and its string form;
			// setInnerDataClass looks up the same key.
			dataClass.putRef(prepareHash(key,getStringRepImpl()),this);
		}
		
		@Override
		public void setInnerDataClass(DataClassWrapperGen dataClass,String key) {
			super.setInnerDataClass(dataClass,key);
			Impl agg = dataClass.getIns(prepareHash(key,getStringRepImpl()),this);
			// Rebinds to the window field of the instance registered under the same key, so both
			// refer to one piece of state.
			window = agg.window;
		}
		
		@Override
		protected void initImpl(GenerationContext genCtxt) {
			genCtxt.add(window.ref(genCtxt.getWindowObj()).call("init"));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException {
			// A new Impl of the same outer op is created, so the copy keeps the same windowClass.
			return new Impl(getFunctionName(),getLocation(),children.toArray(new AggregateExpr[0]));
		}
	}
}
