/*
 * Converts between strings and Unicode code points by generating calls to standard Java methods.
 * ToCodePoint reads the code point at a string index, using index 0 when none is given, through
 * String.codePointAt. FromCodePoint turns a code point into a string through Character.toChars and
 * String.valueOf. Each class carries a static COp that scores an argument list, accepting only
 * exact STRING and INT types, and then builds the matching constructor. Both expressions report
 * themselves as purely functional.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

public class AsciiConversions {

    /**
     * Yields the integer code point of a string at an index, for example 65 for toCodePoint("A").
     */
    public static class ToCodePoint extends AbstractAggregateExprs.CFunction {

        public static final String NAME = "toCodePoint";

        public static final COp OP = new COp() {

            @Override
            protected String getFunctionName() {
                return NAME;
            }

            @Override
            public AggregateExpr instantiate(final Location loc, final ExprContext ctxt, final AggregateExpr[] args)
            throws ExprException {
                // Two arguments select the index overload; any other count falls back to the
                // one-argument form, which score admits only for exactly one argument.
                if (args.length == 2) {
                    return new ToCodePoint(loc, args[0], args[1]);
                } else {
                    return new ToCodePoint(loc, args[0]);
                }
            }

            @Override
            public long score(final TypedExpr[] args, final boolean canCoerceAll) {
                // The two-argument case checks the index type and then falls through to the string
                // check. The types must match exactly with no coercion, so a LONG index scores
                // Long.MAX_VALUE.
                switch (args.length) {
                    case 2:
                        if (!CType.INT.equals(args[1].getType())) {
                            return Long.MAX_VALUE;
                        }

                    case 1:
                        if (CType.STRING.equals(args[0].getType())) {
                            return 0;
                        }

                        // Fallthrough

                    default:
                        return Long.MAX_VALUE;
                }
            }
        };

        public ToCodePoint(final Location loc, final AggregateExpr str) {
            super(loc, CType.INT, str);
        }

        public ToCodePoint(final Location loc, final AggregateExpr str, final AggregateExpr idx) {
            super(loc, CType.INT, str, idx);
        }

        @Override
        public String getFunctionName() {
            return NAME;
        }

        @Override
        protected CValue calculateImpl(final GenerationContext genCtxt) {
            final CValue str = getChild(0).calculate(genCtxt);
            // With no index, the first code point is read. With an index, it counts chars, not
            // code points, and an out-of-range value makes String.codePointAt throw at run time.
            final CValue idx = (getChildCount() == 1) ? CValue.literal(0) : getChild(1).calculate(genCtxt);

            final CVarDecl ret = new CVarDecl(getLocation(), getType(), genCtxt);
            return ret.assignFrom(genCtxt, getType(), str.toExternalExpression(genCtxt).call("codePointAt",
                    idx.toExternalExpression(genCtxt)));
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
            // The overload is chosen from this expression's own child count, so the copy keeps the
            // same form as the original.
            if (getChildCount() == 1) {
                return new ToCodePoint(getLocation(), children.get(0));
            }
            return new ToCodePoint(getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * Yields a string holding a single code point. Code points above the basic plane become two
     * chars through Character.toChars, which throws IllegalArgumentException for a value that is
     * not a valid code point.
     */
    public static class FromCodePoint extends AbstractAggregateExprs.CFunction {

        public static final String NAME = "fromCodePoint";

        public static final COp OP = new COp() {

            @Override
            protected String getFunctionName() {
                return NAME;
            }

            @Override
            public AggregateExpr instantiate(final Location loc, final ExprContext ctxt, final AggregateExpr[] args)
            throws ExprException {
                return new FromCodePoint(loc, args[0]);
            }

            @Override
            public long score(final TypedExpr[] args, final boolean canCoerceAll) {
                // Exactly one argument of type INT scores 0, and anything else is rejected.
                if ((args.length == 1) && CType.INT.equals(args[0].getType())) {
                    return 0;
                } else {
                    return Long.MAX_VALUE;
                }
            }
        };

        public FromCodePoint(final Location loc, final AggregateExpr num) {
            super(loc, CType.STRING, num);
        }

        @Override
        public String getFunctionName() {
            return NAME;
        }

        @Override
        protected CValue calculateImpl(final GenerationContext genCtxt) {
            final CValue codepoint = getOnlyChild().calculate(genCtxt);

            final CVarDecl ret = new CVarDecl(getLocation(), getType(), genCtxt);

            // return String.valueOf(Character.toChars(codepoint))
            return ret.assignFrom(genCtxt, getType(), new CG.StaticMethodCall(String.class, "valueOf",
                    new CG.StaticMethodCall(Character.class, "toChars", codepoint.toExternalExpression(genCtxt))));
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
            return new FromCodePoint(getLocation(), children.get(0));
        }

    }

}
