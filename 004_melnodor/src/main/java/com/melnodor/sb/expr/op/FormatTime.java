/*
 * Builds the format_time expression node, which generates code that formats a timestamp using a
 * SimpleDateFormat obtained from Util.newDateFormat. The constructors build a throwaway formatter
 * from whichever arguments are constants, so a bad pattern or zone fails with an ExprException
 * that carries the source location. calculateImpl emits the null checks, then either a cached
 * formatter when every format argument is constant or a formatter created on each evaluation, and
 * finally calls format on the timestamp converted to a Date.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * format_time(timestamp, format [, timezone]): formats a timestamp as a string.
 * Static format and timezone arguments are validated at construction time.
 */
public class FormatTime extends AbstractAggregateExprs.CFunction {

    /**
     * IllegalArgumentException, EvalException and NullPointerException (for example a constant
     * null format) from the trial build are all rethrown with the location.
     */
    public FormatTime(Location loc, AggregateExpr data, AggregateExpr formatExpr) throws ExprException {
        super(loc, CType.STRING, data, formatExpr);
        if (formatExpr.isStaticallyEvaluatable()) {
            try {
                Util.newDateFormat((String)formatExpr.getStaticValue());
            } catch (IllegalArgumentException e) {
                throw new ExprException(loc, e);
            } catch (EvalException e) {
                throw new ExprException(loc, e);
            } catch (NullPointerException e) {
                throw new ExprException(loc, e);
            }
        }
    }

    /**
     * With both arguments constant, the format and the zone are checked together; with only the
     * format constant, only the format is checked; with a non-constant format nothing is checked,
     * even when the zone is a constant.
     */
    public FormatTime(Location loc, AggregateExpr data, AggregateExpr formatExpr, AggregateExpr timezoneID) throws ExprException {
        super(loc, CType.STRING, data, formatExpr, timezoneID);
        if (formatExpr.isStaticallyEvaluatable()) {
            if (timezoneID.isStaticallyEvaluatable()) {
                try {
                    Util.newDateFormat((String)formatExpr.getStaticValue(),
                        (String)timezoneID.getStaticValue());
                } catch (IllegalArgumentException e) {
                    throw new ExprException(loc, e);
                } catch (EvalException e) {
                    throw new ExprException(loc, e);
                } catch (NullPointerException e) {
                    throw new ExprException(loc, e);
                }
            } else {
                try {
                    Util.newDateFormat((String)formatExpr.getStaticValue());
                } catch (IllegalArgumentException e) {
                    throw new ExprException(loc, e);
                } catch (EvalException e) {
                    throw new ExprException(loc, e);
                } catch (NullPointerException e) {
                    throw new ExprException(loc, e);
                }
            }
        }
    }
    
    
    @Override
    public String getFunctionName() {
        return "format_time";
    }
    
    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // The output variable is declared before the branches so the null branch and the
        // formatting branch both assign it.
        CVarDecl out = new CVarDecl(getLocation(), getType()).add(block);
        
        CValue dataValue = getChild(0).calculate(block);
        CValue fmtValue = getChild(1).calculate(block);
        
        CG.If ifstmt = new CG.If().addTo(block);
        // A null timestamp or a null format gives a null result without building a formatter.
        CG.StmtContainer nullBlock = ifstmt.addCondition(CG.Op.OR(
            dataValue.nullExpr(),
            fmtValue.nullExpr()
        ));
        out.setNull(nullBlock);
        
        // All later code is generated inside the else block, so it only runs when both values are
        // non-null.
        block = block.push(ifstmt.elseBlock);
        CG.Expr timeFormatExpr;
        if (getChildCount() == 3) {
            CValue tzValue;
            tzValue = getChild(2).calculate(block);
            
            // A null timezone also yields null; the formatter is only built in the nested else.
            block = block.startIf(tzValue.nullExpr());
            out.setNull(block);
            block = block.addElse();
            
            CG.Expr newDateFormatExpr = new CG.StaticMethodCall(Util.class, "newDateFormat", 
                StrGen.toCG(fmtValue), StrGen.toCG(tzValue));
            
            // a constant format can be built once and cached
            if (fmtValue.isStaticallyEvaluatable() && tzValue.isStaticallyEvaluatable()) {
                timeFormatExpr = block.addCachedState(SimpleDateFormat.class, newDateFormatExpr);
            } else {
                // For a non-constant format the variable starts as null, and its construction is
                // wrapped in a generated try/catch on every evaluation.
                CG.VarDecl dateFormatDecl = block.addVariable(SimpleDateFormat.class, "dateFormatDecl", CG.Null);
                block.add(CG.wrapInTryCatch(dateFormatDecl.assign(newDateFormatExpr), null, false));
                timeFormatExpr = dateFormatDecl;
            }
        } else {
            CG.Expr newDateFormatExpr = new CG.StaticMethodCall(Util.class, "newDateFormat", StrGen.toCG(fmtValue));
            
            if (fmtValue.isStaticallyEvaluatable()) {
                timeFormatExpr = block.addCachedState(SimpleDateFormat.class, newDateFormatExpr);
            } else {
                CG.VarDecl dateFormatDecl = block.addVariable(SimpleDateFormat.class, "dateFormatDecl", CG.Null);
                block.add(CG.wrapInTryCatch(dateFormatDecl.assign(newDateFormatExpr), null, false));
                timeFormatExpr = dateFormatDecl;
            }
        }
        
        // The timestamp is converted to its external form and then to a Date before format is
        // called.
        CG.MethodCall timeString = timeFormatExpr.call("format", 
            dataValue.toExternalExpression(block).call("toDate"));
        out.assignFrom(block, StrGen.toCV(timeString));
        return out;
    }

    @Override
    public FormatTime copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // A child count of two picks the two-argument constructor; any other count uses the first
        // three children.
        if (children.size() == 2) {
            return new FormatTime(getLocation(), children.get(0), children.get(1));
        } else {
            return new FormatTime(getLocation(), children.get(0), children.get(1), children.get(2));
        }
    }
}
