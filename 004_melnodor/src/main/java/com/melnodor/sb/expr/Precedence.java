package com.melnodor.sb.expr;

/** Defines a set of Longwood-specific operator precedence values.
 *
 * These values are used to compute the <code>priority</code> of {@link SBExpr} objects,
 * which define the order in which expressions should print their operators.
 * For example, "a+b*c" must parse in its canonical form as
 * <code> PlusExpr(a, TimesExpr(b, c)) </code> because the TimesExpr has
 * higher priority associated with its internal operator ("*") than the PlusExpr has
 * for "+".
 */
public class Precedence {
    /** Precedence entry for {@link SBExpr}. */
    public static final double ANY_EXPR = 0;

    /** An "AS" phrase. */
    public static final double AS = 10;
    /** Branch expressions. */
    public static final double BRANCH = 20;

    /** OR */
    public static final double OR = 30;

    /** AND */
    public static final double AND = 40;

    /** General infix operators */
    public static final double GENERAL_INFIX = 45;

    /** Not equal */
    public static final double NEQ = 50;

    /** Equality */
    public static final double EQ = 55;

    /** Relational operations */
    public static final double REL = 60;

    /** Math plus and minus */
    public static final double ADD = 70;

    /** Math times and divide */
    public static final double MULT = 80;

    /** All unary operators */
    public static final double UNARY = 100;

    /** Stuff after a dereference like .a or [5] */
    public static final double MEMBER_REF = 110;

    /** Literals, function expressions and other non-decomposable leaf expressions */
    public static final double ATOMIC = Double.MAX_VALUE;
}
