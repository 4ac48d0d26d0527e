/*
 * Defines two string functions, systemenv and systemproperty, that generate a call to the EvalUtil
 * method named by each instance, passing a name and an optional default. score accepts one or two
 * arguments that can each be coerced to STRING. instantiate builds a STRING expression whose value
 * comes from that runtime call.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public abstract class SystemStringOp extends COp {
    /**
     * Each constant supplies only the EvalUtil method name and the function name; scoring and code
     * generation are shared.
     */
    public final static SystemStringOp ENVIRONMENT = new SystemStringOp() {
        @Override
        protected String getEvalUtilFunctionName() { return "systemEnv"; }
        
		@Override
		public String getFunctionName() { return "systemenv"; }
    };

    public final static SystemStringOp PROPERTY = new SystemStringOp() {
        @Override
        protected String getEvalUtilFunctionName() { return "systemProperty"; }
        
		@Override
		public String getFunctionName() { return "systemproperty"; }
    };

    @Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
        // The score is the sum of the arguments' coercion ratings to STRING; it is Long.MAX_VALUE
        // if the count is outside 1..2 or any argument cannot be coerced. For example, ratings 0
        // and 2 give 2.
        if (args.length >= 1 && args.length <= 2) {
            long score = Coercer.rateCoercion(args[0].getType(), CType.STRING);
            if (score == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            } else {
                if (args.length > 1) {
                    long arg1Score = Coercer.rateCoercion(args[1].getType(), CType.STRING);
                    if (arg1Score == Long.MAX_VALUE) {
                        return Long.MAX_VALUE;
                    } else {
                        score += arg1Score;
                    }
                }
                return score;
            }
        } else {
            return Long.MAX_VALUE;
        }
    }
    
    
	@Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, final AggregateExpr[] args) throws ExprException {
        AggregateExpr rslt = 
                new CopBasedCExpr(loc, ctxt, CType.STRING, args) {

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                List<CG.Expr> cgArgs = new ArrayList<CG.Expr>();
                    
                final CValue sysName = args[0].calculate(genCtxt);
                // A string value may consist of several component expressions, and all of them are
                // passed on, so the generated call's argument count follows the string
                // representation rather than the function's argument count.
                Util.addAll(cgArgs, sysName.componentRefs());
                    
                if (this.getChildCount() == 2) {
                    final CValue defVal = args[1].calculate(genCtxt);
                    Util.addAll(cgArgs, defVal.componentRefs());
                }
                CVarDecl ret = new CVarDecl(this.getLocation(), CType.STRING);
                ret.addTo(genCtxt);
                CG.Expr[] cgArgArray = cgArgs.toArray(new CG.Expr[cgArgs.size()]);
                ret.assignFrom(genCtxt, StrGen.toCV(CG.staticCall(EvalUtil.class, SystemStringOp.this.getEvalUtilFunctionName(), cgArgArray)));
                return ret;
            }

			@Override
			public boolean isPurelyFunctional() {
				return false;
			}
            
        };
        return rslt;
    } 

    protected abstract String  getEvalUtilFunctionName();
}
