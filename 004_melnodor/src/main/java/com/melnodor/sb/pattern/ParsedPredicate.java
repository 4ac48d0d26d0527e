/*
 * Wraps a compiled predicate expression together with the map from tuple handles to stream names.
 * That map is needed to rewrite the expression against a concrete stream. Splitting delegates to
 * PredicateInspector.specializeWithAnd, which separates the conjuncts over a given set of handles
 * from the rest; both parts are rewrapped with the same map. andTogether combines two predicates
 * and merges their maps.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.runtime.Stream;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ParsedPredicate {
  private final CExpr predicate;
  private final Map<TupleHandle, String> tupleHandleToStreamName;
  public ParsedPredicate(CExpr predicate, 
      Map<TupleHandle, String> tupleHandleToStreamName) {
    this.predicate = predicate;
    this.tupleHandleToStreamName = tupleHandleToStreamName;
  }
  
  /**
   * Either field is null when the split yields no expression for it. Both parts share the source's
   * map instance.
   */
  public static class SplitPredicate {
    public ParsedPredicate specialized;
    public ParsedPredicate leftover;
    SplitPredicate(PredicateInspector.SpecializedSplit split, Map<TupleHandle, String> tupleHandleToStreamName) {
      specialized = split.specialized == null ? null :
        new ParsedPredicate(split.specialized, tupleHandleToStreamName);
      leftover = split.leftover == null ? null :
        new ParsedPredicate(split.leftover, tupleHandleToStreamName);
    }
  }
  
  public SplitPredicate specialize(Set<TupleHandle> tupleHandles) {
    return new SplitPredicate(new PredicateInspector(predicate).specializeWithAnd(tupleHandles),
                              tupleHandleToStreamName);
  }
  
  public SplitPredicate specializeWithUnion(Set<TupleHandle> tupleHandles1, Set<TupleHandle> tupleHandles2) {
    // A copy is used, so the caller's sets are not modified. Conjuncts over handles from any of
    // the sets qualify.
    Set<TupleHandle> union = new HashSet<TupleHandle>(tupleHandles1);
    union.addAll(tupleHandles2);
    return specialize(union);
  }
  
  public SplitPredicate specializeWithUnion(
      Set<TupleHandle> tupleHandles1, Set<TupleHandle> tupleHandles2, Set<TupleHandle> tupleHandles3) {
    Set<TupleHandle> union = new HashSet<TupleHandle>(tupleHandles1);
    union.addAll(tupleHandles2);
    union.addAll(tupleHandles3);
    return specialize(union);
  }
  
  public CExpr rewrite(Stream stream) throws TypecheckException {
    return (CExpr) predicate.rewrite(stream, tupleHandleToStreamName);
  }

  public CExpr rewrite(TupleHandle origTupleHandle, TupleHandle newTupleHandle, Stream stream) throws TypecheckException {
    // Two passes: first replace the old handle with the new one (no stream given), then map the
    // resulting handles onto the stream's fields.
    CExpr predicateWithoutTupleHandle = (CExpr) predicate.rewrite(origTupleHandle, newTupleHandle, null);
    return (CExpr) predicateWithoutTupleHandle.rewrite(stream, tupleHandleToStreamName);
  }
  
  public CExpr getOriginalExpr() {
    return predicate;
  }
  
  public static ParsedPredicate andTogether(ParsedPredicate p1, ParsedPredicate p2) {
    // Where both maps hold the same handle, p2's stream name replaces p1's. Both arguments must be
    // non-null.
    Map<TupleHandle, String> map = new HashMap<TupleHandle, String>(p1.tupleHandleToStreamName);
    map.putAll(p2.tupleHandleToStreamName);
    CExpr expr = PredicateInspector.andTogether(Arrays.asList(p1.predicate, p2.predicate));
    return new ParsedPredicate(expr, map);
  }
}
