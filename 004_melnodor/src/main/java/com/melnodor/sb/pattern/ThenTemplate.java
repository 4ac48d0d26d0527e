/*
 * Combines two sub-templates into a sequence in which a match of the first is followed by a match
 * of the second. Most operations call both children in A-then-B order, so aliases, output fields,
 * input streams, expression contexts and SQL text list the first template's items before the
 * second's. Planning runs backward: the second template is planned first, and its stream is passed
 * to the first template's continuePlan. The bounds derived from the second template keep the
 * first's events before B's earliest sequence id and inside the window that ends at B's latest
 * window bound. Predicates are split so that each part is applied at the first stage where all of
 * its aliases are available.
 */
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
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an ordered <code>Template</code> <em>a</em> THEN <em>b</em>.
 */
public class ThenTemplate extends Template {
    private final Template templateA;
    private final Template templateB;
    
    /**
     * Construct a template whose matches consist of a match from 
     * <code>templateA</code> followed by a match from <code>templateB</code>.
     */
    public ThenTemplate(Template templateA, Template templateB) {
        this.templateA = templateA;
        this.templateB = templateB;
        // The location spans the source text of both children.
        setLocation(TextLocation.superSet(templateA.getLocation(), 
          templateB.getLocation()));
    }
    
    @Override
    protected void getAliases(Map<String, TupleItem> result) 
    throws TypecheckException {
        templateA.getAliases(result);
        templateB.getAliases(result);
    }
    
    @Override
    protected Collection<Template> extractDisjunctions() 
    throws StreamBaseException {
        // Cross product of the children's alternatives: if A yields 2 and B yields 3, the result
        // holds 6 sequences, grouped by each alternative of A in turn.
        Collection<Template> result = new ArrayList<Template>();
        for (Template subA : templateA.extractDisjunctions()) {
            for (Template subB : templateB.extractDisjunctions()) {
                result.add(new ThenTemplate(subA, subB));
            }
        }
        return result;
    }
    
    /**
     * Extract negatives from this <code>ThenTemplate</code>'s children.
     */
    @Override
    protected Template extractNegations(Bound minBound, Bound maxBound,
      Collection<OrderedTemplate> outNegatives) throws StreamBaseException {
        Bound.Type type = Bound.Type.TYPE_SEQ_ID;
        // Missing sequence-id bounds on both facing sides are treated as a negative directly
        // followed by a negative, which is rejected here before any negatives are extracted.
        if ((templateA.getMaxBound(type, null) == null) &&
          (templateB.getMinBound(type, null) == null)) {
            throw new TypecheckException(getLocation(), 
              Msg.format("Pattern {1} cannot follow pattern {0}, because a " +
                "negative cannot follow a negative", templateA, templateB));
        }
        // Each side's negatives are confined to the gap between the positives: A's range is capped
        // by B's earliest sequence id, and B's range starts at A's latest one.
        Template positiveA = templateA.extractNegations(minBound,
          templateB.getMinBound(type, null), outNegatives);
        Template positiveB = templateB.extractNegations(
          templateA.getMaxBound(type, null), maxBound, outNegatives);
        // A child that was wholly negative comes back null, so the other child's positive part
        // stands alone instead of being wrapped in a sequence.
        if (positiveA == null) {
            return positiveB;
        }
        if (positiveB == null) {
            return positiveA;
        }
        return new ThenTemplate(positiveA, positiveB);
    }
    
    @Override
    protected Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt) {
        // The sequence begins where A begins; B's bound is used only when A has none.
        if (templateA.getMinBound(type, ctxt) != null) {
            return templateA.getMinBound(type, ctxt);
        }
        return templateB.getMinBound(type, ctxt);
    }
    
    @Override
    protected Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt) {
        // The sequence ends where B ends; A's bound is used only when B has none.
        if (templateB.getMaxBound(type, ctxt) != null) {
            return templateB.getMaxBound(type, ctxt);
        }
        return templateA.getMaxBound(type, ctxt);
    }
    
    @Override
    public Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate)
    throws StreamBaseException {
        ParsedPredicate bPred = null;
        ParsedPredicate bothPred = null;
        if (predicate != null) {
            // Conjuncts that use only B's aliases are pushed down into B's own plan; conjuncts
            // that use both A and B are applied later, at A's stage.
            ParsedPredicate.SplitPredicate splitB = predicate.specialize(
              templateB.getTupleHandles());
            bPred = splitB.specialized;
            predicate = splitB.leftover;
            if (predicate != null) {
                ParsedPredicate.SplitPredicate splitBoth = predicate.specializeWithUnion(
                  templateA.getTupleHandles(), templateB.getTupleHandles());
                bothPred = splitBoth.specialized;
                predicate = splitBoth.leftover;
            }
        }
        // B is planned first, and A's matches are joined onto B's stream.
        Stream justB = templateB.plan(ctxt, bPred);
        // A's events may not be older than B's latest window bound minus the window size. For a
        // time window of 10, this yields an expression of the form "<B max> - seconds(10)".
        Bound aMinMinBound = new Bound(Bound.Type.TYPE_WINDOW, Msg.formatSourceCode(
          "{0} - {1}", new Object[]{templateB.getMaxBound(Bound.Type.TYPE_WINDOW, ctxt).getExpr(), 
          ctxt.getWindowSize()}));
        // A's events must come before B's earliest sequence id, which keeps A before B.
        Bound aMaxMaxBound = templateB.getMinBound(Bound.Type.TYPE_SEQ_ID, ctxt);
        return templateA.continuePlan(ctxt, justB, aMinMinBound, 
          null, aMaxMaxBound, bothPred, templateB.getTupleHandles());
    }
    
    @Override
    public Stream continuePlan(TemplatePlanContext ctxt, 
      Stream incoming, Bound minMinBound, Bound maxMinBound,
      Bound maxMaxBound, ParsedPredicate predicate, 
      Set<TupleHandle> incomingAliases) throws StreamBaseException {
        templateA.getMaxBound(Bound.Type.TYPE_SEQ_ID, ctxt);
        ParsedPredicate bPred = null;
        ParsedPredicate bothPred = null;
        if (predicate != null) {
            // In a continuation, B's conjuncts may also reference aliases that are already present
            // in the incoming stream.
            ParsedPredicate.SplitPredicate splitB = predicate.specializeWithUnion(
              incomingAliases, templateB.getTupleHandles());
            bPred = splitB.specialized;
            predicate = splitB.leftover;
            if (predicate != null) {
                ParsedPredicate.SplitPredicate splitBoth = predicate.specializeWithUnion(
                  templateA.getTupleHandles(), templateB.getTupleHandles(), 
                  incomingAliases);
                bothPred = splitBoth.specialized;
                predicate = splitBoth.leftover;
            }
        }
        // B is the part nearest the incoming stream, so it receives the caller's bounds unchanged.
        Stream justB = templateB.continuePlan(ctxt, incoming, minMinBound,
          maxMinBound, maxMaxBound, bPred, incomingAliases);
        Bound aMaxMaxBound = templateB.getMinBound(Bound.Type.TYPE_SEQ_ID, ctxt);
        // A caller-supplied lower bound is kept. Otherwise, the bound is derived from B's latest
        // window bound, as in plan.
        Bound aMinMinBound = minMinBound;
        if (aMinMinBound == null) {
            String minMinExpr =  Msg.formatSourceCode("({0} - {1})", 
              new Object[]{templateB.getMaxBound(Bound.Type.TYPE_WINDOW, ctxt).getExpr(), 
              ctxt.getWindowSize()});
            aMinMinBound = new Bound(Bound.Type.TYPE_WINDOW, minMinExpr);
        }
        // The set is copied before B's handles are added, so the caller's set is left unchanged.
        Set<TupleHandle> aAliases = new HashSet<TupleHandle>(incomingAliases);
        aAliases.addAll(templateB.getTupleHandles());
        return templateA.continuePlan(ctxt, justB, aMinMinBound, maxMinBound, 
          aMaxMaxBound, bothPred, aAliases);
    }
    
    @Override
    public String toString() {
        return "(" + templateA + " THEN " + templateB + ")";
    }

    @Override
    void printStreamSQL(SQLRep rep, Operator operator) 
      throws NoSQLRepException {
        // The SQL form uses the same parenthesised "A THEN B" layout as toString.
        rep.print("(");
        templateA.printStreamSQL(rep, operator);
        rep.print(" THEN ");
        templateB.printStreamSQL(rep, operator);
        rep.print(")");
    }
    
    @Override
    protected void addOutputFields(ArrayList<Schema.Field> fields) {
        templateA.addOutputFields(fields);
        templateB.addOutputFields(fields);
    }
    
    @Override
    public void setupExprContext(ExprContext ctxt) {
        templateA.setupExprContext(ctxt);
        templateB.setupExprContext(ctxt);
    }
    
    @Override
    protected void addInputStreamItems(ArrayList<InputStreamRef> ret) {
        templateA.addInputStreamItems(ret);
        templateB.addInputStreamItems(ret);
    }
    
    @Override
    public List<StreamTemplate> getStreamTemplates() {
        // The list has A's stream templates first, followed by B's.
        List<StreamTemplate> ret = new ArrayList<>();
        ret.addAll(templateA.getStreamTemplates());
        ret.addAll(templateB.getStreamTemplates());
        return ret;
    }
}
