/*
 * Represents an OR of two sub-templates. Planning builds each side on its own and unions the two
 * result streams, padding each stream with nulls for the fields only the other has. It then
 * filters the merged stream with the part of the WHERE predicate that neither side absorbed. Alias
 * collection, output fields, expression-context setup, input items and stream templates all visit
 * side A before side B. Negation extraction and the bound queries throw, so callers must flatten
 * OR nodes with extractDisjunctions before using them.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.TextLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrTemplate extends Template {
  private final Template templateA;
  private final Template templateB;

  public OrTemplate(Template templateA, Template templateB) {
    this.templateA = templateA;
    this.templateB = templateB;
    // The location covers the text of both operands.
    setLocation(TextLocation.superSet(templateA.getLocation(), templateB.getLocation()));
  }

  @Override
  protected void getAliases(Map<String, TupleItem> result) throws TypecheckException {
    // The copy is taken before A writes into result, so B starts from the same aliases A saw. Only
    // aliases B adds that are still absent are merged afterwards, so A's TupleItem wins on a
    // clash. Example: start {x}, A adds y→A1, B adds y→B1 and z; the result is {x, y→A1, z}.
    Map<String,TupleItem> resultCopy = new LinkedHashMap<>(result);
    templateA.getAliases(result);
    templateB.getAliases(resultCopy);
    for (Map.Entry<String,TupleItem> entry : resultCopy.entrySet()) {
      if (! result.containsKey(entry.getKey())) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
  }

  @Override
  protected Collection<Template> extractDisjunctions() throws StreamBaseException {
    // A's disjunctions come first, then B's; no entry is added for this node itself.
    Collection<Template> result = new ArrayList<>();
    result.addAll(templateA.extractDisjunctions());
    result.addAll(templateB.extractDisjunctions());
    return result;
  }

  @Override
  protected Template extractNegations(Bound minFieldName, Bound maxFieldName, Collection<OrderedTemplate> outNegatives) {
    // OR nodes must already be split apart, because each disjunct is planned with its own bounds.
    throw new UnsupportedOperationException("extractNegations should never be called on an OR "+
                                            "template.  Use extractDisjunctions first");
  }

  @Override
  protected Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt) {
    throw new UnsupportedOperationException("getMinBound should never be called on an OR "+
                                            "template.  Use extractDisjunctions first");
  }

  @Override
  protected Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt) {
    throw new UnsupportedOperationException("getMaxBound should never be called on an OR "+
                                            "template.  Use extractDisjunctions first");
  }

  @Override
  public Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate) throws StreamBaseException {
    // Each side gets only the conjuncts that mention its own tuple handles; either specialized
    // part may be null.
    ParsedPredicate aSpecial = null;
    ParsedPredicate bSpecial = null;
    if (predicate != null) {
      ParsedPredicate.SplitPredicate splitA = predicate.specialize(templateA.getTupleHandles());
      ParsedPredicate.SplitPredicate splitB = predicate.specialize(templateB.getTupleHandles());
      aSpecial = splitA.specialized;
      bSpecial = splitB.specialized;
      // The remaining filter is A's leftover (or the incoming predicate when A has none), ANDed
      // with B's leftover when B has one.
      if (splitA.leftover != null) {
        predicate = splitA.leftover;
      }
      if (splitB.leftover != null) {
        if (predicate == null) {
          predicate = splitB.leftover;
        } else {
          predicate = ParsedPredicate.andTogether(splitB.leftover, predicate);
        }
      }
    }
    Stream a = templateA.plan(ctxt, aSpecial);
    Stream b = templateB.plan(ctxt, bSpecial);
    // The remaining predicate is applied once, after the two sides are merged.
    return filter(ctxt, union(ctxt, a, b), predicate);
  }

  @Override
  public Stream continuePlan(TemplatePlanContext ctxt,
                             Stream incoming,
                             Bound minMinBound,
                             Bound maxMinBound,
                             Bound maxMaxBound,
                             ParsedPredicate predicate,
                             Set<TupleHandle> incomingAliases) throws StreamBaseException {
    ParsedPredicate aPred = null;
    ParsedPredicate bPred = null;

    // A's split may also use the aliases already bound upstream.
    if (predicate != null) {
      ParsedPredicate.SplitPredicate splitA = predicate.specializeWithUnion(templateA.getTupleHandles(),
                                                                            incomingAliases);
      aPred = splitA.specialized;
      // B is split against A's leftover, not the full predicate, so a conjunct A absorbed is never
      // offered to B. When A absorbs everything, bPred stays null.
      predicate = splitA.leftover;
      if (predicate != null) {
        ParsedPredicate.SplitPredicate splitB = predicate.specializeWithUnion(templateB.getTupleHandles(),
                                                                              incomingAliases);
        bPred = splitB.specialized;
        if (splitB.leftover != null) {
          // The final filter is A's whole leftover, with B's leftover ANDed on when present.
          predicate = ParsedPredicate.andTogether(predicate, splitB.leftover);
        }
      }
    }
    // Both sides continue from the same incoming stream and the same bounds. Only their predicates
    // differ.
    Stream a = templateA.continuePlan(ctxt,
                                      incoming,
                                      minMinBound,
                                      maxMinBound,
                                      maxMaxBound,
                                      aPred,
                                      incomingAliases); 
    Stream b = templateB.continuePlan(ctxt,
                                      incoming,
                                      minMinBound,
                                      maxMinBound,
                                      maxMaxBound,
                                      bPred,
                                      incomingAliases);
    return filter(ctxt, union(ctxt, a, b), predicate);
  }

  private Stream union(TemplatePlanContext ctxt, Stream a, Stream b) throws StreamBaseException {
    AppBuilder builder = ctxt.getBuilder();
    // Each side is extended with the other's original schema, read before any extension. Example:
    // A {x,y} and B {y,z} both end up with x, y and z, and the unmatched fields are null.
    return builder.unionStreams(extendStream(builder, a, b.getSchema()),
                                extendStream(builder, b, a.getSchema()));
  }

  private Stream extendStream(AppBuilder builder, Stream myStream, Schema otherSchema) throws StreamBaseException {
    AppBuilder.MapBuilder mapBuilder = new AppBuilder.MapBuilder(builder, myStream);
    Schema mySchema = myStream.getSchema();
    for (Schema.Field otherField : otherSchema.getFields()) {
      // Fields are matched by name only; types of same-named fields are not compared.
      if (! mySchema.hasField(otherField.getName())) {
        mapBuilder.addField(otherField.getName(), CValue.nullValue(otherField));
      }
    }
    return mapBuilder.createStream();
  }

  @Override
  public String toString() {
    return "(" + templateA + " OR " + templateB + ")";
  }

  @Override
  void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
    rep.print("(");
    templateA.printStreamSQL(rep, operator);
    rep.print(" OR ");
    templateB.printStreamSQL(rep, operator);
    rep.print(")");
  }

  @Override
  protected void addOutputFields(ArrayList<Schema.Field> fields) {
    ArrayList<Schema.Field> aFields = new ArrayList<Schema.Field>();
    ArrayList<Schema.Field> bFields = new ArrayList<Schema.Field>();
    templateA.addOutputFields(aFields);
    templateB.addOutputFields(bFields);
    // fields of both sides, without duplicates
    for (Schema.Field f : aFields) {
      // List.remove drops the first element equal to f, so the result is A's fields followed by
      // B's fields not in A.
      bFields.remove(f);
    }
    fields.addAll(aFields);
    fields.addAll(bFields);
  }

  @Override
  public void setupExprContext(ExprContext ctxt) {
    // Both sides register into one shared context.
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
    // A's stream templates come before B's, in a fresh list.
    List<StreamTemplate> ret = new ArrayList<StreamTemplate>();
    ret.addAll(templateA.getStreamTemplates());
    ret.addAll(templateB.getStreamTemplates());
    return ret;
  }
}
