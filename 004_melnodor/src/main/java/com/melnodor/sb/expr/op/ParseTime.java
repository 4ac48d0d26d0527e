/*
 * Generates the code for parse_time, which turns a string into a timestamp using a
 * java.text.SimpleDateFormat pattern, optionally with a locale built from language, region and
 * variant. calculateImpl emits a null check on the data and format, then builds the formatter. The
 * formatter is registered as cached state when the pattern, and the locale if given, are constant;
 * otherwise a new one is built per evaluation. Finally it parses the string to milliseconds, and a
 * ParseException becomes EvalException. genLocale supplies the locale and reports through a
 * one-element array whether that locale is constant.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Converts a String timestamp into a Timestamp object
 */
public class ParseTime extends AbstractAggregateExprs.CFunction {
    
    private static final boolean DEBUG = false;

    /**
     * Two-argument form: the data string and the format pattern, using the default locale.
     */
    public ParseTime(Location loc, AggregateExpr data, AggregateExpr formatString) {
        super(loc, CType.TIMESTAMP, data, formatString);
    }

    /**
     * Five-argument form: the three extra children are the language, region and variant passed to
     * java.util.Locale.
     */
    public ParseTime(Location loc, AggregateExpr data, AggregateExpr formatString, AggregateExpr language, AggregateExpr region, AggregateExpr variant) {
        super(loc, CType.TIMESTAMP, data, formatString, language, region, variant);
    }

    @Override
    public String getFunctionName() {
        return "parse_time";
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    /*
     * @see com.melnodor.sb.expr.AggregateExpr#calculateImpl(com.melnodor.sb.expr.GenerationContext)
     */
    @Override
    protected CValue calculateImpl(GenerationContext block) {    
        // The output variable is declared before the if statement so that both the null branch and
        // the parse branch can assign it.
        CVarDecl out = new CVarDecl(getLocation(), getType()).add(block);
        
        CValue dataValue = getChild(0).calculate(block);	
        CValue fmtValue = getChild(1).calculate(block);
        
        CG.If ifstmt = new CG.If().addTo(block);
        // If either the data or the format is null, the result is null and nothing is parsed.
        CG.StmtContainer nullBlock = ifstmt.addCondition(CG.Op.OR(dataValue.nullExpr(), fmtValue.nullExpr()));
        out.setNull(nullBlock);
        
        // All remaining code, including the formatter setup and the parse, is generated inside the
        // else branch.
        block = block.push(ifstmt.elseBlock);
        
        CG.VarDecl timeFormatDecl = null;
        CG.Expr fmtExpr = fmtValue.toExternalExpression(block);
        
        if (fmtValue.isStaticallyEvaluatable()) {
            if (getChildCount() > 2) {
                // The one-element array is an out-parameter: genLocale sets it to true when
                // language, region and variant are all statically evaluatable.
                boolean[] localeConst = new boolean[1];
                CG.Expr localeDecl = genLocale(block, getChild(2), getChild(3), getChild(4), localeConst);
                // genLocale returns null when a constant locale part is null or could not be
                // evaluated. The generated code then always sets the result to null and throws
                // EvalException, since the condition CG.Null.isNull() is always true.
                if (localeDecl == null) {
                    timeFormatDecl = block.addVariable(java.text.SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                    Msg.warn("Locale info is null");
                    block = block.startIf(CG.Null.isNull());
                    out.setNull(block);
                    block.add(new CG.Throw(EvalException.class, "Locale info is null"));
                    block = block.endIf();
                } else if (localeConst[0]) {
                    // A constant pattern with a constant locale uses addCachedState instead of a
                    // per-evaluation local variable, so one formatter instance is registered for
                    // the expression.
                    timeFormatDecl = block.addCachedState(java.text.SimpleDateFormat.class, 
                            new CG.New(java.text.SimpleDateFormat.class, new CG.Expr[] {fmtExpr, localeDecl}), true);
                    block = block.startIf(timeFormatDecl.isNull());
                    block.add(CG.wrapInTryCatch(new CG.New(java.text.SimpleDateFormat.class, new CG.Expr[] {fmtExpr, localeDecl}), null, false));
                    block = block.endIf();
                } else {
                    // The locale is computed at runtime, so a new formatter is built on every
                    // evaluation, with its construction wrapped in try/catch.
                    timeFormatDecl = block.addVariable(java.text.SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                    block.add(CG.wrapInTryCatch(timeFormatDecl.assign(new CG.New(java.text.SimpleDateFormat.class, new CG.Expr[] {fmtExpr, localeDecl})), null, false));
                }
            } else {
                // A constant pattern without a locale is handled like the constant-locale case,
                // but uses the default-locale SimpleDateFormat constructor.
                timeFormatDecl = block.addCachedState(java.text.SimpleDateFormat.class, 
                        new CG.New(java.text.SimpleDateFormat.class, new CG.Expr[] {fmtExpr}), true);
                block = block.startIf(timeFormatDecl.isNull());
                block.add(CG.wrapInTryCatch(new CG.New(java.text.SimpleDateFormat.class, new CG.Expr[] {fmtExpr}), null, false));
                block = block.endIf();
            }
        } else {
            // A pattern that is not constant is stored in a local String, and the formatter is
            // always rebuilt per evaluation whether or not a locale is given.
            fmtExpr = block.addVariable(String.class, "formatStr", fmtValue.toExternalExpression(block));
            if (getChildCount() > 2){
                // The constness flag is ignored here, because the pattern itself is dynamic.
                CG.Expr localeDecl = genLocale(block, getChild(2), getChild(3), getChild(4), new boolean[1]);
                if (localeDecl == null) {
                    timeFormatDecl = block.addVariable(java.text.SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                    Msg.warn("Locale info is null");
                    block = block.startIf(CG.Null.isNull());
                    out.setNull(block);
                    block.add(new CG.Throw(EvalException.class, "Locale info is null"));
                    block = block.endIf();
                } else {
                    timeFormatDecl = block.addVariable(java.text.SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                    block.add(CG.wrapInTryCatch(timeFormatDecl.assign(new CG.New(java.text.SimpleDateFormat.class, new CG.Expr[] {fmtExpr, localeDecl})), null, false));
                }
            } else {
                timeFormatDecl = block.addVariable(java.text.SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                block.add(CG.wrapInTryCatch(timeFormatDecl.assign(new CG.New(java.text.SimpleDateFormat.class, new CG.Expr[] {fmtExpr})), null, false));
            }
        }
        
        CG.Try parseTry = new CG.Try();
        // SimpleDateFormat.parse yields a Date, and getTime gives milliseconds since the epoch.
        // Timestamp_msecs_absolute turns those into a timestamp.
        CG.MethodCall date = timeFormatDecl.call("parse", dataValue.toExternalExpression(block));
        CG.MethodCall msecs = date.call("getTime");
        CG.StaticMethodCall timestamp = new CG.StaticMethodCall(TimestampOps.class,
        		"Timestamp_msecs_absolute",msecs);
        // Text that does not match the pattern raises ParseException, which is promoted to
        // EvalException.
        parseTry.promoteException(ParseException.class, EvalException.class);
        
        block.add(parseTry);
        
        // The assignment is placed inside the try block so that a parse failure skips it.
        out.assignFrom(parseTry.block, getType().fromMethodCallOpType(block.push(parseTry.block), timestamp));
        return out;
    }

    /**
     * @param block GenerationContext of block
     * @param langExpr Expression that should evaluate to the language
     * @param regionExpr Expression that should evaluate to the region
     * @param variantExpr Expression that should evaluate to the variant
     * @param localeConst boolean[1]: set to true if the locale can be determined at compile time
     * @return expression that generates the locale
     */
    private static CG.Expr genLocale(GenerationContext block, AggregateExpr langExpr, AggregateExpr regionExpr, AggregateExpr variantExpr,
            boolean[] localeConst) {
        // All three locale parts are evaluated in the caller's block before the constness check,
        // so their code is emitted even when the method returns null.
        CValue langValue = langExpr.calculate(block);
        CValue regionValue = regionExpr.calculate(block);
        CValue variantValue = variantExpr.calculate(block);
        CG.Expr localeDecl;
        // The assignment inside the condition records constness in localeConst[0] for the caller,
        // even when a null is returned below.
        if (localeConst[0] = langValue.isStaticallyEvaluatable() && regionValue.isStaticallyEvaluatable() && variantValue.isStaticallyEvaluatable()) {
            try {
                // A statically known null in any part makes the locale unusable, and the caller
                // then generates code that always yields null and throws.
                if(langValue.getStaticValue() == null || regionValue.getStaticValue() == null || variantValue.getStaticValue() == null){
                    return null;
                }
            }
            catch (ExprException e) {
                Msg.debug("error while statically eval locale", new Object[] { e });
                return null;
            }
            catch (EvalException e) {
                Msg.debug("error while statically eval locale", new Object[] { e });
                return null;
            }
            // Constant parts produce a single Locale registered through addCachedState.
            localeDecl = block.addCachedState(Locale.class, new CG.New(Locale.class, new CG.Expr[] {langValue.toExternalExpression(block),
                    regionValue.toExternalExpression(block), variantValue.toExternalExpression(block) }), false);
        } else {
            // Dynamic parts are copied into the String locals language, region and variant, and a
            // new Locale is built from them on each evaluation.
            localeDecl = block.addVariable(Locale.class, "localeDecl", 
                new CG.New(Locale.class, new CG.Expr[] {block.addVariable(String.class, "language", langValue.toExternalExpression(block)),
                block.addVariable(String.class, "region", regionValue.toExternalExpression(block)), 
                block.addVariable(String.class, "variant", variantValue.toExternalExpression(block))}));
        }
        return localeDecl;    
    }

    /**
     * @see com.melnodor.sb.expr.AggregateExpr#copyWithDifferentChildren(java.util.List)
     */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Two children rebuild the two-argument form. Any other count must be five, a rule that is
        // checked only when assertions are enabled.
        if (children.size() == 2) {
            return new ParseTime(getLocation(), children.get(0), children.get(1));
        } else {
            assert children.size() == 5 : "wrong arity, expecting 5 but got " + children.size();
            return new ParseTime(getLocation(), children.get(0), children.get(1), children.get(2), children.get(3), children.get(4));
        }
    }
}
