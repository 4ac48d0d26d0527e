/*
 * Generates the code for the parsecsv expression function, which parses a CSV string into a tuple
 * of the first argument's schema. The score method decides whether a call fits, and instantiate
 * builds an expression whose calculateImpl emits Java code. That code keeps one
 * ParseCSVFunctionHelper per expression in a field of the generated class. It creates the helper
 * on first use and applies any options tuple, then fills a fresh tuple from the CSV text on every
 * evaluation. A null CSV string yields a null result, and StreamBaseException from parsing is
 * rethrown as EvalException.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * Parses a CSV string and returns a Tuple with the given schema.
 * 
 * Signature: (tuple, optionsTuple, CSVString)
 */
public class ParseCSVOp extends COp {
    
    public ParseCSVOp() {
        super();
    }
    
    @Override
    protected String getFunctionName() {
        return "parsecsv";
    }
    
    
    @Override
    public AggregateExpr instantiate(Location loc, 
                                     ExprContext ctxt, 
                                     AggregateExpr[] args) throws ExprException {
        
        // The result type is the first argument's type, so that argument only supplies the output
        // schema. Only the options (child 1) and CSV text (child 2) are read when generating code.
        return new COp.CopBasedCExpr(loc, ctxt, args[0].getType(), args) {
            /* (non-Javadoc)
             * @see com.melnodor.sb.expr.op.COp.CopBasedCExpr#calculateImpl(com.melnodor.sb.expr.GenerationContext)
             */
            @Override
            public CValue calculateImpl(GenerationContext genCtxt) {
                // The cast holds for calls accepted by score, which gives Long.MAX_VALUE to any
                // call whose first argument is not a tuple.
                CTupleType tupleType = (CTupleType) getType();
                Schema schema = tupleType.getSchema();

                AggregateExpr optionsTuple = getChild(1);
                
                // The parser helper is a field of the enclosing generated class rather than a
                // local, so it survives between evaluations. CG.unique keeps the field names apart
                // when one class holds several parsecsv expressions.
                CG.FieldDecl csvparser = new CG.FieldDecl(ParseCSVFunctionHelper.class, 
                                                          CG.unique("csvparser"), 2);
                genCtxt.getEnclosingClass().add(csvparser);

                // Holds the converted result. It is declared before the null check so that the
                // null-input branch can set it to null.
                CVarDecl ret = new CVarDecl(tupleType, 
                                            AppGenUtil.mangleUnique("retTuple"));
                ret.addTo(genCtxt);
                
                // The CSV argument is coerced to string first, so any type that score rated as
                // coercible to string is accepted here.
                CValue csvIn = Coercer.coerce(getChild(2), CType.STRING).calculate(genCtxt);
                // return null on null input
                genCtxt = ExprUtil.genHandleNullCase(genCtxt, csvIn.nullExpr(), ret);

                CG.Try tryStmt = new CG.Try();
                genCtxt.add(tryStmt);
                
                // Everything that can throw while creating or using the parser goes inside this
                // try block, so the exception promotion below covers it.
                CG.Block predBlock = tryStmt.block;

                GenerationContext innerCtxt = genCtxt.push(predBlock);
                
                // A new tuple of the output schema is created on each evaluation, and parseCSV
                // fills it in place.
                CG.VarDecl tupleExpr = 
                    new CG.VarDecl(Tuple.class, null, CG.literal(schema).call("createTuple"));
                predBlock.add(tupleExpr);
                
                // The helper is built only while the field is still null, which in practice means
                // the first evaluation. A null options argument creates it with no options schema.
                GenerationContext ifCtxt = innerCtxt.startIf(csvparser.ref().isNull());
                
                if (optionsTuple.getType() instanceof CNullType) {
                    ifCtxt.add(csvparser.assign(new CG.StaticMethodCall(ParseCSVFunctionHelper.class,
                                                                        "create",
                                                                        CG.literal(schema),
                                                                        CG.Null)));
                } else {
                    Schema optionsSchema = ((CTupleType) optionsTuple.getType()).getSchema();
                
                    ifCtxt.add(csvparser.assign(new CG.StaticMethodCall(ParseCSVFunctionHelper.class, 
                                                                        "create", 
                                                                        CG.literal(schema),
                                                                        CG.literal(optionsSchema))));
 
                    // Options are applied once, right after the helper is created, using the
                    // options tuple evaluated in this branch.
                    ifCtxt.add(new CG.MethodCall(csvparser, 
                                                 "setOptions", 
                                                 optionsTuple.calculate(ifCtxt).
                                                              toExternalExpression(ifCtxt)));
                    
                }
                
                // This else branch runs on every later evaluation, when the helper already exists.
                GenerationContext elseCtxt = ifCtxt.addElse();
                
                // If the optionsTuple is not statically evaluatable (ie. it's an expression)
                // then go ahead and set up the options anyway
                if (!(optionsTuple.getType() instanceof CNullType) && 
                     !optionsTuple.isStaticallyEvaluatable()) {
                    
                    elseCtxt.add(new CG.MethodCall(csvparser, 
                                                   "setOptions", 
                                                   optionsTuple.calculate(elseCtxt).
                                                                toExternalExpression(elseCtxt)));
                }
                
                CG.Expr csvInCG = StrGen.toCG(csvIn);
    
                // Fills tupleExpr from the CSV text. This call is added after the if/else, so the
                // helper is always set by the time it runs.
                predBlock.add(new CG.MethodCall(csvparser, "parseCSV", tupleExpr, csvInCG));
                
                // A StreamBaseException thrown inside the try, for example by parseCSV, becomes an
                // EvalException for the expression runtime.
                tryStmt.promoteException (StreamBaseException.class, EvalException.class);
                
                // Converts the runtime Tuple into the expression's internal tuple form, reporting
                // conversion failures as EvalException.
                ret.assignFrom(innerCtxt,
                               tupleType.fromExternalExpression(innerCtxt,
                                                                tupleExpr,
                                                                EvalException.class));
                
                return ret;
            }

            /* (non-Javadoc)
             * @see com.melnodor.sb.expr.op.COp.CopBasedCExpr#isPurelyFunctional()
             */
            @Override
            public boolean isPurelyFunctional() {
                // Returns true: the helper field is reused between evaluations, but the result
                // depends only on the arguments.
                return true;
            }
        };
   }

    /* (non-Javadoc)
     * @see com.melnodor.sb.expr.op.OpScoreFunction#score(com.melnodor.sb.expr.TypedExpr[], boolean)
     */
    @Override
    public long score (TypedExpr[] args, boolean canCoerceAll) {
        // needs at least the tuple, options and CSV string arguments
        if (args.length < 3) {
            // Long.MAX_VALUE marks this operator as unusable for the call. With fewer than three
            // arguments there is no CSV string to parse.
            return Long.MAX_VALUE;
        }
        
        // the 1st arg must be a tuple and the 2nd a tuple or null
        if (!(args[0].getType() instanceof CTupleType) ||
             !((args[1].getType() instanceof CNullType) ||
               (args[1].getType() instanceof CTupleType))) {
            return Long.MAX_VALUE;
        }
        
        // For an accepted shape, the score is the cost of coercing the third argument to string,
        // so a call that needs no coercion rates better.
        return Coercer.rateCoercion(args[2].getType(), CType.STRING);
    }
}
