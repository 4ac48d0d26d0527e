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

/**
 * An IntervalExpr encapsulates an interval of data represented as an expression. 
 * The value of the expression must be of type double, int, long or timestamp.
 * Literal expressions are evaluated statically; other expressions are stored in a
 * generated field and recalculated at runtime. The expression is coerced to the
 * required interval type.
 */
public class IntervalExpr implements LocatedItem{

    private static final HashSet<CType> VALID_TYPES = new HashSet<CType>(); 

    static {
            VALID_TYPES.add(CType.DOUBLE);
            VALID_TYPES.add(CType.INT);
            VALID_TYPES.add(CType.LONG);
            VALID_TYPES.add(CType.TIMESTAMP);
    }

    private final LocatedString exprStr;
    private final CType type;
    private Interval interval;      // eagerly-computed interval for initial evaluation only, as it will still reference any variable expressions
    private final CExpr expectedTypeExpr;
    private final CFieldDecl field;
    private final CValue staticValue;
    private final Optional<String> name;

    /** Construct IntervalExpr object with static interal value as a CValue object. */
    public IntervalExpr(Interval interval) {
        // Built from an already known value, so there is no field and it is always statically
        // evaluatable.
        this.staticValue = interval.value();
        this.exprStr = LocUtil.wrap(this.staticValue.getStringRep());
        this.type = this.staticValue.getType();
        this.interval = interval;
        this.expectedTypeExpr = null;
        this.field = null;
        this.name = Optional.empty();
    }

    /**
     * Creates a new interval expression object, parsing the specified string expression within the given context.
     * @param exprCtxt  The context for parsing the expression.
     * @param exprStr   The string expression.
     * @param name      optional name for the generated field
     * @param type      The expected result type.
     * @throws EvalException 
     * @throws ExprException 
     */
    public IntervalExpr(ExprContext exprCtxt, LocatedString exprStr, Optional<String> name, CType type) throws EvalException, ExprException {
        this.exprStr = exprStr;
        this.name = name;
        
        CExpr cexpr = null;
        try {
            cexpr = exprCtxt.parse(exprStr);
        } catch (ExprException e) {
            throw new IntervalFormatException(
                    Msg.format("Invalid interval \"{0}\"", exprStr),
                    exprStr.getLocation(), e);
        }
        // Checks the parsed type, before any conversion to the requested interval type.
        if (!VALID_TYPES.contains(cexpr.getType())) {
            throw new IntervalFormatException(Msg.format("{0} type cannot be used as interval value", cexpr.getType()), exprStr.getLocation());
        }

        this.type = type;

        this.expectedTypeExpr = getExpectedTypeExpr(cexpr, exprCtxt);
        this.field = maybeCreateFieldDecl();
        // Exactly one of field and staticValue is set, and getValue relies on that.
        if (this.field == null) {
            this.staticValue = this.expectedTypeExpr.getStaticCValue();
        } else {
            this.staticValue = null;
        }

        try {
            // Evaluated once for typecheck only; it still refers to any variable parts, so runtime
            // code must use getValue.
            this.interval = Interval.parse(expectedTypeExpr, exprStr.getLocation(), RuntimeEnv.createForUseDuringTypecheck(exprCtxt, true));
        } catch (GenerationContext.DereferenceNonExistentFieldException e) {
            // An expression that reads a field unavailable at typecheck leaves this null.
            this.interval = null; // not evaluatable at typecheck time
        } catch (StreamBaseException e) {
            throw new EvalException("Error evaluating interval expr", e);
        }
    }

    private CFieldDecl maybeCreateFieldDecl() {
        // A literal needs no generated field; its value is read statically.
        if (this.expectedTypeExpr.isLiteral()) {
            return null;
        }
        return this.name.isPresent() ? new CFieldDecl(this.expectedTypeExpr.getType(), this.name.get(), 1) :
            new CFieldDecl(this.expectedTypeExpr.getType(), 1);        
    }

    public boolean isStaticallyEvaluatable() {
        return this.field == null;
    }

    /**
     * Converts the parsed expression to the required interval type, applying
     * seconds() for timestamp intervals or coercion otherwise.
     * @param cexpr  The parsed typed expression.
     * @param exprCtxt  The context for parsing the expression.
     * @return  The resulting expression.
     * @throws IntervalFormatException
     */
    private CExpr getExpectedTypeExpr(CExpr cexpr, ExprContext exprCtxt) throws IntervalFormatException {
        // A timestamp value may only feed a timestamp interval; no coercion turns it into a
        // number.
        if ((this.type != CType.TIMESTAMP) && cexpr.getType() == CType.TIMESTAMP) {
            throw new IntervalFormatException(
                    Msg.format(" Expected {0}. Found {1} of type {2}.", 
                                    this.type, exprStr, CType.TIMESTAMP),
                                    exprStr.getLocation());
        }

        if (this.type == cexpr.getType()) {
            return cexpr;
        } 

        if ((this.type == CType.TIMESTAMP) && (cexpr.getType() != CType.TIMESTAMP)) {
            try {
                // A numeric value for a timestamp interval goes through seconds(). A statically
                // evaluatable operand is passed as its value so the result can stay literal and
                // need no field.
                return (CExpr)exprCtxt.apply(cexpr.getLocation(), "seconds", cexpr.isStaticallyEvaluatable() ? cexpr.getStaticCValue()
                        : cexpr);
            } catch (ExprException e) {
                throw new IntervalFormatException(Msg.format("\"{0}\" cannot be used as timestamp interval", this.exprStr), this.exprStr.getLocation(), e);
            }
        }

        if (!Coercer.canCoerce(cexpr.getType(), this.type)) {
            throw new IntervalFormatException(Msg.format("Invalid interval {0} for the required type {1}", this.exprStr, this.type), this.exprStr.getLocation());
        }
        return Coercer.coerce(cexpr, this.type);
    }

    public void initializeValue(CG.ClassDecl containingClass, CG.Expr objRef, GenerationContext initCtxt) {
        // Static intervals add no field and no initialization code.
        if (this.field != null) {
            this.field.addTo(containingClass);
            CValue value = this.expectedTypeExpr.calculate(initCtxt);
            this.field.select(objRef).assignFrom(initCtxt, value);
        }
    }

    /**
     * @param genCtxt  obj ref context for where the calculated new value should be stored
     * @param objRef  ref within genCtxt object for use by calculating inner expression, may be null
     */
    public GenerationContext reCalculateValue(GenerationContext genCtxt, CG.Expr objRef) {
        // A static interval has nothing to recalculate, so callers must accept a null context.
        if (this.field == null) {
            return null;
        }

        CVarDecl newValue = new CVarDecl(this.expectedTypeExpr.getType(), CG.unique("newValue"), genCtxt, this.expectedTypeExpr.calculate(genCtxt));
        // Guards every runtime recalculation: a value below the type's zero throws EvalException
        // with the value appended to the message, so the field never holds a negative interval
        // after a recalculation.
        genCtxt = genCtxt.startIf(CG.Op.LT_0(newValue.compareToExpr(this.expectedTypeExpr.getType().zero(), genCtxt)));

        CG.Block preErr = new CG.Block();
        genCtxt.add(preErr);
        GenerationContext preErrGen = genCtxt.push(preErr);

        genCtxt.add(new CG.Throw(new CG.New(EvalException.class, new CG.Expr[]{CG.Op.ADD(CG.literal("Negative interval is not valid"), newValue.toExternalExpression(genCtxt))})));

        genCtxt = genCtxt.addElse();

        this.field.select(objRef).assignFrom(genCtxt, newValue);

        genCtxt = genCtxt.endIf();
        // Returns a context for the block that sits inside the negative branch ahead of the throw,
        // so a caller can add code that runs only when the value is rejected, before the exception
        // is raised.
        return preErrGen;
    }

    public CValue getValue(CG.Expr containingObj) {
        if (this.field == null) {
            return this.staticValue;
        }
        // A null containing object reads the field from the generated class itself.
        if (containingObj != null) {
            return this.field.select(containingObj);
        }
        return this.field.selectThis();
    }

    public LocatedString getExprString() {
        return this.exprStr;
    }

    public CType getType() {
        return this.type;
    }

    @Override
    public Location getLocation() {
        return this.exprStr.getLocation();
    }
    
    /**
     * The interval evaluated to an Interval object at typecheck time, or null if it references 
     * variables that can't be evaluated at typecheck time.
     */
    public Interval getIntervalEvaluatedForTypecheck() {
        return this.interval;
    }
    
    @Override
    public String toString() {
        return interval != null ? interval.toString() : exprStr.toString();
    }
}
