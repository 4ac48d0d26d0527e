package com.melnodor.sb.qt.gen;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.runtime.TableIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Takes a boolean predicate apart for query planning: into the conjuncts of its top-level
 * {@code &&}s, into conditions on single fields of a tuple ({@code field == value},
 * {@code field < value}, ...), into disjunctive normal form, and by the tuples it refers to.
 */
public class PredicateInspector {

    /** Options of {@link #disjunctiveNormalForm}. */
    public enum DNFOptions {
        /** Also split {@code a || b} found inside conjuncts that are not themselves ors. */
        BREAK_CONTAINS
    }

    /** A predicate split into values for the fields of an index and what remains. */
    public static class EqSplit {
        private final CExpr[] fieldValues;
        private final CExpr remaining;

        EqSplit(CExpr[] fieldValues, CExpr remaining) {
            this.fieldValues = fieldValues;
            this.remaining = remaining;
        }

        /** The value each field must equal, in the order of the field names asked for. */
        public CExpr[] getFieldValues() {
            return fieldValues;
        }

        /** The conjuncts not used for the fields, and-ed together; null when none remain. */
        public CExpr getRemainingPredicate() {
            return remaining;
        }
    }

    /** A predicate split into the part that refers only to some tuples and the rest. */
    public static class SpecializedSplit {
        /** Conjuncts referring to no other tuples than the given ones; null when none. */
        public final CExpr specialized;
        /** The other conjuncts; null when none. */
        public final CExpr leftover;

        SpecializedSplit(CExpr specialized, CExpr leftover) {
            this.specialized = specialized;
            this.leftover = leftover;
        }
    }

    /**
     * A conjunct of the form {@code field op value}, where the field belongs to a given tuple and
     * the value does not refer to that tuple.
     */
    static final class FieldCondition {
        final CExpr conjunct;
        final String field;
        final RangeBoundOp op;
        final CExpr value;

        FieldCondition(CExpr conjunct, String field, RangeBoundOp op, CExpr value) {
            this.conjunct = conjunct;
            this.field = field;
            this.op = op;
            this.value = value;
        }

        boolean isEquality() {
            return op == RangeBoundOp.EQ || op == RangeBoundOp.EQ_NOT_NULL;
        }

        @Override
        public String toString() {
            return field + " " + op + " " + value;
        }
    }

    private final CExpr predicate;
    private final List<CExpr> conjuncts;

    public PredicateInspector(CExpr predicate) {
        this.predicate = predicate;
        this.conjuncts = conjuncts(predicate);
    }

    public CExpr getPredicate() {
        return predicate;
    }

    public List<CExpr> getConjuncts() {
        return Collections.unmodifiableList(conjuncts);
    }

    /** The operands of the top-level {@code &&}s of a predicate; empty for null. */
    public static List<CExpr> conjuncts(AggregateExpr predicate) {
        List<CExpr> ret = new ArrayList<>();
        addConjuncts(predicate, ret);
        return ret;
    }

    private static void addConjuncts(AggregateExpr e, List<CExpr> out) {
        if (e == null) {
            return;
        }
        AggregateExpr u = unwrap(e);
        if (u instanceof CLogicalOp.And) {
            addConjuncts(u.getLeftChild(), out);
            addConjuncts(u.getRightChild(), out);
        } else {
            out.add((CExpr) e);
        }
    }

    private static AggregateExpr unwrap(AggregateExpr e) {
        AggregateExpr u = e.getUnwrappedVersion();
        return u == null ? e : u;
    }

    /** The tuples a predicate refers to. */
    public static Set<TupleHandle> getTupleHandles(AggregateExpr e) {
        Set<TupleHandle> ret = new LinkedHashSet<>();
        if (e != null) {
            for (TupleFieldRef r : e.subExprsOfType(TupleFieldRef.class)) {
                if (r.getTupleHandle() != null) {
                    ret.add(r.getTupleHandle());
                }
            }
        }
        return ret;
    }

    /** {@code p1 && p2 && ...}, leaving out nulls; null when nothing remains. */
    public static CExpr andTogether(List<? extends AggregateExpr> parts) {
        AggregateExpr ret = null;
        for (AggregateExpr p : parts) {
            if (p == null) {
                continue;
            }
            ret = ret == null ? p : new CLogicalOp.And(ret.getLocation(), ret, p);
        }
        return (CExpr) ret;
    }

    /** {@code p1 || p2 || ...}, leaving out nulls; null when nothing remains. */
    public static CExpr orTogether(List<? extends AggregateExpr> parts) {
        AggregateExpr ret = null;
        for (AggregateExpr p : parts) {
            if (p == null) {
                continue;
            }
            ret = ret == null ? p : new CLogicalOp.Or(ret.getLocation(), ret, p);
        }
        return (CExpr) ret;
    }

    /**
     * The predicate as a list of terms to be or-ed, each term an and of non-or conditions. When
     * that takes more than {@code limit} terms (and limit is positive), the predicate itself is
     * the only term.
     */
    public static List<AggregateExpr> disjunctiveNormalForm(AggregateExpr expr, EnumSet<DNFOptions> options, int limit) {
        try {
            return dnf(expr, options, limit);
        } catch (TooManyTerms e) {
            return Collections.singletonList(expr);
        }
    }

    private static final class TooManyTerms extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private static List<AggregateExpr> dnf(AggregateExpr e, EnumSet<DNFOptions> options, int limit) throws TooManyTerms {
        AggregateExpr u = unwrap(e);
        List<AggregateExpr> ret;
        if (u instanceof CLogicalOp.Or) {
            ret = new ArrayList<>(dnf(u.getLeftChild(), options, limit));
            ret.addAll(dnf(u.getRightChild(), options, limit));
        } else if (u instanceof CLogicalOp.And) {
            List<AggregateExpr> left = dnf(u.getLeftChild(), options, limit);
            List<AggregateExpr> right = dnf(u.getRightChild(), options, limit);
            ret = new ArrayList<>();
            for (AggregateExpr l : left) {
                for (AggregateExpr r : right) {
                    ret.add(new CLogicalOp.And(l.getLocation(), l, r));
                    if (limit > 0 && ret.size() > limit) {
                        throw new TooManyTerms();
                    }
                }
            }
        } else {
            ret = Collections.singletonList(e);
        }
        if (limit > 0 && ret.size() > limit) {
            throw new TooManyTerms();
        }
        return ret;
    }

    /**
     * Reads a conjunct as {@code field op value} on the given tuple; null if it is not of that
     * form. {@code value op field} is read with the operator mirrored.
     */
    static FieldCondition fieldCondition(CExpr conjunct, TupleHandle th) {
        AggregateExpr u = unwrap(conjunct);
        RangeBoundOp op;
        if (u instanceof CRelExpr.CNulSafeEqual) {
            op = RangeBoundOp.EQ_NOT_NULL;
        } else if (u instanceof CRelExpr.Equal) {
            op = RangeBoundOp.EQ;
        } else if (u instanceof CRelExpr) {
            @SuppressWarnings("unchecked")
            RangeBoundOp r = RangeBoundOp.fromCExprClass((Class<? extends CExpr>) u.getClass());
            op = r;
        } else {
            return null;
        }
        if (op == null || u.getChildCount() != 2) {
            return null;
        }
        AggregateExpr left = u.getLeftChild();
        AggregateExpr right = u.getRightChild();
        String field = fieldOf(left, th);
        if (field != null && !refersTo(right, th)) {
            return new FieldCondition(conjunct, field, op, (CExpr) right);
        }
        field = fieldOf(right, th);
        if (field != null && !refersTo(left, th)) {
            return new FieldCondition(conjunct, field, mirror(op), (CExpr) left);
        }
        return null;
    }

    private static RangeBoundOp mirror(RangeBoundOp op) {
        switch (op) {
        case LT:
            return RangeBoundOp.GT;
        case LE:
            return RangeBoundOp.GE;
        case GT:
            return RangeBoundOp.LT;
        case GE:
            return RangeBoundOp.LE;
        default:
            return op;
        }
    }

    private static String fieldOf(AggregateExpr e, TupleHandle th) {
        // a field reference itself, or one written as a member of the tuple (table.field)
        TupleFieldRef r = unwrap(e).getInnerFieldReference();
        if (r != null && th.equals(r.getTupleHandle())) {
            return r.getFieldName();
        }
        return null;
    }

    static boolean refersTo(AggregateExpr e, TupleHandle th) {
        return getTupleHandles(e).contains(th);
    }

    /**
     * Values for the named fields from conjuncts {@code th.field == value}.
     *
     * @throws QueryPlanner.PlanFailedException if some field has no such conjunct
     */
    public EqSplit splitEquality(TableIndex index, TupleHandle th, String[] fieldNames)
        throws QueryPlanner.PlanFailedException {
        CExpr[] values = new CExpr[fieldNames.length];
        Set<CExpr> used = new HashSet<>();
        for (int i = 0; i < fieldNames.length; i++) {
            for (CExpr c : conjuncts) {
                FieldCondition fc = fieldCondition(c, th);
                if (fc != null && fc.isEquality() && fc.field.equals(fieldNames[i]) && !used.contains(c)) {
                    values[i] = fc.value;
                    used.add(c);
                    break;
                }
            }
            if (values[i] == null) {
                throw new QueryPlanner.PlanFailedException("No equality condition on field " + fieldNames[i]
                    + " of index " + index);
            }
        }
        List<CExpr> rest = new ArrayList<>();
        for (CExpr c : conjuncts) {
            if (!used.contains(c)) {
                rest.add(c);
            }
        }
        return new EqSplit(values, andTogether(rest));
    }

    /**
     * Splits the conjuncts into those referring to no tuples but the given ones and the rest.
     */
    public SpecializedSplit specializeWithAnd(Set<TupleHandle> handles) {
        List<CExpr> specialized = new ArrayList<>();
        List<CExpr> leftover = new ArrayList<>();
        for (CExpr c : conjuncts) {
            if (handles.containsAll(getTupleHandles(c))) {
                specialized.add(c);
            } else {
                leftover.add(c);
            }
        }
        return new SpecializedSplit(andTogether(specialized), andTogether(leftover));
    }
}
