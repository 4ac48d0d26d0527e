package com.melnodor.sb.qt.gen;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Immutable comparison operation used for a Range bound.
 */
public enum RangeBoundOp {
    /**
     * paramValue is the lowercase parameter spelling. sqlOp is null for BEGIN, END and NONE.
     */
    BEGIN ("begin", null),
    LT    ("lt",    "<"),
    LE    ("le",    "<="),
    EQ    ("eq",    "=="),
    EQ_NOT_NULL      ("eq_not_null",   "<=>"),
    GE    ("ge",    ">="),
    GT    ("gt",    ">"),
    END   ("end",   null),
    NONE  ("none",  null);

    /**
     * LOWER_OPS and UPPER_OPS split all nine ops between them. The equality ops count as lower
     * here, but isLower() excludes them.
     */
    public static final EnumSet<RangeBoundOp> LOWER_OPS = EnumSet.of(BEGIN, GT, GE, EQ, EQ_NOT_NULL);
    public static final EnumSet<RangeBoundOp> UPPER_OPS = EnumSet.of(LE, LT, END, NONE);
    private static final EnumSet<RangeBoundOp> BEGINEND = EnumSet.of(BEGIN, END);
    private static final EnumSet<RangeBoundOp> EXCLUSIVE = EnumSet.of(LT, GT);
    private static final EnumSet<RangeBoundOp> RELATIONAL = EnumSet.of(LT, LE, GE, GT);
    private static final EnumSet<RangeBoundOp> LOWER = EnumSet.of(BEGIN, GT, GE);

    /**
     * Only the four relational expression classes are mapped, so equality expressions give null
     * from fromCExprClass.
     */
    private static final HashMap<Class<? extends CExpr>, RangeBoundOp> EXPR_OP_MAP;

    private static final HashMap<String, RangeBoundOp> PARAM_VALUE_MAP;

    static {
        EXPR_OP_MAP = new HashMap<>(4);
        EXPR_OP_MAP.put(CRelExpr.GE.class, RangeBoundOp.GE);
        EXPR_OP_MAP.put(CRelExpr.GT.class, RangeBoundOp.GT);
        EXPR_OP_MAP.put(CRelExpr.LT.class, RangeBoundOp.LT);
        EXPR_OP_MAP.put(CRelExpr.LE.class, RangeBoundOp.LE);

        // Keyed by paramValue, so toString() and fromParamValue() round-trip every op.
        PARAM_VALUE_MAP = new HashMap<>(values().length);
        for (RangeBoundOp op : values()) {
            PARAM_VALUE_MAP.put(op.paramValue, op);
        }
    }

    private final String paramValue;

    private final String sqlOp;

    RangeBoundOp(String paramValue, String sqlOp) {
        this.paramValue = paramValue;
        this.sqlOp = sqlOp;
    }

    public String getSQLOp() {
        return sqlOp;
    }

    /**
     * @return true if this is one of the operations that is on the lower part of the key.
     */
    public boolean isLower() {
        return LOWER.contains(this);
    }

    public boolean isBeginEnd() {
        return BEGINEND.contains(this);
    }

    public boolean isExclusive() {
        return EXCLUSIVE.contains(this);
    }

    public boolean isRelational() {
        return RELATIONAL.contains(this);
    }

    @Override
    public String toString() {
        return paramValue;
    }

    /**
     * @param left The left hand side of the comparison
     * @param right The right hand side of the comparison
     * @return a CExpr equivalent to left <op> right
     * @throws IllegalArgumentException for BEGIN and END ops since they can't be equivalent to a single expression
     */
    public CExpr createComparison(TupleFieldRef left, CExpr right) {
        Location loc = right.getLocation();
        switch (this) {
            case GT:
                return new CRelExpr.GT(loc, left, right);
            case GE:
                return new CRelExpr.GE(loc, left, right);
            case EQ:
            // NONE compares as plain equality, the same as EQ.
            case NONE:
                return new CRelExpr.Equal(loc, left, right);
            case EQ_NOT_NULL:
                return new CRelExpr.CNulSafeEqual(loc, left, right);
            case LE:
                return new CRelExpr.LE(loc, left, right);
            case LT:
                return new CRelExpr.LT(loc, left, right);
            case BEGIN:
            case END:
            default:
                throw new IllegalArgumentException("Unknown comparison operation " + Util.quote(this));
        }
    }

    /**
     * @param exprClass The CExpr operation
     * @return the corresponding {@link RangeBoundOp} or null if there is no corresponding RangeBoundOp
     */
    public static RangeBoundOp fromCExprClass(Class<? extends CExpr> exprClass) {
        return EXPR_OP_MAP.get(exprClass);
    }

    /**
     * An empty parameter means NONE, not an unknown op.
     */
    public static RangeBoundOp fromParamValue(LocatedString paramValue) {
        if (Util.isEmpty(paramValue)) {
            return NONE;
        }
        return fromParamValue(paramValue.getString());
    }

    /**
     * Matching ignores case. An unrecognized value returns null, and a null string throws
     * NullPointerException.
     */
    public static RangeBoundOp fromParamValue(String paramValue) {
        return PARAM_VALUE_MAP.get(paramValue.toLowerCase());
    }
}
