/*
 * String-typed function nodes whose value comes from the generated module object. Subclasses
 * supply doGetName, and calculateImpl wraps the resulting expression as a STRING value.
 * GetModuleClassName generates a call that reads the module's runtime class name, or uses the
 * literal "<UNKNOWN>" when the generation context has no module expression. Evaluating the current
 * value directly returns "<UNKNOWN>" instead of throwing when that evaluation fails.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * getModuleGeneratedClassName()
 */
public abstract class GetGeneratedNameFunctions extends AbstractAggregateExprs.CFunction {

    @SuppressWarnings("serial")
    public static class GetModuleClassName extends GetGeneratedNameFunctions {
        private final CG.Expr UNKNOWN = CG.literal("<UNKNOWN>");
        public final static String NAME = "getModuleGeneratedClassName";

        public GetModuleClassName(Location loc) {
            super(loc);
        }

        @Override
        CG.Expr doGetName(GenerationContext block) {
            CG.Expr modExpr = block.getModule();
            // Some generation contexts have no module expression, so a fixed placeholder string is
            // used instead.
            if (modExpr == null) {
                return UNKNOWN;
            }
            return modExpr.call("getClass").call("getName");
        }

        @Override
        public String getFunctionName() {
            return NAME;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)  throws ExprException{
            // The node has no children, so the same instance serves as the copy.
            return this;
        }
    }

    GetGeneratedNameFunctions(Location loc) {
        super(loc, CType.STRING);
    }

    /**
     * This form takes one child argument; GetModuleClassName uses the form with no children.
     */
    GetGeneratedNameFunctions(Location loc, AggregateExpr eventflowName) {
        super(loc, CType.STRING, eventflowName);
    }

    abstract CG.Expr doGetName(GenerationContext block);

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        // Any exception is logged at debug level and replaced by "<UNKNOWN>"; EvalException and
        // ExprException are caught here too.
        try {
            return super.calculateCurrentValue(env);
        } catch (Exception e) {
            Msg.debug(e);
            return "<UNKNOWN>";
        }  
    }
    
    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.STRING.fromExternalExpression(block, doGetName(block));
    }

    @Override
    public boolean isModuleInstanceRequired() {
        return true;
    }

}
