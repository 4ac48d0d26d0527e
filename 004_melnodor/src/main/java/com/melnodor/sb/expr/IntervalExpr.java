/*
 * Holds an interval used as a duration: either a constant known while checking types, or an
 * expression whose value lives in a generated field. The first constructor wraps an already built
 * Interval. The second parses the text, checks its type, converts it to the requested type, and
 * declares a field unless the converted expression is a literal. During code generation
 * initializeValue adds the field and stores its first value, reCalculateValue emits code that
 * recomputes it and rejects negatives, and getValue reads either the constant or the field.
 * getIntervalEvaluatedForTypecheck gives the value found while checking types, or null when that
 * evaluation met a field that does not exist.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.HashSet;
import java.util.Optional;

public class IntervalExpr implements LocatedItem {

    /**
     * Types allowed for the parsed expression before any conversion; the second constructor
     * rejects every other type.
     */
    private static final HashSet<CType> VALID_TYPES = new HashSet<CType>();

    static {
        VALID_TYPES.add(CType.DOUBLE);
        VALID_TYPES.add(CType.INT);
        VALID_TYPES.add(CType.LONG);
        VALID_TYPES.add(CType.TIMESTAMP);
    }

    private final LocatedString exprStr;
    private final CType type;
    /**
     * Null when evaluating the expression during type checking hit a field that does not exist.
     */
    private Interval interval;
    /**
     * Null for the constructor that takes a ready Interval; otherwise the parsed expression
     * converted to type.
     */
    private final CExpr expectedTypeExpr;
    /**
     * Null exactly when the value is a constant, which is what isStaticallyEvaluatable tests.
     */
    private final CFieldDecl field;
    /**
     * Set only when there is no field; getValue returns it in that case.
     */
    private final CValue staticValue;
    private final Optional<String> name;

    // Constructor for interval such as 1 Minute. These are statically
    // evaluatable.
    public IntervalExpr(Interval interval) {
        this.staticValue = interval.value();
        this.exprStr = LocUtil.wrap(staticValue.getStringRep());
        this.type = staticValue.getType();
        this.interval = interval;
        this.expectedTypeExpr = null;
        this.field = null;
        this.name = Optional.empty();

    }

    // Constructor for interval such as someField Minutes
    public IntervalExpr(ExprContext exprCtxt, LocatedString exprStr, Optional<String> name, CType type) throws EvalException, ExprException {
        this.exprStr = exprStr;
        this.name = name;
        CExpr cexpr = null;
        try {
            // A parse failure is rethrown as an IntervalFormatException that carries the text's
            // location and keeps the cause.
            cexpr = exprCtxt.parse(exprStr);
        } catch (ExprException e) {
            throw new IntervalFormatException(Msg.format("Invalid interval \"{0}\"", exprStr), exprStr.getLocation(),
                    e);
        }

        // Currently only DOUBLE, INT, LONG and TIMESTAMPS can be used as
        // interval value
        if (!VALID_TYPES.contains(cexpr.getType()))
            throw new IntervalFormatException(Msg.format("{0} type cannot be used as interval value", cexpr.getType()),
                    exprStr.getLocation());

        // Must be set before getExpectedTypeExpr runs, because that method reads type to choose
        // the conversion.
        this.type = type;
        expectedTypeExpr = getExpectedTypeExpr(cexpr, exprCtxt);
        // Follows expectedTypeExpr because maybeCreateFieldDecl tests whether that converted
        // expression is a literal.
        field = maybeCreateFieldDecl();

        if (field == null)
            staticValue = expectedTypeExpr.getStaticCValue();
        else
            staticValue = null;

        try {
            // Evaluates the converted expression with a runtime made for type checking, so the
            // interval can be known before code generation.
            interval = Interval.parse(expectedTypeExpr, exprStr.getLocation(),
                    RuntimeEnv.createForUseDuringTypecheck(exprCtxt, true));
        } catch (GenerationContext.DereferenceNonExistentFieldException e) {
            // Not an error here: the value cannot be known yet, so interval stays null and
            // toString falls back to the text.
            interval = null;
        } catch (StreamBaseException e) {
            throw new EvalException("Error evaluating interval expr", e);
        }

    }

    /**
     * A literal needs no storage, so null is returned; otherwise the field has the converted type
     * and uses name when one was given.
     */
    private CFieldDecl maybeCreateFieldDecl() {
        if (expectedTypeExpr.isLiteral())
            return null;
        return name.isPresent() ? new CFieldDecl(expectedTypeExpr.getType(), name.get(), 1)
                : new CFieldDecl(expectedTypeExpr.getType(), 1);
    }

    public boolean isStaticallyEvaluatable() {
        return field == null;
    }

    /**
     * Picks the conversion in order: a TIMESTAMP value for a non-TIMESTAMP type is an error;
     * matching types return cexpr; a numeric value for TIMESTAMP goes through the seconds
     * function; otherwise Coercer converts it or an error is thrown. For example INT 5 with type
     * TIMESTAMP becomes seconds(5), and INT with type DOUBLE is coerced.
     */
    private CExpr getExpectedTypeExpr(CExpr cexpr, ExprContext exprCtxt) throws IntervalFormatException {
        if (type != CType.TIMESTAMP && cexpr.getType() == CType.TIMESTAMP) {
            throw new IntervalFormatException(
                    Msg.format(" Expected {0}. Found {1} of type {2}.", type, exprStr, CType.TIMESTAMP),
                    exprStr.getLocation());
        }

        if (type == cexpr.getType())
            return cexpr;
        if (type == CType.TIMESTAMP && cexpr.getType() != CType.TIMESTAMP) {
            // Convert the numeric value to a timestamp interval in seconds.
            try {
                // A statically evaluatable value is passed as its constant rather than as the
                // expression.
                return (CExpr) exprCtxt.apply(cexpr.getLocation(), "seconds",
                        cexpr.isStaticallyEvaluatable() ? cexpr.getStaticCValue() : cexpr);
            } catch (ExprException e) {
                throw new IntervalFormatException(
                        Msg.format("\"{0}\" cannot be used as timestamp interval", exprStr), exprStr.getLocation(), e);
            }
        }

        if (!Coercer.canCoerce(cexpr.getType(), type)) {
            throw new IntervalFormatException(
                    Msg.format("Invalid interval {0} for the required type {1}", exprStr, type),
                    exprStr.getLocation());
        }

        return Coercer.coerce(cexpr, type);

    }

    /**
     * Emits nothing for a constant; otherwise adds the field to the class and assigns it the value
     * computed in initCtxt.
     */
    public void initializeValue(CG.ClassDecl containingClass, CG.Expr objRef, GenerationContext initCtxt) {
        if (field != null) {
            field.addTo(containingClass);
            CValue value = expectedTypeExpr.calculate(initCtxt);
            field.select(objRef).assignFrom(initCtxt, value);
        }
    }

    /**
     * Emits code that computes the value into a uniquely named variable, throws EvalException if
     * it compares below zero, and otherwise stores it in the field; -2 throws, while 0 compares
     * equal and is stored. Returns null for a constant.
     */
    public GenerationContext reCalculateValue(GenerationContext genCtxt, CG.Expr objRef) {
        if (field == null)
            return null;

        // Assign to newValue variable.
        CVarDecl newValue = new CVarDecl(expectedTypeExpr.getType(), CG.unique("newValue"), genCtxt,
                expectedTypeExpr.calculate(genCtxt));

        genCtxt = genCtxt.startIf(CG.Op.LT_0(newValue.compareToExpr(expectedTypeExpr.getType().zero(), genCtxt)));
        // This empty block sits in the negative branch ahead of the throw; its context is returned
        // so the caller can add statements that run before the exception.
        CG.Block preErr = new CG.Block();
        genCtxt.add(preErr);
        GenerationContext preErrGen = genCtxt.push(preErr);
        genCtxt.add(
                new CG.Throw(new CG.New(EvalException.class, new CG.Expr[]{CG.Op.ADD(CG.literal("Negative interval is not valid"), newValue.toExternalExpression(genCtxt))})));
        genCtxt = genCtxt.addElse();
        // The field is written only in the else branch, so it never receives a negative value from
        // this code.
        field.select(objRef).assignFrom(genCtxt, newValue);
        genCtxt = genCtxt.endIf();
        return preErrGen;
    }

    /**
     * Returns the constant when there is no field; otherwise reads the field from containingObj,
     * or from the current object when containingObj is null.
     */
    public CValue getValue(CG.Expr containingObj) {
        if (field == null)
            return staticValue;
        if (containingObj != null)
            return field.select(containingObj);
        else
            return field.selectThis();
    }

    public LocatedString getExprString() {
        return this.exprStr;
    }

    public CType getType() {
        return type;

    }

    public Location getLocation() {
        return exprStr.getLocation();
    }

    /*
     * Value of the Interval as evaluated during typechecking. If the value
     * cannot be evaluated during typecheck, this returns null.
     */
    public Interval getIntervalEvaluatedForTypecheck() {
        return this.interval;
    }

    @Override
    public String toString() {
        // Uses the evaluated interval when known, else the source text.
        return interval != null ? interval.toString() : String.valueOf(exprStr);
    }
}
