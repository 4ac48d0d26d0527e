package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A template without NOT (the positive part) whose matches count only if none of the negated
 * templates matches between its bounds, within the window of the match. Made by
 * {@link Template#normalize()}.
 * <p>
 * A negated template bounded on both sides (A THEN NOT B THEN C) is checked when the positive
 * match completes. One with no upper bound (A THEN NOT B, A AND NOT B) can only be decided when
 * the window of the match has passed: the matches wait in a table until a polling tick past the
 * window, and are checked then.
 */
public class PositiveNegativeTemplate extends GeneratedTemplate {

    private final Template positive;
    private final List<OrderedTemplate> negatives;

    public PositiveNegativeTemplate(Template positive, List<OrderedTemplate> negatives) {
        this.positive = positive;
        this.negatives = new ArrayList<OrderedTemplate>(negatives);
        setLocation(positive.getLocation());
    }

    public Template getPositive() {
        return positive;
    }

    public List<OrderedTemplate> getNegatives() {
        return Collections.unmodifiableList(negatives);
    }

    @Override
    protected void getAliases(Map<String, TupleItem> result) throws TypecheckException {
        positive.getAliases(result);
        for (OrderedTemplate n : negatives) {
            n.getTemplate().getAliases(result);
        }
    }

    @Override
    protected Collection<Template> extractDisjunctions() {
        return Collections.<Template>singletonList(this);
    }

    @Override
    protected Template extractNegations(Bound minBound, Bound maxBound, Collection<OrderedTemplate> outNegatives) {
        return this;
    }

    @Override
    protected Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt) {
        return positive.getMinBound(type, ctxt);
    }

    @Override
    protected Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt) {
        return positive.getMaxBound(type, ctxt);
    }

    @Override
    public Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate) throws StreamBaseException {
        ParsedPredicate posPred = null;
        ParsedPredicate rest = null;
        if (predicate != null) {
            ParsedPredicate.SplitPredicate split = predicate.specialize(positive.getTupleHandles());
            posPred = split.specialized;
            rest = split.leftover;
        }
        Stream matches = positive.plan(ctxt, posPred);
        return applyNegatives(ctxt, matches, rest, positive.getTupleHandles(), true, null);
    }

    @Override
    public Stream continuePlan(TemplatePlanContext ctxt, Stream incoming, Bound minMinBound, Bound maxMinBound,
            Bound maxMaxBound, ParsedPredicate predicate, Set<TupleHandle> incomingAliases)
            throws StreamBaseException {
        ParsedPredicate posPred = null;
        ParsedPredicate rest = null;
        if (predicate != null) {
            ParsedPredicate.SplitPredicate split = predicate.specializeWithUnion(incomingAliases,
                    positive.getTupleHandles());
            posPred = split.specialized;
            rest = split.leftover;
        }
        Stream matches = positive.continuePlan(ctxt, incoming, minMinBound, maxMinBound, maxMaxBound, posPred,
                incomingAliases);
        Set<TupleHandle> known = new HashSet<TupleHandle>(incomingAliases);
        known.addAll(positive.getTupleHandles());
        return applyNegatives(ctxt, matches, rest, known, false, maxMaxBound);
    }

    /**
     * The matches for which no negated template matches.
     * @param top whether the matches are complete (planned by plan): the negated templates with no
     *        upper bound then wait for the window to pass
     * @param upper when not top, the bound for negated templates with no upper bound of their own
     */
    private Stream applyNegatives(TemplatePlanContext ctxt, Stream matches, ParsedPredicate rest,
            Set<TupleHandle> known, boolean top, Bound upper) throws StreamBaseException {
        String posMaxSeq = positive.getMaxBound(Bound.Type.TYPE_SEQ_ID, ctxt).getExpr();
        String posMinWindow = positive.getMinBound(Bound.Type.TYPE_WINDOW, ctxt).getExpr();
        String posMaxWindow = positive.getMaxBound(Bound.Type.TYPE_WINDOW, ctxt).getExpr();
        Bound windowStart = new Bound(Bound.Type.TYPE_WINDOW,
                Msg.formatSourceCode("({0}) - {1}", posMaxWindow, ctxt.getWindowSize()));
        Bound windowEnd = new Bound(Bound.Type.TYPE_WINDOW,
                Msg.formatSourceCode("({0}) + {1}", posMinWindow, ctxt.getWindowSize()));

        List<OrderedTemplate> deferred = new ArrayList<OrderedTemplate>();
        List<ParsedPredicate> deferredPreds = new ArrayList<ParsedPredicate>();
        for (OrderedTemplate n : negatives) {
            Template sub = n.getTemplate();
            ParsedPredicate pred = null;
            if (rest != null) {
                ParsedPredicate.SplitPredicate split = rest.specializeWithUnion(known, sub.getTupleHandles());
                pred = split.specialized;
                rest = split.leftover;
            }
            Bound lower = n.getMinBound() != null ? n.getMinBound() : windowStart;
            if (n.getMaxBound() != null) {
                matches = noMatch(ctxt, matches, sub, lower, n.getMaxBound(), pred, known);
            } else if (!top) {
                matches = noMatch(ctxt, matches, sub, lower, upper != null ? upper : windowEnd, pred, known);
            } else {
                if (n.getMinBound() == null) {
                    // the part of the window before the match: decided now, while cached
                    matches = noMatch(ctxt, matches, sub, windowStart, new Bound(Bound.Type.TYPE_SEQ_ID, posMaxSeq),
                            pred, known);
                }
                deferred.add(n);
                deferredPreds.add(pred);
            }
        }
        if (rest != null) {
            throw new TypecheckException(rest.getOriginalExpr(),
                    "A pattern predicate may not relate the fields of two negated parts of the pattern");
        }
        if (deferred.isEmpty()) {
            return matches;
        }

        // the matches wait until a polling tick past their window
        AppBuilder builder = ctxt.getBuilder();
        Schema schema = matches.getSchema();
        List<Schema.Field> keyFields = new ArrayList<Schema.Field>();
        for (Schema.Field f : schema.getFields()) {
            if (f.getName().endsWith(StreamTemplate.SEQ_ID)) {
                keyFields.add(f);
            }
        }
        AppQueryTable pending = builder.makeQueryTable(schema, ctxt.getStorageMethod(), new Schema(null, keyFields),
                IndexType.BTREE, false);
        pending.setTruncateOnShutdown(true);
        builder.insertQueryTable(matches, pending, false);

        Stream poll = ctxt.getPollingStream();
        List<TargetedExpr> outputs = new ArrayList<TargetedExpr>();
        for (Schema.Field f : schema.getFields()) {
            outputs.add(new TargetedExpr(this, new TupleFieldRef(pending.getTupleHandle(), f), f.getName()));
        }
        AppBuilder.QueryBuilder expire = builder.delete(poll, pending);
        expire.where(Msg.formatSourceCode("{0} < input.{1}", windowEnd.getExpr(), ctxt.getPollingTimeField()));
        expire.output(outputs);
        Stream expired = expire.createStream();

        for (int i = 0; i < deferred.size(); i++) {
            OrderedTemplate n = deferred.get(i);
            Bound lower = n.getMinBound() != null ? n.getMinBound() : new Bound(Bound.Type.TYPE_SEQ_ID, posMaxSeq);
            expired = noMatch(ctxt, expired, n.getTemplate(), lower, windowEnd, deferredPreds.get(i), known);
        }
        return expired;
    }

    /** The incoming tuples for which sub has no match between the bounds. */
    private static Stream noMatch(TemplatePlanContext ctxt, Stream incoming, Template sub, Bound lower, Bound upper,
            ParsedPredicate predicate, Set<TupleHandle> known) throws StreamBaseException {
        return new NotTemplate(sub).continuePlan(ctxt, incoming, lower, null, upper, predicate, known);
    }

    @Override
    public String toString() {
        return "(" + positive + " WITHOUT " + negatives + ")";
    }

    @Override
    protected void addInputStreamItems(ArrayList<InputStreamRef> ret) {
        positive.addInputStreamItems(ret);
        for (OrderedTemplate n : negatives) {
            n.getTemplate().addInputStreamItems(ret);
        }
    }

    @Override
    public List<StreamTemplate> getStreamTemplates() {
        List<StreamTemplate> ret = new ArrayList<StreamTemplate>(positive.getStreamTemplates());
        for (OrderedTemplate n : negatives) {
            ret.addAll(n.getTemplate().getStreamTemplates());
        }
        return ret;
    }
}
