package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.AppUtil;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One event of an input stream, under an alias (by default the stream's name). Expressions see
 * its fields through the alias, bound to a tuple item of its own, so one stream may appear under
 * several aliases.
 */
public class StreamTemplate extends Template {

    static final String SEQ_ID = "__SEQ_ID__";
    static final String WINDOW_ORDER = "__WINDOW_ORDER__";
    private static final Pattern INPUT_NUM = Pattern.compile("input(\\d+)");

    private final InputStreamRef stream;
    private final String streamName;
    private final String alias;
    private final TupleItem tupleItem;

    /**
     * @param alias null for none: the template is then known by the stream's name
     */
    public StreamTemplate(InputStreamRef stream, String alias, Location location) {
        this(stream, null, alias, location);
    }

    /**
     * @param streamName the name the stream is referred to by (null: the stream's own name)
     * @param alias null for none: the template is then known by streamName
     */
    public StreamTemplate(InputStreamRef stream, String streamName, String alias, Location location) {
        this.stream = stream;
        this.streamName = streamName != null ? streamName : stream.getName();
        this.alias = alias;
        setLocation(location);
        tupleItem = TupleItemFactory.create(stream.getTupleItem().getSchema(), "pattern alias " + getAlias());
    }

    /** The name the template's fields are known by. */
    public String getAlias() {
        return alias != null ? alias : streamName;
    }

    /** The tuple item expressions use for the fields of this template's event. */
    public TupleItem getTupleItem() {
        return tupleItem;
    }

    public InputStreamRef getInputStream() {
        return stream;
    }

    private AliasedInputStreamRef key() {
        return new AliasedInputStreamRef(stream, getAlias());
    }

    @Override
    protected void getAliases(Map<String, TupleItem> result) throws TypecheckException {
        if (getAlias() == null) {
            throw new TypecheckException(this, "A stream in a pattern needs an alias (AS name)");
        }
        if (result.containsKey(getAlias())) {
            throw new TypecheckException(this, Msg.format("Alias {0} is used more than once in the pattern", getAlias()));
        }
        result.put(getAlias(), tupleItem);
    }

    @Override
    protected Collection<Template> extractDisjunctions() {
        return Collections.<Template>singletonList(this);
    }

    @Override
    protected Template extractNegations(Bound minBound, Bound maxBound, Collection<OrderedTemplate> outNegatives) {
        return this;
    }

    private String field(String name) {
        return AppUtil.mangleFieldName(getAlias(), name);
    }

    /** The field of this template's event (alias_field in a match) holding the value of type. */
    private Bound bound(Bound.Type type, TemplatePlanContext ctxt) {
        if (type == Bound.Type.TYPE_SEQ_ID) {
            return new Bound(type, field(SEQ_ID));
        }
        return new Bound(type, ctxt == null ? field(WINDOW_ORDER) : ctxt.getOrderField(getAlias()));
    }

    @Override
    protected Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt) {
        return bound(type, ctxt);
    }

    @Override
    protected Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt) {
        return bound(type, ctxt);
    }

    /** The events of the alias, with fields named alias_field, on which the predicate holds. */
    @Override
    public Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate) throws StreamBaseException {
        Stream events = ctxt.getEventStream(key());
        AppBuilder.MapBuilder map = new AppBuilder.MapBuilder(ctxt.getBuilder(), events);
        map.removeAllFields();
        for (Schema.Field f : events.getSchema().getFields()) {
            map.addField(field(f.getName()), new TupleFieldRef(events.getTupleHandle(), f));
        }
        return filter(ctxt, map.createStream(), predicate);
    }

    /**
     * Looks up the cache of the alias's events for each incoming tuple; each event within the
     * bounds, on which the predicate holds, gives the incoming tuple with the event's fields
     * (alias_field) added.
     */
    @Override
    public Stream continuePlan(TemplatePlanContext ctxt, Stream incoming, Bound minMinBound, Bound maxMinBound,
            Bound maxMaxBound, ParsedPredicate predicate, Set<TupleHandle> incomingAliases)
            throws StreamBaseException {
        AppQueryTable cache = ctxt.getStreamCache(key());
        AppBuilder.QueryBuilder query = ctxt.getBuilder().read(incoming, cache);
        ExprContext exprCtxt = query.getExprContext();

        List<String> conditions = new ArrayList<String>();
        if (minMinBound != null) {
            conditions.add(Msg.formatSourceCode("{0} {1} ({2})", own(minMinBound.getType(), ctxt),
                    minMinBound.getType() == Bound.Type.TYPE_SEQ_ID ? ">" : ">=", minMinBound.getExpr()));
        }
        if (maxMinBound != null) {
            conditions.add(Msg.formatSourceCode("{0} {1} ({2})", own(maxMinBound.getType(), ctxt),
                    maxMinBound.getType() == Bound.Type.TYPE_SEQ_ID ? "<" : "<=", maxMinBound.getExpr()));
        }
        if (maxMaxBound != null) {
            conditions.add(Msg.formatSourceCode("{0} {1} ({2})", own(maxMaxBound.getType(), ctxt),
                    maxMaxBound.getType() == Bound.Type.TYPE_SEQ_ID ? "<" : "<=", maxMaxBound.getExpr()));
        }
        CExpr where = null;
        if (!conditions.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String c : conditions) {
                sb.append(sb.length() == 0 ? "" : " && ").append('(').append(c).append(')');
            }
            where = exprCtxt.parse(sb.toString());
        }
        if (predicate != null) {
            CExpr p = predicate.rewrite(tupleItem.getTupleHandle(), cache.getTupleHandle(), incoming);
            where = where == null ? p : PredicateInspector.andTogether(Arrays.asList(where, p));
        }
        query.where(where);

        List<TargetedExpr> outputs = new ArrayList<TargetedExpr>();
        for (Schema.Field f : incoming.getSchema().getFields()) {
            outputs.add(new TargetedExpr(this, new TupleFieldRef(incoming.getTupleHandle(), f), f.getName()));
        }
        for (Schema.Field f : cache.getSchema().getFields()) {
            outputs.add(new TargetedExpr(this, new TupleFieldRef(cache.getTupleHandle(), f), field(f.getName())));
        }
        query.output(outputs);
        return query.createStream();
    }

    /** This template's value of the kind, as a field of the cache ("current"). */
    private static String own(Bound.Type type, TemplatePlanContext ctxt) {
        return "current." + (type == Bound.Type.TYPE_SEQ_ID ? SEQ_ID : ctxt.getOrderField());
    }

    @Override
    public String toString() {
        return alias == null ? String.valueOf(streamName) : streamName + " AS " + alias;
    }

    @Override
    void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        Matcher m = streamName == null ? null : INPUT_NUM.matcher(streamName);
        if (stream.getTupleItem() instanceof Stream) {
            rep.printStreamName((Stream) stream.getTupleItem());
        } else if (m != null && m.matches() && operator != null) {
            rep.printStreamName(operator.getInput(Integer.parseInt(m.group(1)) - 1).getStream());
        } else {
            rep.printStreamName(streamName);
        }
        if (alias != null) {
            rep.print(" AS ").printIdentifier(alias);
        }
    }

    @Override
    protected void addOutputFields(ArrayList<Schema.Field> fields) {
        for (Schema.Field f : tupleItem.getSchema().getFields()) {
            fields.add(new Schema.Field(field(f.getName()), f.getCompleteDataType()));
        }
    }

    @Override
    public void setupExprContext(ExprContext ctxt) {
        ctxt.addFieldReferences(getAlias(), tupleItem);
    }

    @Override
    protected void addInputStreamItems(ArrayList<InputStreamRef> ret) {
        ret.add(stream);
    }

    @Override
    public List<StreamTemplate> getStreamTemplates() {
        return Collections.singletonList(this);
    }
}
