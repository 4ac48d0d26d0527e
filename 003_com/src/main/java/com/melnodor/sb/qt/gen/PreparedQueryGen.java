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
 * The controller class for code generation from SQL queries.  This class
 * manages {@link PreparedQuery}'s life-cycle : create, specify arguments,
 * compile.
 *
 */
public class PreparedQueryGen {
  
    /** index of the first parameter to lring up methods (the rt) */
    public static final int TABLE_IDX = 0;
    /** indexof the second parameter to lring up methods (the consumer) */
    public static final int CONSUMER_IDX = 1;
  
    /** constant, representing no (-1) limit. */
    public static final int NO_LIMIT = -1;
  
    private final PlannableTable pt;
    private final TypecheckEnv typecheckEnv;
    private final QueryTypecheckInfo.QueryScope queryScope;
  
    private TupleItem argsItem;
    private int limit = NO_LIMIT;
    private boolean delete;
    private QueryPlanner.Flag qpFlag;
    private AggregateExpr[] aggExprs;
    private CExpr[] groupBy;
    private CExpr where;
    private OrderDefinition orderBy;
    private boolean toBeShared;
    private boolean isDTMTable;
    private DTMTable tb;
  
    private Schema resultSchema;
    // strings used to calculate an MD5.  we use this as an md5 of an algo that
    // would produce the same result.
    private final StringBuilder queryRepMD5;
  
    /**
     * Create a new {@link PreparedQueryGen} on a {@link PlannableTable}
     * @param pt the table
     * @param typecheckEnv the type check environment
     * @param queryScope The scope in which the query belongs.
     * @throws StreamBaseException if pt.getSchema().toHumanString() throws
     *         a StreamBaseException.
     */
    public PreparedQueryGen(
        TypecheckEnv typecheckEnv,
        PlannableTable pt,
        QueryTypecheckInfo.QueryScope queryScope)
        throws StreamBaseException
    {
      this.pt = pt;
      this.typecheckEnv = typecheckEnv;
      this.queryScope = queryScope;
      // The key text starts with the table schema, so the same query on tables with different
      // schemas gets a different generated class name.
      this.queryRepMD5 = new StringBuilder(this.pt.getSchema().toHumanString());
    }
  
    private ExprContext newExprContext() {
      ExprContext ctxt = new ExprContext(typecheckEnv);
      // Predicates see table fields as "current" and argument fields as "input". setArgs must run
      // before setPredicate or setAggregate, because argsItem is read here.
      ctxt.addFieldReferences("current", pt.getName(), pt);
      ctxt.addFieldReferences("input", argsItem);
      return ctxt;
    }
  
    private AggregateContext newAggregateContext() {
      AggregateContext ctxt = new AggregateContext(newExprContext());
      ctxt.addFieldReferences("current", pt.getName(), pt);
      ctxt.addFieldReferences("input", argsItem);
      // Argument fields do not change between the rows of one run, so the aggregation treats them
      // as constants.
      ctxt.markFieldReferencesConstant(argsItem);
      return ctxt;
    }
  
    /**
     * If set to true, result of this select statement will be the same
     * for all clients.
     */
    public PreparedQueryGen setToBeShared(boolean toBeShared) {
      // Arguments are passed in the new-value, current-value order that setDelete also uses.
      checkDeleteVSShared(delete, toBeShared);
      this.toBeShared = toBeShared;
      queryRepMD5.append(", shared: ").append(toBeShared);
      return this;
    }
  
    /** specify parameter (argument) schema the user must bind to the prepared query.*/
    public PreparedQueryGen setArgs(Schema s) {
      // A null schema means the query takes no arguments. generate reads argsItem unconditionally,
      // so setArgs must be called, even with null, before generate.
      if (s == null) { s = Schema.EMPTY_SCHEMA; }
      this.argsItem = TupleItemFactory.create(s, "input");
      // Every setter appends to the text whose MD5 names the generated class. The order of setter
      // calls therefore changes the name, even when the resulting query is the same.
      queryRepMD5.append(", argsSchema: ").append(s.toHumanString());
      return this;
    }
  
    /** determine the maximum number of rows to be returned. */
    public PreparedQueryGen setLimit(int lim) {
      // Only values of NO_LIMIT or zero and above are meant, and this is checked only when
      // assertions are enabled.
      assert(lim == NO_LIMIT || lim >= 0);
      this.limit = lim;
      queryRepMD5.append(", limit: ").append(lim);
      return this;
    }
  
    /** specify the order in which the rows should be presented to the caller */
    public PreparedQueryGen setOrder(OrderDefinition exprs) {
      this.orderBy = exprs;
      queryRepMD5.append(", order by: ").append(exprs);
      return this;
    }

    // set a runtimetable as a dtm table
    public PreparedQueryGen setDTMTable(RuntimeTable tb) {
      this.isDTMTable = tb instanceof DTMTable;
      if (this.isDTMTable)
        this.tb = (DTMTable) tb;
      return this;
    }

    /** the plan flag to be provided to the {@link QueryPlanner}.
     * <p>
     * At this time, there are two set of choices, to control the indexing
     * decisions and to make the absolute result ordering deterministic.
     * </p><p>
     * Note that this flag does not control the ordering in which rows
     * are selected from the table.  That ordering corresponds to the
     * insertion point of the row in the tables.  To force rows to be
     * in the same order (i.e.: sorted according to the values in the rows),
     * there would have to be an explicit "order by" clause.
     * </p>
     * @param flag the query planner's flag
     * @return this
     */
    public PreparedQueryGen setQueryPlannerFlag(QueryPlanner.Flag flag) {
      this.qpFlag = flag;
      queryRepMD5.append(", flag: ").append(flag);
      return this;
    }
  
  
    private final void checkDeleteVSShared(boolean delete, boolean shared) {
    }
  
    /**
     * @param delete if true, the cursor is a delete cursor.
     * @return this
     */
    public PreparedQueryGen setDelete(boolean delete) {
      checkDeleteVSShared(delete, this.toBeShared);
      this.delete = delete;
      queryRepMD5.append(", delete: ").append(delete);
      return this;
    }
  
  
    /** @param s the string representation of the predicate, against which
     *  rows are evaluated.
     */
    public PreparedQueryGen setPredicate(String s) throws ExprException {
      ExprContext ctxt = newExprContext();
      this.where = ctxt.parse(LocatedString.wrap(s));
      queryRepMD5.append(", predicate: ").append(s);
      return this;
    }
  
  
    /**
     * Define aggregate expressions
     *
     * @param aggExpDef
     *            the aggregate expression definitions
     * @param groupBy
     *            the group by expressions
     * @return this
     * @throws ExprException
     *             if a problem was encountered parsing the aggregate expression
     *             definitions or the group by expressions
     */
    public PreparedQueryGen setAggregate(
        String[] aggExpDef,
        String[] groupBy) throws ExprException
    {
      // A null or empty list leaves aggExprs null, so generate builds a plain, non-aggregating
      // cursor, and nothing is added to the key.
      if (Util.isEmpty(aggExpDef)) { return this; }
  
      AggregateContext ctxt = newAggregateContext();
      this.aggExprs = new AggregateExpr[aggExpDef.length];
      // With no group-by expressions the groupBy field stays null, and all matching rows aggregate
      // together.
      if (!Util.isEmpty(groupBy)) {
        this.groupBy = new CExpr[groupBy.length];
        for (int i = 0; i < groupBy.length; ++i) {
          CExpr expr =  ctxt.parse(groupBy[i]);
          markGroupByConstant(ctxt, expr);
          this.groupBy[i] = expr;
        }
      }
      for (int i = 0; i < aggExpDef.length; ++i) {
        aggExprs[i] = ctxt.parseAggregate(LocatedString.wrap(aggExpDef[i]));
        // Each aggregate must be named because the names become the result schema's field names.
        if (aggExprs[i].getName() == null) {
          throw new ExprException(Location.NOWHERE,
              Msg.format("Expression {0} missing name", Util.quote(aggExpDef[i])));
        }
      }
      this.resultSchema = ExprUtil.createSchema(aggExprs);
      queryRepMD5.append(", exprs: "); appendStrs(aggExpDef, queryRepMD5);
      // This uses the String[] parameter, not the parsed field, and null is written as <EMPTY>.
      queryRepMD5.append(", group by: "); appendStrs(groupBy, queryRepMD5);
      return this;
    }
  
  
    /**
     * Joins the strings with ", ". For example, {"a","b"} appends "a, b", and null or empty
     * appends "<EMPTY>".
     */
    private static void appendStrs(String[] what, StringBuilder onto) {
      if (what == null || what.length == 0) {
        onto.append("<EMPTY>");
        return ;
      }
      int i = 0;
      for (; i < what.length - 1; ++i) {
        onto.append(what[i]).append(", ");
      }
      onto.append(what[i]);
    }
  
  
    // if the expression that is part of the group by is a field reference
    // then mark this reference as constant, this would avoid the
    // aggregate cursor to try to save and compare these expressions.
    private void markGroupByConstant(AggregateContext ctxt, CExpr expr) {
      // Only a plain field reference is marked. Computed group-by expressions stay variable.
      if (expr.getUnwrappedVersion() instanceof TupleFieldRef) {
        TupleFieldRef t = (TupleFieldRef) expr.getUnwrappedVersion();
        ctxt.markVariableConstant(t);
      }
    }
  
    /**
     * Obtain a Class object for the just generated {@link RuntimePreparedQuery}
     * object. The setter methods on {@link PreparedQueryGen} must have been used
     * to define the PreparedQuery prior to calling this method.
     */
    public Class<? extends RuntimePreparedQuery> generate()
        throws StreamBaseException
    {
      QueryPlan plan;
      try {
        // A query that cannot be planned is reported as a StreamBaseException before any code is
        // generated.
        plan = QueryPlanner.plan(pt, where, orderBy, qpFlag, queryScope);
      } catch (QueryPlanner.NoQueryPlanException ex) {
        throw new StreamBaseException("Could not plan query", ex);
      }
  
      AppGenResults agr = new AppGenResults();
      // Identical definitions produce the same type name, because the name is derived only from
      // the accumulated key text.
      CG.Type type = CG.Type.forName("runtimepreparedquery.PreparedQuery_" +
          CGUtil.getMD5(queryRepMD5.toString()));
      CG.MainClassDecl clazz = new CG.MainClassDecl(type, Modifier.PUBLIC,
          RuntimePreparedQuery.class);
      agr.addCompilableArtifact(clazz);
  
      clazz.addSuperConstructorCall();
  
      CG.MethodDecl meth = CG.MethodDecl.override(PreparedQuery.class, "isShareable");
      clazz.add(meth);
      // The generated isShareable returns the toBeShared value as it stood when generate was
      // called.
      meth.add( new CG.Return(CG.literal(toBeShared)) );
  
      createTupleFactory(clazz, "createArgumentTuple", argsItem.getSchema());
      // runLoop takes (RuntimeTable, RowConsumer), in the positions given by TABLE_IDX and
      // CONSUMER_IDX.
      CMethodDecl opMethod = MethodFactory.newDecl("runLoop",
          Modifier.PROTECTED,
          new CG.Type[] { CG.Type.forClass(RuntimeTable.class),
                          CG.Type.forClass(RowConsumer.class) },
          argsItem.getSchema(), clazz, true);
      opMethod.addThrows(StreamBaseException.class);
      clazz.add(opMethod);
  
      // explicitly singleton the sub query result processing.
      GenerationContext env = opMethod.getBody();
      CG.Expr runtimeTable = opMethod.getSimpleDecl(TABLE_IDX);
      CG.Expr rowTuple;
      CG.ClassDecl containingClass;
      CG.Expr objRef;
      // When shared, one DataPackage per RuntimeTable is kept in dataPackagesMap, keyed by the
      // table. The first run against a table creates the package and its result tuple, and later
      // runs reuse them.
      if (toBeShared) {
        // the prepared query is to be shared.  The row tuple is used as
        // the tuple sent to the clients.  e.g.: it should not be reused in
        // another aggregate calculation !
        // we have to create the object that will hold the tuple.
        CG.InnerClassDecl dataPackageClass =
            new CG.InnerClassDecl(clazz, "DataPackage",
                Modifier.PUBLIC | Modifier.STATIC);
        CG.FieldDecl resultTupleField = new CG.FieldDecl(
            DataClassTupleBase.class, "resultTuple", Modifier.PUBLIC);
        dataPackageClass.add(resultTupleField);
        clazz.add(dataPackageClass);
        CG.FieldDecl dataMap = new CG.FieldDecl(Map.class,
            "dataPackagesMap", Modifier.PUBLIC | Modifier.FINAL,
            new CG.New(HashMap.class));
        clazz.add(dataMap);
  
        // they are *not* thread safe.  so for now we don't deal with
        // concurrency.
        // we can't put the dataPackageClass instance in the RuntimeTable
        // because a consumer could potentially interfere with another.
        // and we can't use this.resultTuple there either for the same reason.
  
        // from a performance point of view, this is beats having to
        // create a new tuple each time.
        CG.VarDecl dataPackage = new CG.VarDecl(dataPackageClass.type,
            "dataPackage",
            dataMap.call("get", runtimeTable).cast(dataPackageClass.type));
        env.add(dataPackage);
        env = env.startIf(dataPackage.isNull());
        env.add(dataPackage.assign(dataPackageClass.type.New()));
        env.add(dataMap.call("put", runtimeTable, dataPackage));
        CG.VarDecl resultTupleFieldRef = resultTupleField.ref(dataPackage);
        env.add(resultTupleFieldRef.assign(new CG.MethodCall("createResultTuple")));
        // rowTuple names dataPackage.resultTuple, which holds a tuple on every run once the null
        // check has passed.
        rowTuple = resultTupleFieldRef;
        // Everything added after this point goes into the method body and runs on every call, not
        // only on the first.
        env = env.endIf();
        containingClass = dataPackageClass;
        objRef = dataPackage;
      } else {
        // not to be shared.  the result tuple was
        // created in the subscribe call and is to be
        // automatically reset before being re-used.
        containingClass = clazz;
        objRef = new CG.This();
        // When not shared, every run writes into the query object's own resultTuple field.
        rowTuple = new CG.FieldRef(new CG.This(), "resultTuple");
      }
      // The module is taken from the runtime table at run time, not fixed at generation time.
      env.setModule( runtimeTable.call("getContainingModule") );

      // define the args fields to be accessible.
      opMethod.defineFields(env, argsItem);

      // no meta-data is currently allowed in a PreparedQuery
      List<QueryMetaData.Entry> metaData = Collections.emptyList();
      CursorContext cursorCtxt = new CursorContext(env, metaData, argsItem,
          containingClass, opMethod, objRef, isDTMTable, runtimeTable,
          queryScope);
      // tb stays null unless setDTMTable was given a DTMTable.
      cursorCtxt.setRuntimeTable(tb);
      // Args, limit, delete and aggregation are set on the cursor before it is added to the body
      // and finishSetup runs.
      QueryCursor cursor = plan.execute(new TableConsumerGen(runtimeTable, pt),
          cursorCtxt);
      cursor.setArgs(opMethod.getInputArgs(), argsItem);
      if (this.limit != NO_LIMIT) {
        // The limit is baked in as a literal, and NO_LIMIT emits no limit at all.
        cursor.setLimit(CValue.literal(limit));
      }
      if (this.delete) {
        cursor.setDeleteCursor();
      }
      if (this.aggExprs != null) {
        cursor.setAggregateCursor(this.aggExprs, this.groupBy, resultSchema);
        // createResultTuple is overridden only for aggregates, using the aggregate result schema.
        createTupleFactory(clazz, "createResultTuple", this.resultSchema);
      }
      env.add(cursor);
      cursor.finishSetup(cursorCtxt);
      CG.Expr consumer = opMethod.getSimpleDecl(CONSUMER_IDX);
      // The same tuple object is reused for each matching row. It is reset first and then pointed
      // at the current row's data.
      cursor.matchBlock().add(rowTuple.call("reset"));
      cursor.matchBlock().add(rowTuple.call("setDataClass", cursor.rowValue()));

      String idImpl = CompilerProperties.getInstance().MISC.TUPLEID;
      // "sequential" gives each query instance its own counter starting at -1 and pre-incremented,
      // so the rows get ids 0, 1, 2 and so on. Any other setting except "hash" sets no tuple id.
      if ("sequential".equals(idImpl)) {
        CG.FieldDecl seed = new CG.FieldDecl(CG.Type.INT, CG.unique("seqIdSeed"),
            Modifier.PRIVATE, CG.literal(-1));
        clazz.add(seed);
        cursor.matchBlock().add(rowTuple.call("setTupleId",
            new CG.Op.PreIncr(seed)));
      } else if ("hash".equals(idImpl)) {
        // With "hash" the id is the row value's hashCode, so rows with equal hash codes get the
        // same id.
        cursor.matchBlock().add(rowTuple.call("setTupleId",
            cursor.rowValue().call("hashCode")));
      }
      // The consumer receives the same tuple object for every row, so it must copy any data it
      // keeps.
      cursor.matchBlock().add(consumer.call("consume", rowTuple));
  
      CGCompilationResults res = agr.compile();
      try {
        @SuppressWarnings("unchecked")
        Class<? extends RuntimePreparedQuery> ret = (Class<? extends RuntimePreparedQuery>)
            res.getClassLoader().loadClass(type.getName());
        return ret;
      } catch (ClassNotFoundException ex) {
        throw new CompilationException("Could not load compiled class", ex);
      }
    }
  
    /**
     * Overrides methodName to return a new dataclass tuple for schema s, built from the table
     * module's environment and the query's capture manager.
     */
    private static void createTupleFactory(
        CG.ClassDecl clazz, String methodName, Schema s) {
      DataClassTupleGen argDCT = DataClassTupleGen.createTuple(s);
      CG.MethodDecl fact = CG.MethodDecl.override(RuntimePreparedQuery.class,
          methodName);
      fact.add(new CG.Return(argDCT.New(
          new CG.MethodCall("getTable").call("getContainingModule").call("getEnv"),
          CG.literal(s), new CG.This().call("getCaptureManager")) ));
      clazz.add(fact);
    }
  
}
