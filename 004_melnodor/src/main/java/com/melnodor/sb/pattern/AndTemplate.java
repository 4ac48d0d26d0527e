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
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Combine two patterns with an AND. The resulting pattern matches when both
 * patterns match, in either order.
 */
public class AndTemplate extends Template {

    private final Template templateA;
    private final Template templateB;

    public AndTemplate (Template templateA, Template templateB) {
        this.templateA = templateA;
        this.templateB = templateB;
        // The location spans both sub-templates.
        setLocation (TextLocation.superSet (templateA.getLocation (), templateB.getLocation ()));
    }
    
    @Override
    protected void getAliases (Map<String, TupleItem> result) throws TypecheckException {
        templateA.getAliases (result);
        templateB.getAliases (result);
    }


    @Override
    protected Collection<Template> extractDisjunctions () throws StreamBaseException {
        // Builds the cross product of both sides' alternatives. For example, 2 alternatives for A
        // and 3 for B give 6 AND templates.
        Collection<Template> result = new ArrayList<Template> ();
        for (Template subA : templateA.extractDisjunctions ()) {
            for (Template subB : templateB.extractDisjunctions ()) {
                result.add (new AndTemplate (subA, subB));
            }
        }
        return result;
    }


    @Override
    protected Template extractNegations (Bound minBound, Bound maxBound, Collection<OrderedTemplate> outNegatives)
            throws StreamBaseException {
        // Both sides add to the same outNegatives list with the same bounds. A null result means
        // that side was purely negative.
        Template positiveA = templateA.extractNegations (minBound, maxBound, outNegatives);
        Template positiveB = templateB.extractNegations (minBound, maxBound, outNegatives);
        // If both sides are purely negative, this returns null too.
        if (positiveA == null) {
            return positiveB;
        }
        if (positiveB == null) {
            return positiveA;
        }
        return new AndTemplate (positiveA, positiveB);
    }


    /**
     * Returns null only if both sides lack a bound. Otherwise the result is source text such as
     * "min(a, b)" over the two bound expressions.
     */
    @Override
    protected Bound getMinBound (Bound.Type type, TemplatePlanContext ctxt) {
        // Either sub-template's bound may be missing
        if (templateA.getMinBound (type, ctxt) == null) {
            return templateB.getMinBound (type, ctxt);
        }
        if (templateB.getMinBound (type, ctxt) == null) {
            return templateA.getMinBound (type, ctxt);
        }
        String minExpr = Msg.formatSourceCode ("min({0}, {1})", templateA.getMinBound (type, ctxt).getExpr (),
                                     templateB.getMinBound (type, ctxt).getExpr ());
        return new Bound (type, minExpr);
    }


    /**
     * Returns null only if both sides lack a bound. Otherwise the result is source text such as
     * "max(a, b)" over the two bound expressions.
     */
    @Override
    public Bound getMaxBound (Bound.Type type, TemplatePlanContext ctxt) {
        // Either sub-template's bound may be missing
        if (templateA.getMaxBound (type, ctxt) == null) {
            return templateB.getMaxBound (type, ctxt);
        }
        if (templateB.getMaxBound (type, ctxt) == null) {
            return templateA.getMaxBound (type, ctxt);
        }
        String maxExpr = Msg.formatSourceCode ("max({0}, {1})", templateA.getMaxBound (type, ctxt).getExpr (),
                                     templateB.getMaxBound (type, ctxt).getExpr ());
        return new Bound (type, maxExpr);
    }


    @Override
    public Stream plan (TemplatePlanContext ctxt, ParsedPredicate predicate)
            throws StreamBaseException {

        AppBuilder builder = ctxt.getBuilder ();

        ParsedPredicate aFirst = null;
        ParsedPredicate aRest = null;

        ParsedPredicate bFirst = null;
        ParsedPredicate bRest = null;

        // The predicate is split into the portion that only applies to A, the portion
        // that only applies to B, and the leftover remainder for each.
        if (predicate != null) {
            // The specialized part of each split is applied while planning that side alone. The
            // leftover part is applied when the other side is added.
            ParsedPredicate.SplitPredicate splitA = predicate.specialize (templateA.getTupleHandles ());
            aFirst = splitA.specialized;
            aRest = splitA.leftover;

            ParsedPredicate.SplitPredicate splitB = predicate.specialize (templateB.getTupleHandles ());
            bFirst = splitB.specialized;
            bRest = splitB.leftover;
        }

        // The min window for the second template is ctxt.getWindowSize () less
        // than the max window for the first template. Similarly, the min window for the first template
        // is ctxt.getWindowSize () less than the max window for the second template.
        Bound aMax = templateA.getMaxBound (Bound.Type.TYPE_WINDOW, ctxt);
        // The bound is built as expression text. For example, a max expression e and a window size
        // of 30 give "e - 30".
        Bound bMin = new Bound (Bound.Type.TYPE_WINDOW, aMax.getExpr () + " - " + ctxt.getWindowSize ());
        // path1 matches A first and then B. path2 is the mirror image, so together they cover both
        // orders.
        Stream path1 = templateB.continuePlan (ctxt, templateA.plan (ctxt, aFirst), bMin, null, null, aRest,
                                               templateA.getTupleHandles ());

        // And the symmetric case
        Bound bMax = templateB.getMaxBound (Bound.Type.TYPE_WINDOW, ctxt);
        Bound aMin = new Bound (Bound.Type.TYPE_WINDOW, bMax.getExpr () + " - " + ctxt.getWindowSize ());
        Stream path2 = templateA.continuePlan (ctxt, templateB.plan (ctxt, bFirst), aMin, null, null, bRest,
                                               templateB.getTupleHandles ());

        // The union carries matches from either ordering.
        return builder.unionStreams (path1, path2);
    }


    @Override
    public Stream continuePlan (TemplatePlanContext ctxt, Stream incoming, Bound minMinBound, Bound maxMinBound,
            Bound maxMaxBound, ParsedPredicate predicate, Set<TupleHandle> incomingAliases)
            throws StreamBaseException {

        AppBuilder builder = ctxt.getBuilder ();

        ParsedPredicate predFirst = null;
        Template firstPlanned = templateA;
        Template secondPlanned = templateB;

        // Plan A first unless no part of the predicate specializes to A, in which case
        // B is planned first. The leftover predicate goes to the second planned side.
        if (predicate != null) {

            // Each split may use the aliases already on the incoming stream as well as that side's
            // own handles.
            ParsedPredicate.SplitPredicate splitA = predicate.specializeWithUnion (incomingAliases, templateA
                    .getTupleHandles ());

            ParsedPredicate.SplitPredicate splitB = predicate.specializeWithUnion (incomingAliases, templateB
                    .getTupleHandles ());

            // If no part of the predicate can be checked with A, B goes first so its specialized
            // part is applied as early as possible.
            if (splitA.specialized == null) {
                predFirst = splitB.specialized;
                predicate = splitB.leftover;
                firstPlanned = templateB;
                secondPlanned = templateA;
            } else {
                predFirst = splitA.specialized;
                predicate = splitA.leftover;
            }
        }

        // Neither side gets maxMinBound. That bound is enforced once, by the filter below, against
        // the combined min bound.
        Stream justFirst = firstPlanned.continuePlan (ctxt, incoming, minMinBound, null, maxMaxBound, predFirst,
                                                      incomingAliases);

        // The second side sees the incoming aliases and the first planned side's tuple handles.
        Set<TupleHandle> secondAliases = new HashSet<TupleHandle> (incomingAliases);
        secondAliases.addAll (firstPlanned.getTupleHandles ());
        Stream aAndB = secondPlanned.continuePlan (ctxt, justFirst, minMinBound, null, maxMaxBound, predicate,
                                                   secondAliases);

        // Generated filter predicate
        String filterExpr = "";
        // Builds source text such as "min(a, b) <= m", using this AND's own min bound of the same
        // type.
        if (maxMinBound != null) { // If there is no max-min bound, no filtering is needed.
            // Otherwise, discard matches whose min bound exceeds the max-min bound

            filterExpr = Msg.formatSourceCode ("{0} <= {1}", getMinBound (maxMinBound.getType (), ctxt).getExpr (),
                                     maxMinBound.getExpr ());
        }

        // An empty expression means no filter stage is added.
        if (!"".equals (filterExpr)) {
            return builder.filterStream (aAndB, filterExpr);
        } else {
            return aAndB;
        }
    }


    @Override
    public String toString () {
        return "(" + templateA + " AND " + templateB + ")";
    }


    /**
     * Helper method for converting this template to a Streaming SQL string.
     */
    @Override
    void printStreamSQL (SQLRep rep, Operator operator) throws NoSQLRepException {
        // The parentheses keep the AND grouped when nested inside other SQL text.
        rep.print ("(");
        templateA.printStreamSQL (rep, operator);
        rep.print (" AND ");
        templateB.printStreamSQL (rep, operator);
        rep.print (")");
    }


    @Override
    protected void addOutputFields (ArrayList<Schema.Field> fields) {
        templateA.addOutputFields (fields);
        templateB.addOutputFields (fields);
    }


    @Override
    public void setupExprContext (ExprContext ctxt) {
        templateA.setupExprContext (ctxt);
        templateB.setupExprContext (ctxt);
    }


    @Override
    protected void addInputStreamItems (ArrayList<InputStreamRef> ret) {
        templateA.addInputStreamItems (ret);
        templateB.addInputStreamItems (ret);
    }


    @Override
    public List<StreamTemplate> getStreamTemplates () {
        List<StreamTemplate> ret = new ArrayList<StreamTemplate> ();
        ret.addAll (templateA.getStreamTemplates ());
        ret.addAll (templateB.getStreamTemplates ());
        return ret;
    }
}
