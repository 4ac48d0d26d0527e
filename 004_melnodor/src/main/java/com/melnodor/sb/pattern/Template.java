package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A pattern template: events of input streams (each under an alias) combined with THEN, AND, OR
 * and NOT. A template is planned into operators that emit one tuple per match; the tuple holds
 * the fields of every positive event of the match, named alias_field (see
 * {@link com.melnodor.sb.runtime.AppUtil#mangleFieldName}).
 * <p>
 * Planning runs backwards in time: {@link #plan} starts from the latest event of a match as it
 * arrives, and {@link #continuePlan} extends incoming partial matches with earlier events, kept in
 * the per-alias caches of the {@link TemplatePlanContext}. Bounds are expressions over the fields
 * of the incoming partial matches.
 */
public abstract class Template implements LocatedItem {

    private Location location = Location.NOWHERE;

    @Override
    public Location getLocation() {
        return location;
    }

    protected void setLocation(Location location) {
        this.location = location == null ? Location.NOWHERE : location;
    }

    /**
     * The aliases of the template, in order, each with the tuple item expressions use for its
     * fields.
     * @throws TypecheckException if an alias is used twice
     */
    public Map<String, TupleItem> getAliases() throws TypecheckException {
        Map<String, TupleItem> ret = new LinkedHashMap<String, TupleItem>();
        getAliases(ret);
        return ret;
    }

    /** Adds the aliases of this template to result. */
    protected abstract void getAliases(Map<String, TupleItem> result) throws TypecheckException;

    /** The alternatives of this template, each free of OR. */
    protected abstract Collection<Template> extractDisjunctions() throws StreamBaseException;

    /**
     * This template without its negated parts, which are added to outNegatives with the bounds
     * (sequence ids) between which their matches must not occur; null if all of it is negated.
     */
    protected abstract Template extractNegations(Bound minBound, Bound maxBound,
            Collection<OrderedTemplate> outNegatives) throws StreamBaseException;

    /** An expression for the least value of the given kind over the events of a match; null for none. */
    protected abstract Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt);

    /** An expression for the greatest value of the given kind over the events of a match; null for none. */
    protected abstract Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt);

    /** A stream of the matches, each emitted when its latest event arrives. */
    public abstract Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate) throws StreamBaseException;

    /**
     * The incoming partial matches, each extended with every match of this template among the
     * earlier events. The bounds constrain this template's events:
     * @param minMinBound least value allowed for its least (window: &gt;=, sequence id: &gt;)
     * @param maxMinBound greatest value allowed for its least
     * @param maxMaxBound greatest value allowed for its greatest (sequence id: &lt;)
     * @param incomingAliases the tuple handles of the aliases the incoming tuples hold
     */
    public abstract Stream continuePlan(TemplatePlanContext ctxt, Stream incoming, Bound minMinBound,
            Bound maxMinBound, Bound maxMaxBound, ParsedPredicate predicate, Set<TupleHandle> incomingAliases)
            throws StreamBaseException;

    /** Prints the template in StreamSQL. */
    abstract void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException;

    /** Adds the fields a match of this template contributes to the output, in order. */
    protected abstract void addOutputFields(ArrayList<Schema.Field> fields);

    /** The schema of a match (without generated fields). */
    public Schema getOutputSchema() {
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        addOutputFields(fields);
        return new Schema(null, fields);
    }

    /** Makes the aliases usable in expressions of ctxt. */
    public abstract void setupExprContext(ExprContext ctxt);

    protected abstract void addInputStreamItems(ArrayList<InputStreamRef> ret);

    /** The input streams the template reads, each once, in order of first use. */
    public List<InputStreamRef> getInputStreamItems() {
        ArrayList<InputStreamRef> all = new ArrayList<InputStreamRef>();
        addInputStreamItems(all);
        return new ArrayList<InputStreamRef>(new LinkedHashSet<InputStreamRef>(all));
    }

    /** The stream templates (aliases) of this template, negated ones included. */
    public abstract List<StreamTemplate> getStreamTemplates();

    /** The tuple handles of the aliases of this template, negated ones included. */
    public Set<TupleHandle> getTupleHandles() {
        Set<TupleHandle> ret = new LinkedHashSet<TupleHandle>();
        for (StreamTemplate t : getStreamTemplates()) {
            ret.add(t.getTupleItem().getTupleHandle());
        }
        return ret;
    }

    /**
     * The template in the form that is planned: an OR of alternatives, each a template without
     * NOT, with the negated parts (if any) kept aside in a {@link PositiveNegativeTemplate}.
     * @throws TypecheckException if an alternative is all negated
     */
    public Template normalize() throws StreamBaseException {
        Template ret = null;
        for (Template alternative : extractDisjunctions()) {
            List<OrderedTemplate> negatives = new ArrayList<OrderedTemplate>();
            Template positive = alternative.extractNegations(null, null, negatives);
            if (positive == null) {
                throw new TypecheckException(alternative.getLocation(),
                        "A pattern must match at least one event that is not negated: " + alternative);
            }
            Template t = negatives.isEmpty() ? positive : new PositiveNegativeTemplate(positive, negatives);
            ret = ret == null ? t : new OrTemplate(ret, t);
        }
        return ret;
    }

    /** The stream, filtered on the predicate (over the aliases the stream holds); null: the stream. */
    protected static Stream filter(TemplatePlanContext ctxt, Stream stream, ParsedPredicate predicate)
            throws StreamBaseException {
        if (predicate == null) {
            return stream;
        }
        return ctxt.getBuilder().filterStream(stream, predicate.rewrite(stream));
    }
}
