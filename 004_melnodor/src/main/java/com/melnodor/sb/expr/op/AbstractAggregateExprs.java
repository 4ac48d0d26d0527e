/*
 * Holds shared base classes for function-like and coercion expressions, plus a helper that renders
 * a call as text. Both function bases print themselves through createFunctionStringRep. They also
 * add the function name to equality and to a hash that is computed once and then cached.
 * InstanceNamedCFunction supplies that name from a constructor argument. CCoercedExpr wraps one
 * child, reports itself purely functional and prints as the type name applied to the child.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

public class AbstractAggregateExprs {

	private AbstractAggregateExprs() {
		// no instances
	}
	
	/**
	 * Identifier names use call syntax, e.g. "max" with a and b gives "max(a, b)" and with no
	 * arguments gives "max()". Other names are infix for two arguments, e.g. "+" gives "a+b", and
	 * prefixed to the single argument for one.
	 */
	public static String createFunctionStringRep(String functionName,
			AggregateExpr ...exprs) {
		if(Util.isValidIdentifier(functionName)) {
			StringBuilder ret = new StringBuilder(functionName);
			ret.append("(");
			for (int i = 0; i < exprs.length; i++) {
				ret.append(exprs[i].getStringRep());
				if (i != exprs.length - 1) {
					ret.append(", ");
				}
			}
			ret.append(")");
			return ret.toString();
		} else {
			// This check runs only with assertions enabled; without it, zero or more than two
			// arguments reach the RuntimeException below.
			assert exprs.length <=2 : functionName +" has more than two arguments";
			if(exprs.length == 2) {
				return exprs[0].getStringRep() + functionName + exprs[1].getStringRep();
			} else if(exprs.length == 1) {
				return functionName + exprs[0];
			}else {
				throw new RuntimeException("Confused number of arguments for non-identifier function");
			}
		}
	}
	
	public abstract static class AggregateFunction extends AggregateExpr {

		/**
		 * Used for display, equality and hashing; hashing calls functionName.hashCode(), so a null
		 * name fails there.
		 */
		private final String functionName;
		public AggregateFunction(String functionName, Location loc,
				CType type, AggregateExpr ... children) {
			super(loc, type, children);
			this.functionName = functionName;
		}
		
		public String getFunctionName() {
			return functionName;
		}
		
		@Override
		public String getNameString() {
			return functionName;
		}
		
		@Override
		public final boolean isAggregateFunction() {
			return true;
		}
		
		@Override
		protected String getStringRepImpl() {
			return createFunctionStringRep(getFunctionName(), getChildrenArray());
		}
		
	    @Override
	    public boolean exprEquals(TypedExpr o)
	    {
	      if (o instanceof AggregateFunction) {
	        AggregateFunction that = (AggregateFunction)o;
	        return super.exprEquals(o) && Objects.equal(functionName, that.functionName);
	      }
	      return false;
	    }
	    
	    /**
	     * Cache for exprHashCode: hashVal is filled on the first call and then returned directly
	     * while computed is true.
	     */
	    private boolean computed = false;
	    private int hashVal = 0;
	    @Override
	    public int exprHashCode() {
	      if(computed) return hashVal;
	      // The parent hash is XORed with the name hash, so functions that differ only in name
	      // usually hash differently.
	      hashVal = super.exprHashCode() ^ functionName.hashCode();
	      computed = true;
	      return hashVal;
	    }
	}
	
	public abstract static class CFunction extends CExpr {

		public CFunction(Location loc, CType type,
				AggregateExpr ... children) {
			super(loc, type, children);
		}

		@Override
		protected String getStringRepImpl() {
			return createFunctionStringRep(getFunctionName(), getChildrenArray());
		}
		
		public abstract String getFunctionName();
		
	    @Override
		public boolean exprEquals(TypedExpr o)
	    {
	      if (o instanceof CFunction)
	      {
	        CFunction that = (CFunction)o;
	        // Names are compared first, and super.exprEquals is consulted only when they match.
	        return Util.equals(getFunctionName(), that.getFunctionName()) && super.exprEquals(o);
	      }
	      return false;
	    }
	    
	    private int hashVal = 0;
	    private boolean computed = false;
	    @Override
	    public int exprHashCode() {
	      if (computed) return hashVal;
	      computed = true;
	      // getFunctionName is called here, so an InstanceNamedCFunction built with a null name
	      // throws at this point.
	      return hashVal = super.exprHashCode() ^ getFunctionName().hashCode();
	    }
	}

	public abstract static class InstanceNamedCFunction extends CFunction {

		private final String functionName;

		protected InstanceNamedCFunction(String functionName,
				Location loc, CType type, AggregateExpr ... children) {
			super(loc, type, children);
			this.functionName = functionName;
		}
		
		@Override
		public String getFunctionName() {
			// A null name is accepted by the constructor but rejected at the first call, with a
			// RuntimeException.
			if( functionName == null ) {
				throw new RuntimeException("this method should never be called");
			}
			return functionName;
		}
		
	}
	
	public abstract static class CCoercedExpr extends CExpr {

		/**
		 * The same expression is passed to super as the only child; this field keeps it for the
		 * string form.
		 */
		private final AggregateExpr from;

		public CCoercedExpr(Location loc, CType type, AggregateExpr from) {
			super(loc, type, from);
			this.from = from;
		}

		@Override
		public boolean isPurelyFunctional() {
			// Always reports true, whatever the child is.
			return true;
		}

		@Override
		protected String getStringRepImpl() {
			// For example, a type printing as "int" over a child "x" gives "int(x)".
			return getType().toString() + "(" + from.getStringRep() + ")"; 
		}
		
	}

}
