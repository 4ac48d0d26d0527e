/*
 * PreparedQueryGen gathers a prepared query's settings through chained setters and then generates,
 * compiles and loads a subclass of RuntimePreparedQuery for them. Each setter except setDTMTable
 * appends its value to a text summary. The MD5 of that summary names the generated class.
 * generate() plans the query from the table, predicate, order and planner flag, and emits
 * isShareable, tuple factory overrides and a runLoop method. runLoop drives the planned cursor and
 * hands each matched row to the consumer. setArgs must run before setPredicate, setAggregate and
 * generate, because all three read the argument item it builds.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.DataClassTupleGen;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.dtm.runtime.DTMTable;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.RuntimePreparedQuery;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Harness for generating real runLoop implementations.
 */
public class PreparedQueryGen {

  /**
   * In the generated runLoop, the table is the 0th argument.
   */
  public static final int TABLE_IDX = 0;

  /**
   * In the generated runLoop, the consumer is the 1st argument.
   */
  public static final int CONSUMER_IDX = 1;

  /**
   * Use this to indicate no limit
   */
  public static final int NO_LIMIT = -1;

  /**
   * Table being queried; its schema's human-readable text seeds the summary, and its name is bound
   * as "current" in expression contexts.
   */
  private final PlannableTable pt;

  private final TypecheckEnv typecheckEnv;
  private final QueryTypecheckInfo.QueryScope queryScope;
  /**
   * Built by setArgs and bound as "input" in every expression context; it stays null until setArgs
   * runs.
   */
  private TupleItem argsItem;
  /**
   * generate compares this only against NO_LIMIT; any other value, including the field's default
   * of 0, becomes a literal limit on the cursor.
   */
  private int limit;
  private boolean delete;
  private QueryPlanner.Flag qpFlag;
  /**
   * Stays null unless setAggregate receives a non-empty array; generate uses null here to choose a
   * plain cursor over an aggregate one.
   */
  private AggregateExpr[] aggExprs;
  /**
   * Null when no group-by expressions were given; passed as-is to the aggregate cursor.
   */
  private CExpr[] groupBy;
  private CExpr where;
  private OrderDefinition orderBy;
  /**
   * Chooses where generated runLoop keeps its result tuple: in a per-table DataPackage when true,
   * or in a field on the query object when false.
   */
  private boolean toBeShared;
  /**
   * Both set only by setDTMTable; tb stays null unless a DTMTable was passed, and is handed to the
   * cursor context either way.
   */
  private boolean isDTMTable;
  private DTMTable tb;
  /**
   * Derived from the aggregate expressions in setAggregate; used as the aggregate cursor's output
   * schema and by the createResultTuple factory.
   */
  private Schema resultSchema;

  /**
   * Text summary of every setting; because its MD5 names the generated class, queries with the
   * same recorded settings get the same class name.
   */
  private final StringBuilder queryRepMD5;

  /**
   * Create a new PreparedQueryGen for the given table.
   */
  public PreparedQueryGen(TypecheckEnv typecheckEnv, PlannableTable table,
                          QueryTypecheckInfo.QueryScope queryScope) throws StreamBaseException {
    this.pt = table;
    this.typecheckEnv = typecheckEnv;
    this.queryScope = queryScope;
    this.queryRepMD5 = new StringBuilder(pt.getSchema().toHumanString());
  }

  // Create a new expression context
  private ExprContext newExprContext() {
    ExprContext ctxt = new ExprContext(this.typecheckEnv);
    // "current" resolves against table fields and "input" against argument fields, so argsItem
    // must already be set.
    ctxt.addFieldReferences("current", pt.getName(), pt);
    ctxt.addFieldReferences("input", argsItem);
    return (ctxt);
  }

  // Create a new aggregate context
  private AggregateContext newAggregateContext() {
    AggregateContext ctxt = new AggregateContext(this.newExprContext());
    ctxt.addFieldReferences("current", pt.getName(), pt);
    ctxt.addFieldReferences("input", this.argsItem);
    // Only argument fields are marked constant; table fields under "current" are left as they are.
    ctxt.markFieldReferencesConstant(this.argsItem);
    return (ctxt);
  }

  /**
   * Required.
   */
  public PreparedQueryGen setToBeShared(boolean toBeShared) {
    // The check body is empty, so no delete/shared combination is rejected in either setter.
    checkDeleteVSShared(delete, toBeShared);
    this.toBeShared = toBeShared;
    queryRepMD5.append(", shared: ").append(toBeShared);
    return this;
  }

  /**
   * Required.
   */
  public PreparedQueryGen setArgs(Schema argsSchema) {
    // A null schema becomes the empty schema, so generate always has an argument schema to build
    // the factory and runLoop parameters from.
    if (argsSchema == null) {
      argsSchema = Schema.EMPTY_SCHEMA;
    }
    this.argsItem = TupleItemFactory.create(argsSchema, "input");
    queryRepMD5.append(", argsSchema: ").append(argsSchema.toHumanString());
    return this;
  }

  /**
   * Required. Use {@link #NO_LIMIT} for no limit.
   */
  public PreparedQueryGen setLimit(int limit) {
    // Only checked when assertions are enabled; otherwise values below -1 are stored unchanged.
    assert (limit == NO_LIMIT) || limit >= 0;
    this.limit = limit;
    queryRepMD5.append(", limit: ").append(limit);
    return this;
  }

  /**
   * Optional.
   */
  public PreparedQueryGen setOrder(OrderDefinition orderBy) {
    this.orderBy = orderBy;
    queryRepMD5.append(", order by: ").append(orderBy);
    return this;
  }

  /**
   * Optional.
   */
  public PreparedQueryGen setDTMTable(RuntimeTable tb) {
      // The assignment inside the condition records the instanceof test; for a non-DTM table tb
      // keeps whatever it held before, and nothing is appended to the summary.
      if(isDTMTable = tb instanceof DTMTable)
          this.tb = (DTMTable)tb;
    return this;
  }
  /**
   * Optional.
   */
  public PreparedQueryGen setQueryPlannerFlag(QueryPlanner.Flag qpFlag) {
    this.qpFlag = qpFlag;
    queryRepMD5.append(", flag: ").append(qpFlag);
    return this;
  }

  // Currently places no restriction on combining delete and shared.
  private final void checkDeleteVSShared(boolean delete, boolean toBeShared) {
  }

  /**
   * Required. Default is false.
   */
  public PreparedQueryGen setDelete(boolean delete) {
    checkDeleteVSShared(delete, toBeShared);
    this.delete = delete;
    queryRepMD5.append(", delete: ").append(delete);
    return this;
  }

  /**
   * Optional
   */
  public PreparedQueryGen setPredicate(String predicate) throws ExprException {
    ExprContext ctxt = this.newExprContext();
    // Parsed against "current" and "input"; a parse failure throws before anything is stored or
    // appended, while success records the raw predicate text.
    this.where = ctxt.parse(LocatedString.wrap(predicate));
    queryRepMD5.append(", predicate: ").append(predicate);
    return this;
  }

  /**
   * Optional
   */
  public PreparedQueryGen setAggregate(String[] aggregateExpressions, String[] groupBy)
      throws ExprException {
    // A null or empty list returns early, leaving aggExprs null and the summary untouched, so the
    // query stays non-aggregate.
    if (Util.isEmpty(aggregateExpressions)) {
      return this;
    }

    AggregateContext ctxt = this.newAggregateContext();
    this.aggExprs = new AggregateExpr[aggregateExpressions.length];
    if (!Util.isEmpty(groupBy)) {
      this.groupBy = new CExpr[groupBy.length];
      for (int i = 0; i < groupBy.length; ++i) {
        CExpr expr = ctxt.parse(groupBy[i]);
        // Group-by keys that are plain field references are marked constant in the aggregate
        // context; computed keys are not.
        markGroupByConstant(ctxt, expr);
        this.groupBy[i] = expr;
      }
    }

    for (int i = 0; i < aggregateExpressions.length; ++i) {
      aggExprs[i] = ctxt.parseAggregate(LocatedString.wrap(aggregateExpressions[i]));
      // Every aggregate must carry a name; an unnamed one raises ExprException at
      // Location.NOWHERE, after earlier expressions may already be stored.
      if (aggExprs[i].getName() == null) {
        throw new ExprException(Location.NOWHERE,
                                Msg.format("Expression {0} missing name",
                                           new Object[] { Util.quote(aggregateExpressions[i]) }));
      }
    }

    // Result schema is built from the parsed aggregates, e.g. two named aggregates give a
    // two-field schema.
    resultSchema = ExprUtil.createSchema(aggExprs);
    queryRepMD5.append(", exprs: ");
    appendStrs(aggregateExpressions, queryRepMD5);

    queryRepMD5.append(", group by: ");
    appendStrs(groupBy, queryRepMD5);

    return this;
  }

  /**
   * Joins with ", ": {"a","b","c"} appends "a, b, c"; null or empty appends "<EMPTY>", so a
   * missing group-by still appears in the summary.
   */
  private static void appendStrs(String[] strs, StringBuilder target) {
    if ((strs == null) || (strs.length == 0)) {
      target.append("<EMPTY>");
      return;
    }

    int i;
    for (i = 0; i < (strs.length - 1); ++i) {
      target.append(strs[i]).append(", ");
    }
    target.append(strs[i]);
  }

  private void markGroupByConstant(AggregateContext ctxt, CExpr expr) {
    // Unwrapping lets a field reference inside a wrapper still count as a bare field.
    if (expr.getUnwrappedVersion() instanceof TupleFieldRef) {
      TupleFieldRef t = (TupleFieldRef) expr.getUnwrappedVersion();
      ctxt.markVariableConstant(t);
    }
  }

  /**
   * Generate a runLoop method as the main loop for this operator.
   *
   * @return the newly generated class
   * @throws StreamBaseException if anything goes wrong
   */
  public Class<? extends RuntimePreparedQuery> generate() throws StreamBaseException {
    QueryPlan plan;
    try {
      // Planning uses the predicate, order and flag set so far; a missing plan is rethrown as
      // StreamBaseException with the cause kept.
      plan = QueryPlanner.plan(pt, where, orderBy, qpFlag, queryScope);
    } catch (QueryPlanner.NoQueryPlanException e) {
      throw new StreamBaseException("Could not plan query", e);
    }

    // Construct class for operator
    AppGenResults agr = new AppGenResults();
    // Name is fixed by the summary text, e.g. two generators with identical settings produce the
    // same "runtimepreparedquery.PreparedQuery_<md5>" name.
    CG.Type type = CG.Type.forName("runtimepreparedquery."
                             + "PreparedQuery_" + CGUtil.getMD5(queryRepMD5.toString()));
    CG.MainClassDecl clazz = new CG.MainClassDecl(type, Modifier.PUBLIC, RuntimePreparedQuery.class);
    agr.addCompilableArtifact(clazz);
    clazz.addSuperConstructorCall();

    // Add isShareable
    CG.MethodDecl meth = CG.MethodDecl.override(PreparedQuery.class, "isShareable");
    clazz.add(meth);
    // Generated isShareable returns the toBeShared value captured at generation time.
    meth.add(new CG.Return(CG.literal(toBeShared)));

    // Add tuple factory method
    createTupleFactory(clazz, "createArgumentTuple", argsItem.getSchema());

    // Add runLoop method
    CMethodDecl opMethod = MethodFactory
      .newDecl("runLoop", Modifier.PROTECTED,
               new CG.Type[] { CG.Type.forClass(RuntimeTable.class),
                            CG.Type.forClass(RowConsumer.class) },
               argsItem.getSchema(), clazz, true);
    opMethod.addThrows(StreamBaseException.class);
    clazz.add(opMethod);

    GenerationContext env = opMethod.getBody();
    // Parameter 0 of runLoop is the runtime table; it keys the DataPackage map and supplies the
    // module.
    CG.Expr runtimeTable = opMethod.getSimpleDecl(TABLE_IDX);

    final CG.Expr rowTuple;
    final CG.ClassDecl containingClass;
    final CG.Expr objRef;
    // Shared case: generated code looks up a DataPackage by runtime table. Only when none exists
    // does it create one, store it, and fill its result tuple from createResultTuple, so each
    // table gets one package and later calls reuse it.
    if (toBeShared) {
      // Per-table state is kept in a DataPackage looked up by runtime table
      final CG.InnerClassDecl dataPackageClass = new CG.InnerClassDecl(clazz, "DataPackage",
                                                                       Modifier.PUBLIC | Modifier.STATIC);
      final CG.FieldDecl resultTupleField = new CG.FieldDecl(DataClassTupleBase.class, "resultTuple", Modifier.PUBLIC);
      dataPackageClass.add(resultTupleField);
      clazz.add(dataPackageClass);

      final CG.FieldDecl dataMap = new CG.FieldDecl(Map.class, "dataPackagesMap", Modifier.PUBLIC | Modifier.FINAL,
                                              new CG.New(HashMap.class));
      clazz.add(dataMap);

      CG.VarDecl dataPackage = new CG.VarDecl(dataPackageClass.type, "dataPackage",
                                        dataMap.call("get", runtimeTable).cast(dataPackageClass.type));
      env.add(dataPackage);
      env = env.startIf(dataPackage.isNull());
      env.add(dataPackage.assign(dataPackageClass.type.New()));
      env.add(dataMap.call("put", runtimeTable, dataPackage));
      final CG.VarDecl resultTupleFieldRef = resultTupleField.ref(dataPackage);
      env.add(resultTupleFieldRef.assign(new CG.MethodCall("createResultTuple")));
      rowTuple = resultTupleFieldRef;
      env = env.endIf();

      containingClass = dataPackageClass;
      objRef = dataPackage;
    } else {                    // not shareable
      containingClass = clazz;
      objRef = new CG.This();
      // Unshared case reads a resultTuple field through this instead of a per-table package.
      rowTuple = new CG.FieldRef(new CG.This(), "resultTuple");
    }

    // set up a module expression for compiling this sub-graph into
    env.setModule(runtimeTable.call("getContainingModule"));

    // Make sure the input arguments appear as variables. opMethod handles this for us.
    opMethod.defineFields(env, argsItem);

    // No query metadata entries are supplied to the cursor context.
    final List<QueryMetaData.Entry> metaData = Collections.emptyList();
    CursorContext cursorCtxt = new CursorContext(env, metaData, argsItem, containingClass,
                                                 opMethod, objRef, isDTMTable, runtimeTable,
                                                 queryScope);
    cursorCtxt.setRuntimeTable(tb);
    // The plan builds the cursor tree into the runLoop body via the table consumer generator.
    QueryCursor cursor = plan.execute(new TableConsumerGen(runtimeTable, pt), cursorCtxt);

    // Set arguments.
    cursor.setArgs(opMethod.getInputArgs(), argsItem);

    // Set limit.
    if (limit != NO_LIMIT) {
      // Limit is baked into generated code as a constant.
      cursor.setLimit(CValue.literal(limit));
    }

    // Set delete, if necessary
    if (delete) {
      cursor.setDeleteCursor();
    }

    // Set aggregate, if necessary. This must be done before we call
    // finishSetup().
    if (aggExprs != null) {
      // createResultTuple is generated only here, for aggregate queries.
      cursor.setAggregateCursor(aggExprs, groupBy, resultSchema);
      createTupleFactory(clazz, "createResultTuple", this.resultSchema);
    }


    env.add(cursor);
    // Cursor is added to the body before finishSetup, which completes the setup of its blocks.
    cursor.finishSetup(cursorCtxt);

    // Hand each matched row to the consumer.
    final CG.Expr consumer = opMethod.getSimpleDecl(CONSUMER_IDX);

    // Per matched row the shared result tuple is reset and then pointed at the cursor's row value,
    // so the consumer sees the same tuple object refilled for each row.
    cursor.matchBlock().add(rowTuple.call("reset"));
    cursor.matchBlock().add(rowTuple.call("setDataClass", cursor.rowValue()));

    // Assigns the tuple id based on the type of tuple id implementation requested
    final String idImpl = CompilerProperties.getInstance().MISC.TUPLEID;
    // "sequential" adds a private int seed starting at -1; pre-increment gives ids 0, 1, 2... for
    // each instance. "hash" uses the row value's hashCode, and any other setting leaves the id
    // unset.
    if ("sequential".equals(idImpl)) {
        final CG.FieldDecl seed = new CG.FieldDecl(CG.Type.INT, CG.unique("seqIdSeed"), Modifier.PRIVATE, CG.literal(-1));
        clazz.add(seed);
        cursor.matchBlock().add(rowTuple.call("setTupleId", new CG.Op.PreIncr(seed)));
    } else if ("hash".equals(idImpl)) {
        cursor.matchBlock().add(rowTuple.call("setTupleId", cursor.rowValue().call("hashCode")));
    }

    cursor.matchBlock().add(consumer.call("consume", rowTuple));

    // Compile and load runLoop method.
    CGCompilationResults res = agr.compile();
    try {
      Class<? extends RuntimePreparedQuery> ret =
        (Class<? extends RuntimePreparedQuery>) res.getClassLoader().loadClass(type.getName());
      return ret;
    } catch (ClassNotFoundException e) {
      throw new CompilationException("Could not load compiled class", e);
    }
  }

  private static void createTupleFactory(CG.ClassDecl clazz, String methodName, Schema schema) {
    // Overrides the named factory so it returns a new data-class tuple of the given schema, built
    // from the table module's environment, the schema literal and the capture manager.
    final DataClassTupleGen argDCT = DataClassTupleGen.createTuple(schema);
    final CG.MethodDecl fact = CG.MethodDecl.override(RuntimePreparedQuery.class, methodName);
    fact.add(new CG.Return(argDCT.New(new CG.MethodCall("getTable").call("getContainingModule").call("getEnv"),
                                   CG.literal(schema),
                                   new CG.This().call("getCaptureManager"))));
    clazz.add(fact);
  }
}
