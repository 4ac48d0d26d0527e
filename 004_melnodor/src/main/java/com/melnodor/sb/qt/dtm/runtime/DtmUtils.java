package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.QueryScope;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.google.common.collect.Sets;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.Set;

public class DtmUtils {
  /**
   * Throws th itself, rather than returning it, when it is an instance of the deadlock error class
   * or of ThreadDeath. For the invocation-run exception class, or a
   * superclass of it, returns th's cause when there is one. Otherwise returns th.
   */
  public static Throwable checkForTransactionException(Throwable th) {
      Throwable cause = th;
      try {
        // Looked up by name, so no compile-time dependency on the platform class. If the class is
        // missing, this is logged and the check is skipped.
        Class<?> klass = Class.forName("com.kabira.ktvm.transaction.DeadlockError");
        if (klass.isInstance(th)) {
          throw (Error)th;
        }
      } catch (ClassNotFoundException e) {
        Msg.debug2("Class not found when checking deadlock exception: " + e.getMessage());
      }
  
      try {
        Class<?> klass = Class.forName("com.kabira.platform.Transaction$InvocationRunException");
        if (th.getClass().isAssignableFrom(klass)) {
          cause = (th.getCause() == null) ? th : th.getCause();
        }
      } catch (ClassNotFoundException e) {
        Msg.debug2("Class not found when checking invocation exception: " + e.getMessage());
      }
  
      if (th instanceof ThreadDeath) {
        throw (Error)th;
      }
      return cause;
    }

  /**
   * Finds all of the fields involved in the aggregate expression. Figures out what names they have within
   * the RuntimeTable.
   *
   * @param expr expression from which to find fields
   * @return all DCB field names of fields involved in expression
   */
  public static Set<String> findInvolvedIndices(final Schema schema, final AggregateExpr expr,
      final CG.VarDecl row, final GenerationContext genCtxt) throws ExprException {
    // One visitor gathers fields across all the expressions, so each name appears once in the
    // returned set.
    final UsedFinderVisitor v = new UsedFinderVisitor(schema, row, genCtxt);
    expr.accept(v);
    return v.getFields();
  }

  public static Set<String> findInvolvedIndices(final Schema schema, final AggregateExpr[] exprs,
  final CG.VarDecl row, final GenerationContext genCtxt) throws ExprException {
    // The visitor is shared across the loop, so fields from every expression accumulate into one
    // set.
    final UsedFinderVisitor v = new UsedFinderVisitor(schema, row, genCtxt);
    for (AggregateExpr expr : exprs) {
      expr.accept(v);
    }
    return v.getFields();
  }


  private static String toStringRep(final AggregateExpr... exprs) {
    StringBuilder bd = new StringBuilder();
    for (AggregateExpr e : exprs) {
      bd.append(e.toString());
    }
    return bd.toString();
  }

  static public CG.FieldDecl defineInvolvedFields(final Schema schema,
      final CG.VarDecl row, final GenerationContext genCtxt,
      final CG.ClassDecl containingClass,
      final AggregateExpr... exprs) {
    Set<String> fields = null;
    try {
      fields = findInvolvedIndices(schema, exprs, row, genCtxt);
    } catch (ExprException e) {
      throw new StreamBaseRuntimeException("Error computing rquired fields for predicate " + toStringRep(exprs), e);
    }

    CG.Expr[] values = new CG.Expr[fields.size()];
    int i = 0;
    // The order of literals follows the set's iteration order.
    for (String val : fields) {
      values[i++] = CG.literal(val);
    }
    // Emits a field initialised with Sets.newHashSet over the literal names. CG.unique keeps the
    // "fields" name from clashing within the containing class.
    CG.FieldDecl fieldNames = new CG.FieldDecl(Set.class, CG.unique("fields"), 16,
        new CG.StaticMethodCall(Sets.class, "newHashSet", values));
    containingClass.add(fieldNames);
    return fieldNames;
  }

  /** Helper mapping between StreamBase and Tibco QueryScope classes **/
  static QueryScope mapQueryScope (QueryTypecheckInfo.QueryScope queryScope)
  {
    // This default is what gets returned if assertions are off and an unmapped scope arrives.
    QueryScope mappedQueryScope = QueryScope.QUERY_LOCAL;
    switch (queryScope) {
    case CLUSTER_WIDE: mappedQueryScope = QueryScope.QUERY_CLUSTER; break;
    case LOCAL_NODE: mappedQueryScope = QueryScope.QUERY_LOCAL; break;
    default: assert false : queryScope;
    }
    return mappedQueryScope;
  }

    // Pure utility class
  private DtmUtils() {
  }
}
