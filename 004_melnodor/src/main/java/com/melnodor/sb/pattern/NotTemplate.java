package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.AppBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Negate an interior pattern. The negation is planned with a flag that is
 * cleared whenever the sub-pattern matches; incoming tuples pass only while
 * the flag is set.
 */
public class NotTemplate extends Template {

    private final Template subTemplate;

    public NotTemplate (Template subTemplate) {
        this.subTemplate = subTemplate;
        setLocation (subTemplate.getLocation ());
    }
    
    
    @Override
    public void getAliases (Map<String, TupleItem> result) throws TypecheckException {
        subTemplate.getAliases (result);
    }

    
    @Override
    public Collection<Template> extractDisjunctions () throws StreamBaseException {
        // Pushes the NOT through each alternative, so NOT (X OR Y) becomes NOT X AND NOT Y. For
        // example, 3 alternatives give two nested AndTemplates.
        Template accum = null;
        for (Template extracted : subTemplate.extractDisjunctions ()) {
            Template negated = new NotTemplate (extracted);
            accum = accum == null  ?  negated  :  new AndTemplate (accum, negated);
        }
        // The sub-template must yield at least one alternative.
        assert accum != null;
        return Collections.singletonList (accum);
    }


    @Override
    public Template extractNegations (Bound minBound, Bound maxBound, Collection<OrderedTemplate> outNegatives)
            throws StreamBaseException {

        // Extract the sub-template's own negations first.
        List<OrderedTemplate> innerNegatives = new LinkedList<OrderedTemplate> ();

        Template pos = subTemplate.extractNegations (minBound, maxBound, innerNegatives);

        // A null positive part means the sub-template was entirely negative, as in NOT (NOT X).
        if (pos == null) {
            throw new ExprException(subTemplate.getLocation (), "Nesting of purely negative expressions is not supported");
        }

        Template sub = pos;
        if (!innerNegatives.isEmpty()) {
            sub = new PositiveNegativeTemplate (pos, innerNegatives);
        }
        // The negative part is recorded with the caller's bounds. Returning null tells the parent
        // there is no positive part, and AndTemplate then keeps only the other side.
        OrderedTemplate bounded = new OrderedTemplate (sub, minBound, maxBound);
        outNegatives.add (bounded);
        
        return null;
    }


    /**
     * A null bound makes AndTemplate use the other side's bound alone.
     */
    @Override
    public Bound getMinBound (Bound.Type type, TemplatePlanContext ctxt) {
        // a purely negative template has no bound
        return null;
    }


    @Override
    public Bound getMaxBound (Bound.Type type, TemplatePlanContext ctxt) {
        // a purely negative template has no bound
        return null;
    }


    @Override
    public Stream plan (TemplatePlanContext ctxt, ParsedPredicate predicate)
            throws StreamBaseException {
        // negations should have been extracted before planning
        throw new StreamBaseException ("NOT nodes should have been removed; call extractNegations first");
    }


    @Override
    public Stream continuePlan
            (TemplatePlanContext ctxt, Stream incoming, Bound minMinBound, Bound maxMinBound,
             Bound maxMaxBound, ParsedPredicate predicate, Set<TupleHandle> incomingAliases)
            throws StreamBaseException {

        // NOT predicates are transformed into a flag that is set by each incoming tuple
        // and cleared by each match of the sub-template. We then filter on that flag being true.

        assert(minMinBound != null && maxMaxBound != null);

        AppBuilder builder = ctxt.getBuilder ();

        // There are three copies of the input. One sets the flag, one feeds the sub-template match
        // that clears it, and one is filtered on the flag.
        List<Stream> steps = builder.splitStream (incoming, 3);

        // Make a stream with the flag field set to true
        Stream first = steps.get (0);
        // The name comes from this instance's identity hash, so each NOT node's flag normally gets
        // its own field name.
        String flagName = "noMatches" + System.identityHashCode (this);
        AppBuilder.MapBuilder trueMaker = new AppBuilder.MapBuilder (builder, first);
        // Only the flag field is kept, so the true and false streams share one schema for the
        // union below.
        trueMaker.removeAllFields ();
        trueMaker.addField (flagName, CValue.literal (true));
        Stream setFlagTrue = trueMaker.createStream ();

        // make a stream with the flag set false when ever we see a match to subTemplate
        Stream second = steps.get (1);
        // All bounds and the predicate pass straight through to the sub-template.
        Stream matches = subTemplate.continuePlan (ctxt, second, minMinBound, maxMinBound, maxMaxBound, predicate, incomingAliases);
        AppBuilder.MapBuilder falseMaker = new AppBuilder.MapBuilder (builder, matches);
        falseMaker.removeAllFields ();
        falseMaker.addField (flagName, CValue.literal (false));
        Stream setFlagFalse = falseMaker.createStream ();

        // Pass incoming tuples only while the flag is true
        Stream third = steps.get (2);
        Stream flagStream = builder.unionStreams (setFlagTrue, setFlagFalse);
        // The flag starts false before any tuple arrives.
        ModuleDynamicVariable flag = builder.makeDynamicVariable (flagStream, flagName, "false");
        // Each tuple on the third branch passes only if the flag currently holds true.

        return builder.filterStream (third, flag.getTupleFieldRef ());
    }


    @Override
    public String toString () {
        return "(NOT " + subTemplate + ")";
    }


    /**
     * Helper method for converting this template to a Streaming SQL string.
     */
    @Override
    void printStreamSQL (SQLRep rep, Operator operator) throws NoSQLRepException {
        rep.print ("(NOT ");
        subTemplate.printStreamSQL (rep, operator);
        rep.print (")");
    }


    /**
     * Left empty on purpose: fields of a negated match are not part of the output.
     */
    @Override
    protected void addOutputFields (ArrayList<Schema.Field> fields) {
        // we don't report our inner match back up to the parent.
    }


    @Override
    public void setupExprContext (ExprContext ctxt) {
        subTemplate.setupExprContext (ctxt);
    }


    @Override
    protected void addInputStreamItems (ArrayList<InputStreamRef> ret) {
        subTemplate.addInputStreamItems (ret);
    }


    @Override
    public List<StreamTemplate> getStreamTemplates () {
        return subTemplate.getStreamTemplates ();
    }
}
