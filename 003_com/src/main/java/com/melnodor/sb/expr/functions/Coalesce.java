/*
 * Function operators that pick one value from a list of arguments. COALESCE takes the first
 * non-null argument, and CATCH_EXCEPTION takes the first argument that evaluates without an
 * exception. COALESCE_RECURSIVE does a field-by-field first-non-null for tuple types and a plain
 * COALESCE otherwise. instantiate finds the common supertype of all argument types and hands it to
 * the chosen Type constant, which builds the expression. The first two kinds each provide a
 * code-generating path (calculateImpl) and a direct evaluation path (calculateCurrentValue).
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class Coalesce extends CFunctionOp {

	private final Type opType;

    public static enum Type {
    	COALESCE {
			@Override
			protected CExpr createExpr(String functionName, Location loc, CType type, AggregateExpr[] args) {
				return new AbstractAggregateExprs.InstanceNamedCFunction(functionName, loc, type, args) {
					@Override
			        protected CValue calculateImpl(GenerationContext genCtxt) {
			            // ret starts as the first argument's value. Each later argument is
			            // evaluated inside its own if-ret-is-null block, so in generated code no
			            // argument after the first non-null one is evaluated.
			            CVarDecl ret = new CVarDecl(getType(), null, genCtxt, getChild(0).calculate(genCtxt));
			
			            // for each subsequent argument, assign it while the result is still null
			            for (int i = 1; i < getChildrenArray().length; i++) {
			                genCtxt = genCtxt.startIf(ret.nullExpr());

			                CValue value = getChild(i).calculate(genCtxt);

			                // cast it to our type
			                ret.assignFrom(genCtxt, 
			                               getType().coerceFrom(value));

			                genCtxt = genCtxt.endIf();
			            }

			            return ret;
			        }

					@Override
			        protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
			            for (AggregateExpr child : getChildren()) {
			            	Object childResult = child.getCurrentValue(env);
			                if (childResult != null) {
			                	// Only result types listed in SUPPORTED_LITERALS are coerced here.
			                	// Other values are returned as the child produced them.
			                	if(CValue.SUPPORTED_LITERALS.contains(getType().getDataType())) {
									return getType().coerceDynamically(childResult, child.getType(), getLocation());
			                	}
			                	return childResult;
			                }
			            }
			            // Reached when every child yields null, or when there are no children.
			            return null;
			        }
			
					@Override
			        public boolean isPurelyFunctional() {
			            return true;
			        }
			
					@Override
			        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			            // The copy keeps this expression's type rather than recomputing a
			            // supertype from the new children.
			            return createExpr(getFunctionName(), 
			                              getLocation(),
			                              getType(),
			                              children.toArray(new AggregateExpr[0]));
			        }
				};
			}
    	},

    	CATCH_EXCEPTION {
			@Override
			protected CExpr createExpr(String functionName, Location loc, CType type, AggregateExpr[] args) {
				return new AbstractAggregateExprs.InstanceNamedCFunction(functionName, loc, type, args) {
					@Override
			        protected CValue calculateImpl(GenerationContext genCtxt) {
			            CVarDecl ret = new CVarDecl(getLocation(), getType());
			            ret.add(genCtxt);
			
			            // Each try's catch block becomes the context for the next argument, so the
			            // tries nest. Argument i+1 runs only if argument i threw, and the first
			            // argument that completes sets ret.
			            for (int i = 0; i < getChildrenArray().length; i++) {
			                CG.Try trystmt = new CG.Try();
			                genCtxt.add(trystmt);
			
			                /*
			                 * need to pretend to throw this exception so that
			                 * java does the right thing but it's actually
			                 * a catch clause on any Exception
			                 */
			                CGUtil.pretendToThrow(EvalException.class, trystmt.block);
			                CValue value = getChild(i).calculate(genCtxt.push(trystmt.block));
			                value = getType().coerceFrom(value);
			                ret.assignFrom(trystmt.block, value);
			                
			                genCtxt = genCtxt.push(trystmt.addCatch(new CG.VarDecl(Exception.class)));
			            }
			            
			            /*
			             * if every argument threw, set to null
			             */
			            ret.setNull(genCtxt);
			            return ret;
			        }

					@Override
					protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
						for (AggregateExpr child : getChildren()) {
							try {
								// Unlike COALESCE, the first child that does not throw
								// EvalException is returned even if its value is null. Other
								// exception types propagate here, whereas the generated catch
								// takes any Exception.
								return child.getCurrentValue(env);
							} catch (EvalException ex) { /* ignore */ };
						}
						return null;
					}
			        
			        @Override
			        public boolean isPurelyFunctional() {
			            return true;
			        }

			        @Override
			        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			            return createExpr(getFunctionName(),
			                              getLocation(),
			                              getType(),
			                              children.toArray(new AggregateExpr[0]));
			        } 
				};
			}
    	},

    	COALESCE_RECURSIVE {
    		/**
    		 * Finds the types for each column in the tuple arguments and
    		 * collects all the corresponding exprs for all arguments
    		 * then recurse on each of these child arrays
    		 *
    		 * For non-tuple types, returns a regular coalesce expr
    		 *
    		 */
			@Override
			protected CExpr createExpr(String functionName, Location loc, CType type, AggregateExpr[] args) {
				// The tuple result is built per field of the supertype's schema. Every argument's
				// type is cast to CTupleType, so each must itself be tuple-typed on this path, and
				// each field is found in each argument by name.
				if(type instanceof CTupleType) {
					CTupleType tupleType = (CTupleType)type;
					Schema s = tupleType.getSchema();
					
			        List<AggregateExpr> resultExprs = new ArrayList<>();

					for(Schema.Field f : s.getFields()) {
						// collect the exprs for each column in the type
						AggregateExpr[] childSelectDeclArgs = new AggregateExpr[args.length];
						
						CType elementType = CUtil.toCType(f);
						for(int j = 0; j < args.length; ++j) {
							// select the proper field for each argument as the child
							CTupleType subType = (CTupleType)args[j].getType();
							Schema.Field subField = subType.getField(f.getName());
							AggregateExpr subExpr = args[j].createSubTupleExpr(subField);
							childSelectDeclArgs[j] = subExpr;
						}
						// singly recursive, should terminate
						resultExprs.add(Type.COALESCE_RECURSIVE.createExpr(functionName, loc, elementType, childSelectDeclArgs));
					}
					// Fields are coalesced independently, so the result can mix fields from
					// different arguments. For example, (a=null, b=2) and (a=1, b=3) give (a=1,
					// b=2).
					return new CTupleExpr(loc, s, resultExprs);
				}
				return Type.COALESCE.createExpr(functionName, loc, type, args);
			}
    	};

    	protected abstract CExpr createExpr(String functionName, Location loc, CType type, AggregateExpr[] args);
    }
	
	
	public Coalesce(String functionName, Type opType) {
		super(functionName);
		this.opType = opType;
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		// The supertype is computed once from all arguments and becomes the result type that every
		// argument is coerced to.
		CType type = Coercer.findSuperType(CUtil.toCTypes(args));
		return opType.createExpr(getFunctionName(), loc, type, args);
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		CType res = Coercer.findSuperType(CUtil.toCTypes(args));
		// Any argument list with a common supertype scores 0. Long.MAX_VALUE is returned when no
		// supertype exists.
		return (res == null) ? Long.MAX_VALUE : 0;
	}
}
