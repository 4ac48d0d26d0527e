/*
 * Generates, compiles and loads a Java class that implements DynAggregateAccumulator for one
 * aggregate projection with optional group-by over a given schema. create wraps the inputs in a
 * Builder and passes it to BinDirManager for immediate compilation, then loads the class by its
 * MD5-derived name and calls its no-argument constructor. During the build, preGenSetup binds the
 * group-by and projection expressions, plus a second bound copy when a distinct physical schema is
 * given, applies the case-insensitive and tiebreaker rewrites, and records the overflow, underflow
 * and unmanaged-state flags. generate then emits every overridden method. Those methods share
 * generator fields such as valueClass, keyClass, groupByOffset, overflow and retriever, so the
 * call order inside generate matters.
 */
package com.melnodor.sb.runtime.dynagg;

import static com.melnodor.sb.codegen.CG.BOOL_TRUE;
import static com.melnodor.sb.codegen.CG.Null;
import static com.melnodor.sb.codegen.CG.literal;
import static com.melnodor.sb.codegen.CG.unique;
import static com.melnodor.sb.codegen.CG.wrapInTryCatch;
import static com.melnodor.sb.codegen.CG.Op.ADD;
import static com.melnodor.sb.codegen.CG.Op.EQ_0;
import static com.melnodor.sb.codegen.CG.Op.GTE;
import static com.melnodor.sb.codegen.CG.Op.NOT;
import static com.melnodor.sb.codegen.CG.Op.TERNARY;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.appgen.BinDirManager.ArtifactBuilder;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Assert;
import com.melnodor.sb.codegen.CG.CallSuper;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.CtorMethodDecl;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.FieldRef;
import com.melnodor.sb.codegen.CG.InnerClassDecl;
import com.melnodor.sb.codegen.CG.MainClassDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.Op.Ternary;
import com.melnodor.sb.codegen.CG.Return;
import com.melnodor.sb.codegen.CG.StaticMethodCall;
import com.melnodor.sb.codegen.CG.StaticVarRef;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.TopClassDecl;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.functions.RewritePredicateCaseInsensitive;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.qt.gen.VariableDefiner;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;

public class DynAggregateAccumulatorGen {

   /**
    * Adapts the generator to BinDirManager's ArtifactBuilder: getHash names the class,
    * buildArtifact runs setup and then code generation, and getHeader attaches the build future to
    * the class type.
    */
   private static class Builder implements ArtifactBuilder<DynAggregateAccumulatorGen> {

      private final DynAggregateAccumulatorGen privateGen;

      /**
       * String form: projection and group-by arrive as text and are parsed in preGenSetup.
       */
      public Builder(String pred, String proj, String[] gBy, Schema schema, Schema physicalSchema,
                     List<String> caseSenFields) {
         privateGen = new DynAggregateAccumulatorGen(pred, schema, physicalSchema, caseSenFields, proj, gBy);
      }

      /**
       * Parsed form: projection and group-by arrive as expression trees and are only bound in
       * preGenSetup.
       */
      public Builder(String pred, List<SBExpr> proj, List<SBExpr> gBy, Schema schema, Schema physicalSchema,
                     List<String> caseSenFields) {
         privateGen = new DynAggregateAccumulatorGen(pred, schema, physicalSchema, caseSenFields, proj, gBy);
      }

      @Override
      public TopClassDecl buildArtifact() {
         // preGenSetup must come first because generate reads exprs, groupBy, needLowering,
         // resultSchema and the flags it fills in.
         privateGen.preGenSetup(); // physical schema already set
         privateGen.generate();
         // Both constructors build a MainClassDecl, so this cast holds for every generator built
         // here.
         return (MainClassDecl) privateGen.clazz;
      }

      @Override
      public String getHash() {
         // The hash is the fully qualified generated class name, which create later passes to
         // loadClass.
         return privateGen.queryRepMD5Hash;
      }

      @Override
      public DynAggregateAccumulatorGen getHeader(Future<?> buildPromise) {
         // Sets the type promise from the build future on the generated class type before
         // returning the generator as the header.
         privateGen.clazz.type.setTypePromise(buildPromise);
         return privateGen;
      }

   }

   /**
    * Builds a string-form generator without running preGenSetup or compiling anything; callers
    * must do both before using the class declaration.
    */
   static DynAggregateAccumulatorGen createDynAccumulatorGen(String pred, String query,
                                                             String[] groupBy, Schema schema,
                                                             Schema physicalSchema,
                                                             List<String> caseInsensitiveFields) {
      return new DynAggregateAccumulatorGen(pred, schema, physicalSchema, caseInsensitiveFields, query, groupBy);
   }

   /**
    * Chooses the string form when query is non-null; otherwise it uses projExprs and parsedGb. The
    * other pair of arguments is ignored.
    */
   public static DynAggregateAccumulator create(String pred, String query,
                                                List<SBExpr> projExprs, String[] groupBy,
                                                List<SBExpr> parsedGb, Schema schema,
                                                Schema physicalSchema,
                                                List<String> caseInsensitiveFields)
      throws CompilationException, StreamBaseException, IOException, InstantiationException,
      IllegalAccessException, InvocationTargetException, NoSuchMethodException, SecurityException,
      ClassNotFoundException {
      Builder builder = query != null
         ? new Builder(pred, query, groupBy, schema, physicalSchema, caseInsensitiveFields)
         : new Builder(pred, projExprs, parsedGb, schema, physicalSchema, caseInsensitiveFields);
      CGCompilationResults results = null;
      try {
         // Compiles the artifact now rather than deferring it, and the generated class is obtained
         // through the returned results.
         results =
            BinDirManager.getManager().compileImmediately(
                                                          BinDirManager.getManager().getClassLoader(),
                                                          builder, true);
      } catch (StreamBaseRuntimeException e) {
         final Throwable cause = e.getCause();
         // Compilation wraps failures in StreamBaseRuntimeException, so a wrapped
         // StreamBaseException is rethrown unwrapped to keep the checked type the caller declares.
         if (cause != null && StreamBaseException.class.isAssignableFrom(cause.getClass())) {
            throw (StreamBaseException) cause;
         } else {
            throw e;
         }
      }

      // The class name is the builder hash: package, prefix and MD5 of the query text.
      final String fullClassName = builder.getHash();

      final ClassLoader loader;
      // When compileImmediately returns null, the class is loaded through the manager's own class
      // loader instead of one taken from the results.
      if (results != null) {
         loader = results.getClassLoader();
      } else {
         loader = BinDirManager.getManager().getClassLoader();
      }
      assert loader != null : "expected non-null classloader";
      // Relies on the public no-argument constructor that generateConstructor emits.
      return (DynAggregateAccumulator) loader.loadClass(fullClassName).getConstructor().newInstance();
   }

   /**
    * Package that every generated accumulator class is placed in; the class name appends the
    * prefix and the MD5 text.
    */
   private final static String _DEFAULT_PACKAGE_NAME = "com.tibco.dynagg";

   private final static String _DEFAULT_CLASS_NAME_PREFIX = "DynAggregateAccumulator";

   /**
    * Declaration of the class being generated; every generate* method adds fields and methods to
    * it.
    */
   private final ClassDecl clazz;

   /**
    * Emits code that defines the input row's fields in a generation context; preGenSetup picks a
    * variant that also handles a physical row.
    */
   private VariableDefiner valueDefiner;

   /**
    * Logical projection expressions after both rewrites; their order fixes the field order of
    * resultSchema and the result index in calculate.
    */
   private final List<AggregateExpr> exprs = new ArrayList<AggregateExpr>();

   /**
    * Expressions bound against the physical schema, kept index-parallel to exprs; empty when there
    * is no physical schema.
    */
   private final List<AggregateExpr> physicallyBoundExprs = new ArrayList<AggregateExpr>();

   /**
    * Bound group-by expressions; an empty array means no group-by, which hasGroupBy tests.
    */
   private AggregateExpr[] groupBy;

   /**
    * Per group-by slot, whether the value must be lowercased; null when no slot refers to a
    * case-insensitive field, so each use checks for null first.
    */
   private boolean[] needLowering;

   /**
    * Group-by expressions bound against the physical schema, parallel to groupBy; only allocated
    * when a physical schema exists.
    */
   private CExpr[] physicalGroupBy;

   /**
    * Schema of the tuples that calculate returns, built from exprs in order.
    */
   private Schema resultSchema;

   /**
    * Canonical query text from buildQuery; it feeds the hash, the class comment and describe.
    */
   private final String query;

   /**
    * Fully qualified generated class name, which getHash returns.
    */
   private final String queryRepMD5Hash;

   /**
    * Set to false by both constructors, so generate and generateDataClass take the top-level class
    * branches.
    */
   private final boolean hasOuter;

   /**
    * Projection text in string form, null in parsed form; generateGetGroupByExprs uses its
    * nullness to pick the group-by source.
    */
   private final String projection;

   /**
    * Group-by texts in string form, null in parsed form.
    */
   private final String[] groupByExprs;

   /**
    * Projection expressions in parsed form, null in string form; preGenSetup treats null as a
    * request to parse projection.
    */
   private final List<SBExpr> projExprs;

   private final List<SBExpr> parsedGroupByExprs;

   private final Schema schema;

   /**
    * Null when no physical schema was given or it equals schema, so every physical code path
    * depends only on this field being non-null.
    */
   private final Schema physicalSchema;

   /**
    * Copied into a set, so duplicate field names collapse; membership is tested against the
    * group-by field reference names.
    */
   private final Set<String> caseInsensitiveFields;

   /**
    * True when any expression can underflow; it makes add and remove keep a clone of the bucket in
    * beforeValue.
    */
   private boolean canUnderflow = false;

   /**
    * True when any expression can overflow; it makes add compare the current size against
    * getCacheSize.
    */
   private boolean canOverflow = false;

   /**
    * True when any expression keeps state outside the data class; it gates the unmanaged-state
    * merge, copy and restore code.
    */
   private boolean usesUnmanagedState;

   /**
    * Cache size of the last overflowing expression in exprs order: with sizes 10 then 50,
    * getCacheSize returns 50.
    */
   private int cacheSize = 0;

   /**
    * Per-bucket state data class that holds every expression's state plus one stored field per
    * group-by slot.
    */
   private DataClassWrapperGen valueClass;

   /**
    * Field offset in valueClass of each group-by slot's stored value; code that uses it skips
    * offsets of -1.
    */
   private int[] groupByOffset;

   /**
    * Shared data class for resultSchema, instantiated by calculate for its return value.
    */
   private DataClassGen resultClass;

   /**
    * Shared data class holding one field per group-by slot, used as the bucket key; null without
    * group-by.
    */
   private DataClassGen keyClass;

   /**
    * Generated instance field m_groupByKey, the scratch key that add and remove fill from the
    * current row.
    */
   private FieldDecl groupByKey;

   private FieldDecl valueTupleFactory;

   private FieldDecl keySchema;

   private FieldDecl approxKeySize;

   private FieldDecl approxValueSize;

   private FieldDecl groupByKeyTupleFactory;

   /**
    * Local overflow flag of the add method generated most recently; setupWindow and
    * generateAddExpressions read it while that method is being built.
    */
   private VarDecl overflow;

   /**
    * Reads incoming state in the generated doMergeValue; it is set there and later used by the
    * copy and blob-restore methods.
    */
   private StateRetriever retriever;

   private DynAggregateAccumulatorGen(String pred, Schema schema, Schema physicalSchema, List<String> caseSenFields,
                                      String query, String[] gBy) {
      // The predicate is passed as buildQuery's table argument, so it appears in the text after
      // FROM.
      this.query = buildQuery(pred, query, null, gBy, null, schema, caseSenFields);
      // The class name is the package, the prefix and the MD5 of the query text and of any distinct
      // physical schema. The same query, predicate, schema, physical schema and case-insensitive
      // field list therefore map to one generated class.
      // getHash returns this name, and create loads the class by it.
      queryRepMD5Hash = _DEFAULT_PACKAGE_NAME + '.' + _DEFAULT_CLASS_NAME_PREFIX
         + CGUtil.getMD5(physicalSchema == null || physicalSchema.equals(schema) ? this.query
            : this.query + " physical schema: " + physicalSchema.toHumanString());
      hasOuter = false;
      clazz = new MainClassDecl(Type.forName(queryRepMD5Hash), Modifier.PUBLIC,
                                DynAggregateAccumulator.class);
      clazz.addComment(this.query);
      // A physical schema equal to the logical one is treated as absent, so the physical variants
      // are only generated when the two differ.
      if ((physicalSchema == null) || (physicalSchema.equals(schema))) {
         this.physicalSchema = null;
      } else {
         clazz.addComment(" physical schema: " + physicalSchema.toHumanString());
         this.physicalSchema = physicalSchema;
      }

      this.projection = query;
      this.groupByExprs = gBy;
      projExprs = null;
      parsedGroupByExprs = null;
      this.schema = schema;
      // Null or an empty string here would make the generated class return that value from
      // describe without error; only a null list fails, at this copy.
      caseInsensitiveFields = new HashSet<>(caseSenFields);
   }

   /**
    * Mirrors the string-form constructor for pre-parsed expressions; the class name is derived the
    * same way from the rendered expressions.
    */
   private DynAggregateAccumulatorGen(String pred, Schema schema, Schema physicalSchema, List<String> caseSenFields,
                                      List<SBExpr> projExprs, List<SBExpr> parsedGB) {
      query = buildQuery(pred, null, projExprs, null, parsedGB, schema, caseSenFields);
      queryRepMD5Hash = _DEFAULT_PACKAGE_NAME + '.' + _DEFAULT_CLASS_NAME_PREFIX
         + CGUtil.getMD5(physicalSchema == null || physicalSchema.equals(schema) ? query
            : query + " physical schema: " + physicalSchema.toHumanString());
      hasOuter = false;
      clazz = new MainClassDecl(Type.forName(queryRepMD5Hash), Modifier.PUBLIC,
                                DynAggregateAccumulator.class);
      clazz.addComment(this.query);
      if ((physicalSchema == null) || (physicalSchema.equals(schema))) {
         this.physicalSchema = null;
      } else {
         clazz.addComment(" physical schema: " + physicalSchema.toHumanString());
         this.physicalSchema = physicalSchema;
      }
      // A null projection marks this generator as parsed form for preGenSetup and
      // generateGetGroupByExprs.
      this.projection = null;
      groupByExprs = null;
      this.projExprs = projExprs;
      this.parsedGroupByExprs = parsedGB;
      this.schema = schema;
      this.caseInsensitiveFields = new HashSet<>(caseSenFields);
   }

   /**
    * Renders the canonical text. For example, query "sum(x) AS s", gBy {"k","j"}, table "p",
    * fields [k] gives "sum(x) AS s GROUP BY k, j FROM p" followed directly by the schema text and
    * " case-insensitive-fields: [k]". An empty gBy still leaves " GROUP BY " in the text.
    */
   private String buildQuery(String table, String query, List<SBExpr> projExprs, String[] gBy,
                             List<SBExpr> parsedGB, Schema schema, List<String> caseSenFields) {
      StringBuilder ret;
      if (query != null) {
         ret = new StringBuilder(query);
         ret.append(" GROUP BY ");
         if ((gBy != null) && (gBy.length > 0)) {
            ret.append(gBy[0]);
            for (int i = 1; i < gBy.length; i++) {
               ret.append(", ").append(gBy[i]);
            }
         }
      } else {
         assert projExprs != null : "expected projection exprs list to be non null";
         ret = new StringBuilder(ExprUtil.toString(projExprs));
         String x = ExprUtil.toString(parsedGB);
         // A null rendering of the group-by list appends nothing after GROUP BY.
         ret.append(" GROUP BY ").append(x == null ? "" : x);
      }

      ret.append(" FROM ");

      // StringBuilder appends a null table as the text "null", so a null predicate still yields a
      // stable string.
      ret.append(table);
      ret.append(schema.toHumanString());
      ret.append(" case-insensitive-fields: ").append(caseSenFields.toString());

      // trim only removes leading and trailing whitespace; internal double spaces from an empty
      // group-by stay in the hashed text.
      return ret.toString().trim();
   }

   /**
    * Binds every expression, marks group-by values constant, applies the case-insensitive and
    * tiebreaker rewrites, collects the overflow, underflow and unmanaged-state flags, and builds
    * resultSchema. Must run once before generate.
    */
   protected void preGenSetup() {
      assert schema != null : "in builder pattern, expecting schema to be non-null";
      final AggregateContext ctxt =
         new AggregateContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());
      final AggregateContext physicallyBoundCtxt =
         physicalSchema == null ? null
            : new AggregateContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());

      final boolean hasPhysical = physicalSchema != null;

      if (hasPhysical) {
         // Extends the logical definer with a physical-row data class, tuple handle and tuple item
         // so the physical methods return real values.
         valueDefiner = new VariableDefinerBase() {

            final DataClassGen physicalArgsDC =
               DataClassCache.createSharedDataClass(physicalSchema);

            final TupleHandle physicalArgsTH =
               new TupleHandle(_DEFAULT_CLASS_NAME_PREFIX + physicalSchema.toHumanString());

            final TupleItem physicalArgsTupleItem =
               TupleItemFactory.create(physicalArgsTH, physicalSchema);

            @Override
            public Type getPhysicalArgumentType() {
               return physicalArgsDC.getType();
            }

            @Override
            public void definePhysicalValues(GenerationContext ctxt, Expr arg) {
               ctxt.defineFields(physicalArgsTH, physicalArgsDC, arg);
            }

            @Override
            public Schema getPhysicalRowSchema() {
               return physicalSchema;
            }

            @Override
            public TupleItem getPhysicalArgsTupleItem() {
               return physicalArgsTupleItem;
            }

         };
         // Both contexts register their row under the name row, so the same expression text binds
         // against the logical schema in ctxt and the physical one in physicallyBoundCtxt.
         ctxt.addFieldReferences("row", valueDefiner.getArgsTupleItem());
         physicallyBoundCtxt.addFieldReferences("row",
                                                valueDefiner.getPhysicalArgsTupleItem());
      } else {
         valueDefiner = new VariableDefinerBase();
         ctxt.addFieldReferences("row", valueDefiner.getArgsTupleItem());
      }

      AggregateExpr[] regGB = null;
      AggregateExpr[] physRegGB = null;
      // Parsed form is detected by projExprs being non-null; otherwise the strings are parsed
      // here.
      final boolean needsParsing = projExprs == null;
      if (needsParsing) {
         // Only sized here; the loop below parses each text into its slot.
         groupBy =
            new CExpr[groupByExprs == null ? 0 : groupByExprs.length];
      } else {
         try {
            // A null parsed group-by list becomes zero slots, which later means no group-by.
            regGB = parsedGroupByExprs != null ? ExprUtil.bindExprs(parsedGroupByExprs, ctxt, false) : new CExpr[0];
            groupBy = new CExpr[regGB.length];
            physRegGB = hasPhysical && parsedGroupByExprs != null
               ? ExprUtil.bindExprs(parsedGroupByExprs, physicallyBoundCtxt, false) : null;
         } catch (ExprException e) {
            throw new StreamBaseRuntimeException("error creating groupBy expr", e);
         }
      }
      boolean needLoweringAtLeastOnce = false;

      // Allocated only when case-insensitive fields exist; it is reset to null after the loop if
      // no slot needs lowering.
      if (!caseInsensitiveFields.isEmpty()) {
         needLowering = new boolean[groupBy.length];
      }

      if (hasPhysical) {
         physicalGroupBy = new CExpr[groupBy.length];
      }

      // Each slot is resolved, checked for case-insensitivity when it is a plain field reference,
      // and marked constant in its context.
      for (int i = 0; i < groupBy.length;i++) {
         try{
            groupBy[i] = needsParsing ? ctxt.parse(groupByExprs[i]) : regGB[i];
            final TupleFieldRef fieldReference = groupBy[i].getInnerFieldReference();
            if (fieldReference != null) {
               if (needLowering != null) {
                  // Records the slot flag and ORs it into needLoweringAtLeastOnce in one step.
                  needLoweringAtLeastOnce |=
                     (needLowering[i] = caseInsensitiveFields.contains(fieldReference.getNameString()));
                  // case-insensitive group-by fields must be strings
                  assert !caseInsensitiveFields.contains(fieldReference.getNameString())
                  || CType.STRING.equals(groupBy[i].getType()) : "expected string type but got "
                  + groupBy[i].getType();
               }

               // The referenced field is marked constant; when the expression carries an alias
               // other than the field name, the expression itself is marked constant as well.
               ctxt.markVariableConstant(fieldReference);
               final String refName = fieldReference.getNameString();
               final String aliasName = groupBy[i].getNameString();
               if ((aliasName != null) && !aliasName.equals(refName)) {
                  ExprUtil.markConstant((CExpr) groupBy[i], ctxt);
               }
            } else {
               // An expression that is not a field reference is marked constant as a whole.
               ExprUtil.markConstant((CExpr) groupBy[i], ctxt);
            }
            // The physical slot gets the same constant marking, in physicallyBoundCtxt.
            if (hasPhysical) {
               physicalGroupBy[i] = needsParsing ? physicallyBoundCtxt.parse(groupByExprs[i])
                  : (CExpr) physRegGB[i];
               final TupleFieldRef physicalReference = physicalGroupBy[i].getInnerFieldReference();
               if (physicalReference != null) {
                  physicallyBoundCtxt.markVariableConstant(physicalReference);
                  final String refName = fieldReference.getNameString();
                  final String aliasName = physicalGroupBy[i].getNameString();
                  if ((aliasName != null) && !aliasName.equals(refName)) {
                     ExprUtil.markConstant(physicalGroupBy[i], physicallyBoundCtxt);
                  }
               } else {
                  ExprUtil.markConstant(physicalGroupBy[i], physicallyBoundCtxt);
               }
            }
         } catch (ExprException e) {
            throw new StreamBaseRuntimeException(e);
         }
      }
      // Dropping the array lets later code test only needLowering != null instead of scanning for
      // a true entry.
      if (!needLoweringAtLeastOnce) {
         needLowering = null;
      }

      try {
         // Binding in ctxt makes group-by references resolve to the constants marked above.
         final AggregateExpr[] aggExprs =
            needsParsing ? SSQLUtil.parseAndBindProjection(projection, ctxt, true)
               : ExprUtil.bindExprs(projExprs, ctxt, true);
         final AggregateExpr[] physicallyBound =
            hasPhysical ? (needsParsing ? SSQLUtil.parseAndBindProjection(projection,
                                                                          physicallyBoundCtxt, true)
               : ExprUtil.bindExprs(projExprs, physicallyBoundCtxt, true)) : null;

         List<AggregateExpr> originalExprs = new ArrayList<AggregateExpr>();
         Collections.addAll(originalExprs, aggExprs);

         // This local list only carries the physically bound expressions into
         // caseSensitivityRewrite, which fills the field of the same name.
         final List<AggregateExpr> physicallyBoundExprs = new ArrayList<AggregateExpr>();

         if (hasPhysical) {
            Collections.addAll(physicallyBoundExprs, physicallyBound);
         }
         Optional<List<AggregateExpr>> physicalOpt =
            hasPhysical ? Optional.of(physicallyBoundExprs) : Optional.empty();
         // Fills exprs and the physicallyBoundExprs field; rewriteExpressions below depends on
         // both being populated and index-parallel.
         caseSensitivityRewrite(originalExprs, physicalOpt);

         rewriteExpressions(
                            ctxt,
                            hasPhysical ? Optional.of(physicallyBoundCtxt) : Optional.empty());

         usesUnmanagedState = false;

         // Flags are ORed across all expressions; only cacheSize is overwritten, so the last
         // overflowing expression wins.
         for (final AggregateExpr expr : exprs) {
            if (expr.canOverflow()) {
               canOverflow = true;
               cacheSize = expr.getCacheSize();
            }
            if (expr.canUnderflow()) {
               canUnderflow = true;
            }
            if (expr.usesUnmanagedState()) {
               usesUnmanagedState = true;
            }
         }
      } catch (final StreamBaseException e) {
         throw new StreamBaseRuntimeException(e);
      }

      try {
         AggregateExpr[] expressions = new AggregateExpr[0];
         expressions = exprs.toArray(expressions);
         // The result schema follows the rewritten exprs order, which matches the index calculate
         // uses for each result field.
         resultSchema = ExprUtil.createSchema(expressions);
      } catch (final ExprException ex) {
         throw new StreamBaseRuntimeException(ex);
      }

   }

   /**
    * Parses the configured unique-id field as a tiebreaker in each context, leaving it empty when
    * the schema lacks it, then passes every expression through a rewriter and replaces it with the
    * result.
    */
   private void rewriteExpressions(
                                   AggregateContext ctxt,
                                   Optional<AggregateContext> physicalOpt) throws ExprException {
      String orderField = CompilerProperties.getInstance().CODEGEN.UNIQUE_ID_FIELD_NAME;
      Optional<AggregateExpr> logicalTiebreaker = Optional.empty();
      Optional<AggregateExpr> physicalTiebreaker = Optional.empty();
      try {
         logicalTiebreaker =
            Optional.of(ctxt.parseSimpleOrAggregate(LocatedString.wrap(orderField)));
         if (physicalOpt.isPresent()) {
            physicalTiebreaker =
               Optional.of(physicalOpt.get().parseSimpleOrAggregate(LocatedString.wrap(orderField)));
         }
      } catch (ExprException e) {
         // this is okay. there is no order field
         Msg.debug("ordering field {} not found {}", orderField, e);
      }
      // Separate rewriters keep the logical and physical tiebreakers apart; each rewriter is
      // reused, and getResult is read right after each accept.
      DynAggregationExpressionRewriter rw = new DynAggregationExpressionRewriter(logicalTiebreaker);
      DynAggregationExpressionRewriter rw2 = new DynAggregationExpressionRewriter(physicalTiebreaker);
      for (int i = 0; i < exprs.size(); ++i) {

         exprs.get(i).accept(rw);
         exprs.set(i, rw.getResult());

         // Same index i in both lists is valid because caseSensitivityRewrite adds one physical
         // expression per logical one.
         if (physicalOpt.isPresent()) {
            physicallyBoundExprs.get(i).accept(rw2);
            physicallyBoundExprs.set(i, rw2.getResult());
         }
      }
   }

   /**
    * With no case-insensitive fields the expressions are copied unchanged; otherwise one reusable
    * rewriter transforms each logical expression and its physical counterpart, in the same order.
    */
   private void caseSensitivityRewrite(List<AggregateExpr> originalExprs,
                                       Optional<List<AggregateExpr>> physicalOpt)
      throws ExprException {
      if (caseInsensitiveFields.isEmpty()) {
         exprs.addAll(originalExprs);
         if (physicalOpt.isPresent()) {
            physicallyBoundExprs.addAll(physicalOpt.get());
         }
         return;
      }
      RewritePredicateCaseInsensitive.ReuseableRewriteCaseIns curr =
         new RewritePredicateCaseInsensitive.ReuseableRewriteCaseIns(caseInsensitiveFields);
      for (int i = 0; i < originalExprs.size(); ++i) {
         exprs.add(curr.transformExpr(originalExprs.get(i)));
         if (physicalOpt.isPresent()) {
            physicallyBoundExprs.add(curr.transformExpr(physicalOpt.get().get(i)));
         }
      }
   }

   /**
    * Returns the live list, so callers see the rewritten expressions and must not change it before
    * generate.
    */
   protected List<AggregateExpr> getExprs() {
      return exprs;
   }

   /**
    * Order matters: generateDataClass sets valueClass and groupByOffset, value management sets
    * keyClass and the static fields, and doMergeValue sets retriever before the blob and copy
    * generators use it.
    */
   private void generate() {
      if (hasOuter) {
         ((InnerClassDecl) clazz).outer.add((InnerClassDecl) clazz);
      }

      generateConstructor();
      generateDataClass();

      generateValueManagement();
      generateDoAdd();
      generateDoRemove();
      generateDoMergeValue();
      generateCalculate();
      generateMergeSerialisedBlobStates();
      generateGetGroupByExprs();
      generateGetValueFactory();
      generateGetKeySchema();
      generateGetValueSchema();
      generateGetValueTupleSchema();
      generateHasGroupBy();
      generateCanUnderflow();
      generateCanOverflow();
      generateGetCacheSize();
      generateSetSerialisedBlobState();
      generateDoMarkDirty();
      generateDoGetKeyFromValue();
      generateGetApproximateKeySize();
      generateGetApproximateValueSize();
      generateGetGroupByKeyTupleFactory();

      generateCopyUnmanaged();
      generateDescribe();
   }

   /**
    * Public no-argument constructor that only calls super; create instantiates the class through
    * it.
    */
   private void generateConstructor() {
      final CtorMethodDecl constructor = new CtorMethodDecl(clazz, Modifier.PUBLIC);
      constructor.add(new CallSuper());
      clazz.add(constructor);
   }

   /**
    * Builds the bucket data class: expression state first, then one stored field per group-by
    * slot, then populate to finish the layout, and finally the shared result class.
    */
   private void generateDataClass() {
      valueClass =
         DataClassWrapperGen.createDataClassWrapper(hasOuter ? ((InnerClassDecl) clazz).outer
            : clazz, null);
      // Logical expressions allocate their state fields; the physical ones are pointed at the same
      // class so both variants read and write one bucket layout.
      AggregateFunctionBase.setupInnerDataClass(exprs, valueClass);

      // The list is a final non-null field, so this always runs; with no physical schema it passes
      // an empty array.
      if (physicallyBoundExprs != null) {
         AggregateExpr[] bound = new AggregateExpr[0];
         bound = physicallyBoundExprs.toArray(bound);
         AggregateFunctionBase.setInnerDataClass(bound, valueClass);
      }

      if (hasGroupBy()) {
         groupByOffset = new int[groupBy.length];
         for (int i = 0; i < groupBy.length; i++) {
            // Group-by values are stored in each bucket so calculate and merge can restore them
            // through defineGroupBy; the label records the slot and its expression text.
            groupByOffset[i] =
               valueClass.addManagedField(groupBy[i].getType(), "groupBy[" + i + "] = "
                  + groupBy[i].getStringRep());
         }
      }

      valueClass.populate();
      resultClass = DataClassCache.createSharedDataClass(resultSchema);
   }

   private boolean hasGroupBy() {
      return !Util.isEmpty(groupBy);
   }

   /**
    * Emits the key schema, key factory and key-size static fields plus the m_groupByKey field when
    * grouping, then the value factory and value-size fields, and finally getInitialValue.
    */
   private void generateValueManagement() {

      keyClass = null;

      // GroupBy Key and Value Management:
      if (hasGroupBy()) {
         final CType[] types = new CType[groupBy.length];
         List<Field> fields = new ArrayList<>(groupBy.length);

         for (int i = 0; i < groupBy.length; i++) {
            final String name = groupBy[i].getNameString();
            // A key field takes the group-by alias when present, otherwise its expression text;
            // for "a + b" with no alias the field is named by that text.
            fields.add(new Field(name == null ? groupBy[i].getStringRep() : name,
                                 (types[i] = groupBy[i].getType()).createCompleteDataType()));

         }
         final Schema groupbyKeySchema = new Schema("groupByKey", fields);
         // The types array is filled by the assignment inside the loop above, so it is complete
         // before the key class is created.
         keyClass = DataClassCache.createSharedDataClass(types, groupbyKeySchema, false);
         int modifier = Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL;
         keySchema = new CG.FieldDecl(Schema.class, "_KEY_SCHEMA", modifier, literal(groupbyKeySchema));
         clazz.add(keySchema);

         clazz.add(groupByKeyTupleFactory = new CG.FieldDecl(DataClassTupleFactory.class, "_GROUP_BY_KEY_VALUE_FACTORY",
                 modifier,
                 new StaticMethodCall(DataClassFactories.class, "getTupleFactory",
                         literal(groupbyKeySchema),
                         new StaticVarRef(RuntimeEnv.class, "DEFAULT_STATIC"))));

         clazz.add(approxKeySize = new CG.FieldDecl(Type.INT,
                 "_APPROXIMATE_KEY_SIZE_BYTES",
                 modifier,
                 new StaticMethodCall(SchemaUtil.class, "getApproximateSize", literal(keyClass.getSchema()))));

         // Initialized with a new key object per accumulator instance; setupWindow fills it in
         // place for each row.
         clazz.add(groupByKey =
                 new FieldDecl(keyClass.getType(), "m_groupByKey",
                         Modifier.PRIVATE, keyClass.New()));
      }

      // Value Schema/Tuple Handles:
      int modifier = Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL;
      // Value tuples follow resultSchema, the output of calculate, and not the bucket layout.
      valueTupleFactory = new FieldDecl(DataClassTupleFactory.class, "_VALUE_FACTORY", modifier,
                                        new StaticMethodCall(DataClassFactories.class,
                                                             "getTupleFactory",
                                                             literal(resultSchema),
                                                             new StaticVarRef(RuntimeEnv.class, "DEFAULT_STATIC")));
      clazz.add(valueTupleFactory);

      // Value size is taken from the bucket data class schema, including its stored group-by
      // fields.
      clazz.add(approxValueSize = new CG.FieldDecl(Type.INT,
                                                   "_APPROXIMATE_VALUE_SIZE_BYTES",
                                                   modifier,
                                                   new StaticMethodCall(SchemaUtil.class, "getApproximateSize",
                                                                        literal(valueClass.getDataClassSchema()))));
      generateGetInitialValue();

   }

   /**
    * Emits getInitialValue: a new bucket with every expression initialized. When the key argument
    * is non-null, the method casts it to the key class and copies each key field into the bucket's
    * group-by slots, lowercasing the flagged ones. A null key skips the copy.
    */
   private void generateGetInitialValue() {
      final MethodDecl m = MethodDecl.override(DynAggregateAccumulator.class, "getInitialValue");
      clazz.add(m);
      GenerationContext ctxt = new GenerationContext(m, clazz);
      final VarDecl initialValue = new VarDecl(valueClass.getType(), "initialValue", valueClass.New());
      ctxt.add(initialValue);
      ctxt = ctxt.pushWindow(initialValue);

      for (final AggregateExpr e : exprs) {
         e.init(ctxt);
      }

      if (hasGroupBy()) {

         final VarDecl castedKey = new VarDecl(
                                               keyClass.getType(),
                                               "castedKey",
                                               m.getArg(0).cast(keyClass.getType()));
         ctxt.add(castedKey);

         ctxt = ctxt.startIf(castedKey.isNotNull());

         for (int i = 0; i < groupBy.length; i++) {
            if (groupByOffset[i] != -1) {
               valueClass.assignValue(ctxt, groupByOffset[i],
                                      initialValue,
                                      (needLowering!=null && needLowering[i]) ? convertToLowerCase(keyClass.getValue(castedKey, i), i, ctxt) : keyClass.getValue(castedKey, i));
            }
         }

         ctxt = ctxt.endIf();
      }
      ctxt.add(new Return(initialValue));
   }

   /**
    * Does nothing when beforeValue is null, which is the case when no expression can underflow.
    * Otherwise it emits a clone of the bucket via cloneDCB before it is mutated, merges unmanaged
    * state into the clone, and hands it to setSavedValue.
    */
   private void saveValue(final GenerationContext ctxt, VarDecl beforeValue, final Expr value) {
      if (beforeValue == null) {
         return;
      }
      ctxt.add(beforeValue.assign(value.call("cloneDCB").cast(valueClass.getType())));

      if (usesUnmanagedState) {
         for (final AggregateExpr e : exprs) {
            e.mergeUnmagedState(ctxt.pushWindow(beforeValue), value.cast(valueClass.getType()));
         }
      }
      // Must follow the clone and unmanaged merge so setSavedValue receives the completed copy.
      ctxt.add(new This().call("setSavedValue", beforeValue));
   }

   /**
    * Selects (and, for group by, creates if missing) the bucket to add to or remove from
    * and returns the context whose window is that bucket.
    */
   private GenerationContext setupWindow(final GenerationContext genCtxt, boolean isAdd, VarDecl beforeValue, boolean isLogical) {
      // Selects (and, for group by, creates if missing) the bucket to add to or remove from and
      // returns the context whose window is that bucket.
      if (!hasGroupBy()) {

         if (canOverflow && isAdd) {
            // Overflow becomes true once getSize() >= getCacheSize() and otherwise keeps its prior
            // value; with size 100 and cache 100 an add reports overflow.
            genCtxt.add(overflow.assign(new Ternary(GTE(new This().call("getSize"),
                                                           new This().call("getCacheSize")), BOOL_TRUE,
                                                    overflow)));
         }

         final GenerationContext ret =
            genCtxt.pushWindow(new This().call("getValue").cast(valueClass.getType()));

         // Without group-by the single bucket always exists, so it is saved, marked dirty and
         // resized on every call.
         saveValue(ret, beforeValue, new This().call("getValue"));
         ret.add(new This().call("setDirty"));
         if (isAdd) {
            ret.add(new This().call("incrementSize"));
         } else {
            ret.add(new This().call("decrementSize"));
         }
         return ret;
      } else { // else if(hasGroupBy)

         // The key is computed first because both the overflow check and the bucket lookup are per
         // key.
         final CValue[] groupByVals = generateAssignKeyFromValue(genCtxt, isLogical, groupByKey);

         if (canOverflow && isAdd) {
            genCtxt.add(overflow.assign(new Ternary(GTE(new This().call("getSize", groupByKey),
                                                           new This().call("getCacheSize")), BOOL_TRUE,
                                                    overflow)));
         }

         genCtxt.add(new This().call("setCurrentKey", groupByKey));
         final VarDecl value =
            valueClass.VarDecl("value", new This().call("getValueByKey", groupByKey).cast(valueClass.getType()))
               .addTo(genCtxt);

         GenerationContext ctxt = genCtxt.pushWindow(value);

         // New-bucket branch: sets size and key identifier, creates and initializes the state with
         // the logical or physical expressions, copies the group-by values, stores the bucket and
         // marks it dirty. No saved value is produced here.
         ctxt = ctxt.startIf(value.isNull());

         ctxt.add(new This().call(isAdd ? "incrementSize" : "decrementSize", groupByKey));
         ctxt.add(new This().call("setKeyIdentifier", groupByKey));
         ctxt.add(value.assign(valueClass.New()));
         if (isLogical) {
            for (final AggregateExpr e : exprs) {
               e.init(ctxt);
            }
         } else {
            for (final AggregateExpr e : physicallyBoundExprs) {
               e.init(ctxt);
            }
         }
         for (int i = 0; i < groupBy.length; i++) {
            if (groupByOffset[i] != -1) {
               valueClass.assignValue(ctxt, groupByOffset[i], value,
                                      groupByVals[i]);
            }
         }
         ctxt.add(new This().call("setValue", groupByKey, value));
         ctxt.add(new This().call("setDirty", groupByKey));

         // Existing-bucket branch: saves the prior state when underflow is possible, adjusts the
         // size and marks the key dirty only if it is not already dirty.
         ctxt = ctxt.addElse();

         saveValue(ctxt, beforeValue, value);

         if (isAdd) {
            ctxt.add(new This().call("incrementSize", groupByKey));
         } else {
            ctxt.add(new This().call("decrementSize", groupByKey));
         }
         ctxt = ctxt.startIf(NOT(new This().call("isDirty", groupByKey)));
         ctxt.add(new This().call("setDirty", groupByKey));
         ctxt = ctxt.endIf();

         ctxt = ctxt.endIf();

         // Replaces the scratch key after use, so the next call fills a new object rather than the
         // one just passed to setValue and the size and dirty calls.
         ctxt.add(groupByKey.assign(keyClass.New()));

         return ctxt;
      }
   }

   /**
    * adds code to generate key and returns a parallel array of the group by value expressions
    */
   private CValue[] generateAssignKeyFromValue(GenerationContext genCtxt, boolean isLogical, VarDecl key) {
      CValue[] groupByVals = new CValue[groupBy.length];
      if (isLogical) {
         for (int i = 0; i < groupBy.length; i++) {
            final CValue origVal = groupBy[i].calculate(genCtxt);
            final CValue val = (needLowering != null  && needLowering[i]) ? convertToLowerCase(origVal, i, genCtxt) : origVal;
            keyClass.assignValue(genCtxt, i, key, val);
            groupByVals[i] = val;
         }
      } else {
         // The physical variant evaluates physicalGroupBy but writes into the same key class, so
         // logical and physical rows with equal values map to the same bucket.
         for (int i = 0; i < physicalGroupBy.length; i++) {
            final CValue origVal = physicalGroupBy[i].calculate(genCtxt);
            final CValue val = (needLowering != null && needLowering[i]) ? convertToLowerCase(origVal, i, genCtxt) : origVal;
            keyClass.assignValue(genCtxt, i, key, val);
            groupByVals[i] = val;
         }
      }

      // changed is called after all slots are assigned, so the key sees its final values only
      // once.
      genCtxt.add(key.call("changed"));
      return groupByVals;
   }

   /**
    * Emits a fresh local, named with unique because a slot can be lowered several times in one
    * method, set to the string's toLowerCase or to null when the string is null. "ABC" becomes
    * "abc".
    */
   private CValue convertToLowerCase(CValue orig, int i, GenerationContext genCtxt) {
      assert CType.STRING.equals(orig.getType()) : "expected type string but got " + orig.getType();
      Expr strExpr = orig.toExternalExpression(genCtxt);
      return new CVarDecl(CType.STRING, unique("lowerfield"+ i), genCtxt, StrGen.toCV(orig.getLocation(), 
         TERNARY(strExpr.isNull(), strExpr, strExpr.call("toLowerCase"))));
   }

   /**
    * Without a physical schema doAdd holds the logical add directly. Otherwise two private helpers
    * are generated and doAdd dispatches on whether its argument is an instance of the logical row
    * data class.
    */
   private void generateDoAdd() {

      if (physicalSchema == null) {
         generateAddExpressions(MethodDecl.override(DynAggregateAccumulator.class, "doAdd"), true);
      } else {
         MethodDecl logical = new MethodDecl("addLogical", Modifier.PRIVATE, Type.BOOLEAN,
                                       new VarDecl[] {
                                                      new VarDecl(
                                                                  DataClassBase.class,
                                                                  "logicalValue")});
         
         // The helper bodies can throw from expression evaluation and from the cloneDCB call that
         // saveValue emits, so both exceptions are declared.
         logical.addThrows(EvalException.class);
         logical.addThrows(CloneNotSupportedException.class);
         generateAddExpressions(logical, true);

         MethodDecl physical = new MethodDecl("addPhysical", Modifier.PRIVATE, Type.BOOLEAN,
                                       new VarDecl[] {
                                                      new VarDecl(
                                                                  DataClassBase.class,
                                                                  "physicalValue")});
         physical.addThrows(EvalException.class);
         physical.addThrows(CloneNotSupportedException.class);
         generateAddExpressions(physical, false);

         MethodDecl add = MethodDecl.override(DynAggregateAccumulator.class, "doAdd");

         clazz.add(add);
         GenerationContext ctxt = new GenerationContext(add, clazz);
         // Any argument that is not a logical row is treated as physical and cast to the physical
         // type in addPhysical.
         ctxt = ctxt.startIf(new CG.Op.InstanceOf(add.getArg(0), valueDefiner.getArgumentType()));
         ctxt.add(new CG.Return(logical.call(null, add.getArg(0)))); // is logical
         ctxt = ctxt.addElse();
         ctxt.add(new CG.Return(physical.call(null, add.getArg(0)))); // is non-logical

      }
   }

   /**
    * Builds one add method: the setup code, the window, each expression's increment in logical or
    * physical form, and a return of the overflow flag.
    */
   private void generateAddExpressions(MethodDecl add, boolean isLogical) {
      final GenerationContext ctxt = setupAddRemoveMethod(true, add, isLogical);
      ctxt.addComment("execute add expressions");

      ctxt.setIsParkingSpot(true);    
      if (isLogical) {
         for (final AggregateExpr e : exprs) {
            e.incr(ctxt);
         }
      } else {
         for (final AggregateExpr e : physicallyBoundExprs) {
            e.incr(ctxt);
         }
      }

      ctxt.add(new Return(overflow));
   }

   /**
    * doRemove is generated only in logical form, even when a physical schema exists, and returns
    * no overflow flag.
    */
   private void generateDoRemove() {
      final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "doRemove");
      final GenerationContext ctxt = setupAddRemoveMethod(false, method, true);
      ctxt.addComment("execute remove expressions");
      for (final AggregateExpr e : exprs) {
         e.decr(ctxt);
      }
   }

   /**
    * Emits the common method preamble in order: the optional beforeValue, the overflow flag (add
    * only), the input row cast to the logical or physical type with its fields defined, then the
    * bucket window from setupWindow.
    */
   private GenerationContext setupAddRemoveMethod(boolean isAdd, MethodDecl m, boolean isLogical) {

      clazz.add(m);

      GenerationContext ctxt = new GenerationContext(m, clazz);

      VarDecl beforeValue =
         canUnderflow ? new VarDecl(valueClass.getType(), "beforeValue", Null) : null;

      if (beforeValue != null) {
         ctxt.add(beforeValue);
      }

      if (isAdd) {
         // Starts true when the accumulator is already in OVERFLOW state; setupWindow can then
         // only set it true, never reset it.
         overflow =
            new VarDecl(boolean.class, "overflow", new MethodCall("getCurrentCacheState").call("equals",
                                                                                               literal(DynAggregateAccumulator.CacheState.OVERFLOW)));
         ctxt.add(overflow);
      }

      if (isLogical) {
         final Type valueType = valueDefiner.getArgumentType();
         final VarDecl value =
            valueType.VarDecl("inputValue", m.getArg(0).cast(valueType)).addTo(ctxt);
         valueDefiner.defineValues(ctxt, value);
      } else {
         final Type valueType = valueDefiner.getPhysicalArgumentType();
         final VarDecl value =
            valueType.VarDecl("inputValue", m.getArg(0).cast(valueType)).addTo(ctxt);
         valueDefiner.definePhysicalValues(ctxt, value);
      }

      return setupWindow(ctxt, isAdd, beforeValue, isLogical);
   }

   /**
    * Emits calculate. It casts the argument to a bucket, restores the group-by values from it into
    * the context, and evaluates each expression's unwrapped form with caching into a new result
    * tuple at the expression's index.
    */
   private void generateCalculate() {
      final MethodDecl calculate =
         MethodDecl.override(DynAggregateAccumulator.class, "calculate");
      clazz.add(calculate);
      final VarDecl bucket =
         valueClass.VarDecl("bucket", calculate.getArg(0).cast(valueClass.getType())).addTo(calculate);
      GenerationContext ctxt = new GenerationContext(calculate, clazz);

      if (hasGroupBy()) {
         defineGroupBy(ctxt, bucket, true);
      }

      ctxt = ctxt.pushWindow(bucket);
      ctxt.setUseCache(true);
      final VarDecl ret = resultClass.varDecl("ret", resultClass.New()).addTo(ctxt);
      int index = 0;
      for (final AggregateExpr e : exprs) {
         ctxt.addComment(e.getStringRep());

         final CValue groupValue = ctxt.calculateWithCaching(e.getUnwrappedVersion(), true);
         // index follows exprs order, the same order resultSchema was built from, so each value
         // lands in its own field.
         resultClass.assignValue(ctxt, index, ret, groupValue);
         index++;
      }
      ctxt.add(new Return(ret));
   }

   /**
    * The restored state replaces the current one through setNewValue, which also receives the
    * tuple's id.
    */
   private void generateSetSerialisedBlobState() {
      setupMergeSetSerialisedBlobTuple("doSetSerializedBlobValue", "setNewValue", true);
   }

   /**
    * The restored state is merged through doMergeValue, which receives no id.
    */
   private void generateMergeSerialisedBlobStates() {
      setupMergeSetSerialisedBlobTuple("doMergeSerializedBlobTuple", "doMergeValue", false);
   }

   /**
    * Emits doMergeValue(key, state, groupSize). A null state does nothing. Without group-by the
    * state merges into the single value. With group-by a missing bucket is created from a clone of
    * the incoming state, and an existing one is merged when groupSize is nonzero.
    */
   private void generateDoMergeValue() {
      final MethodDecl mergeIn = MethodDecl.override(DynAggregateAccumulator.class, "doMergeValue");
      clazz.add(mergeIn);

      final VarDecl key = mergeIn.getArg(0);
      final VarDecl stateArg = mergeIn.getArg(1);
      final VarDecl groupSize = mergeIn.getArg(2);
      final Type t = valueClass.getType();

      // Reads incoming state through the local _state2, the state argument cast to the bucket
      // type, which is declared once at the method start.
      retriever = new StateRetriever() {
         final Expr state = new VarDecl(t, "_state2", stateArg.cast(t)).addTo(mergeIn);

         @Override
         public CLValue getState(int offset) {
            return valueClass.getValue(state, offset);
         }

         @Override
         public CLValue getState(Expr stateBlob, int offset) {
            return valueClass.getValue(stateBlob, offset);
         }

         @Override
         public Expr getUnmanagedState() {
            return state;
         }

      };
      GenerationContext ctxt = new GenerationContext(mergeIn, clazz);

      ctxt = ctxt.startIf(NOT(stateArg.isNull()));
      if (!hasGroupBy()) {
         ctxt.add(new Assert(key.isNull()));
         final GenerationContext window =
            ctxt.pushWindow(new This().call("getValue").cast(valueClass.getType()));
         generateActualMerge(window, retriever, new This().call("getValue"));

         ctxt.add(new This().call("setDirty"));
         // Sizes add up: a current size of 5 merged with a group size of 3 gives 8.
         ctxt.add(new This().call("setSize", ADD(new This().call("getSize"), groupSize)));

      } else { // has group by:

         final VarDecl bucketKey =
            new VarDecl(keyClass.getType(), null, key.cast(keyClass.getType()))
               .addTo(ctxt);
         VarDecl cloneBucketKey = null;
         boolean canUseCloneKey;
         VarDecl gbb;
         // Without lowering the bucket is looked up with the incoming key as is.
         if (needLowering == null) {
            canUseCloneKey = false;
            gbb =
               valueClass.VarDecl(null, new This().call("getValueByKey", bucketKey).cast(valueClass.getType()))
                  .addTo(ctxt);
         } else /* needLowering != null */ {
            // With lowering a clone of the key is lowercased and used for the lookup, so
            // mixed-case keys find the lowercase bucket and the caller's key object is left
            // unmodified.
            canUseCloneKey = true;
            cloneBucketKey =
               new VarDecl(
                           bucketKey.getType(),
                           null,
                           bucketKey.call("clone").cast(bucketKey.getType()));
            ctxt.add(cloneBucketKey);
            for (int i = 0; i < groupBy.length; i++) {
               if ((groupByOffset[i] != -1) && needLowering[i]) {
                  keyClass.assignValue(
                                       ctxt,
                                       i,
                                       cloneBucketKey,
                                       convertToLowerCase(
                                                          keyClass.getValue(cloneBucketKey, i), i, ctxt));
               }
            }
            gbb =
               valueClass.VarDecl(null, new This().call("getValueByKey", cloneBucketKey).cast(valueClass.getType()))
                  .addTo(ctxt);
         }

         // Missing-bucket branch: the key is cloned if not yet done, the state is cloned and given
         // unmanaged state, flagged group-by fields are lowercased, and the bucket is stored with
         // size groupSize and marked dirty.
         ctxt = ctxt.startIf(gbb.isNull());

         if (cloneBucketKey == null) {
            cloneBucketKey =
               new VarDecl(
                           bucketKey.getType(),
                           null,
                           bucketKey.call("clone").cast(bucketKey.getType()));
            ctxt.add(cloneBucketKey);
         }

         ctxt.add(gbb.assign(stateArg.call("cloneDCB").cast(valueClass.getType())));

         for (final AggregateExpr e : exprs) {
            e.mergeUnmagedState(ctxt.pushWindow(gbb), retriever.getUnmanagedState());
         }

         if (needLowering != null) {
            for (int i = 0; i < groupBy.length; i++) {
               final int offset = groupByOffset[i];
               if ((offset != -1) && needLowering[i]) {
                  final CValue newVal = valueClass.getValue(gbb, offset);
                  valueClass.assignValue(ctxt, offset, gbb, convertToLowerCase(newVal, i, ctxt));
               }
            }
         }

         ctxt.add(new This().call("setValue", cloneBucketKey, gbb));
         ctxt.add(new This().call("setSize", cloneBucketKey, groupSize));
         ctxt.add(new This().call("setKeyIdentifier", cloneBucketKey));
         ctxt.add(new This().call("setDirty", cloneBucketKey));

         // else
         ctxt = ctxt.addElse();
         // Existing-bucket branch: a zero group size skips both the size increment and the merge,
         // but the key is still marked dirty if it was not already.
         ctxt = ctxt.startIf(NOT(EQ_0(groupSize)));
         ctxt.add(new This().call("incrementSize",
                                  canUseCloneKey ? cloneBucketKey : bucketKey, groupSize));

         final GenerationContext windowGenCtxt = ctxt.pushWindow(gbb);
         generateActualMerge(windowGenCtxt, retriever, gbb);
         
         ctxt = ctxt.endIf();
         ctxt = ctxt.startIf(NOT(new This().call(
                                                 "isDirty",
                                                 canUseCloneKey ? cloneBucketKey : bucketKey)));

         // Without lowering a new clone of the key is passed to setDirty; with lowering the
         // lowered clone is reused.
         ctxt.add(new This().call("setDirty", canUseCloneKey ? cloneBucketKey
            : bucketKey.call("clone").cast(bucketKey.getType())));

         ctxt = ctxt.endIf();
         ctxt = ctxt.endIf();

      }
      ctxt = ctxt.endIf();
   }

   /**
    * With group-by, first restores the bucket's stored group-by values into the context, then
    * overwrites them with the incoming state's values (lowercased where flagged); finally each
    * expression merges its own state.
    */
   private void generateActualMerge(GenerationContext ctxt, StateRetriever retriever, Expr bucket) {
      if (hasGroupBy()) {
         ctxt.addComment("maintaining groupby fields in merge");
         defineGroupBy(ctxt, bucket, false);

         for (int i = 0; i < groupBy.length; i++) {
            final int offset = groupByOffset[i];
            if (offset != -1) {
               final CValue newVal = retriever.getState(offset);
               valueClass.assignValue(ctxt, offset, bucket, (needLowering != null && needLowering[i]) ? convertToLowerCase(newVal, i, ctxt) : newVal);
            }
         }

      }
      for (final AggregateExpr e : exprs) {
         e.merge(ctxt, retriever);
      }
   }

   /**
    * Emits getGroupByExprs returning a static list of group-by texts: the original strings in
    * string form, the expression renderings in parsed form, and Collections.EMPTY_LIST without
    * group-by.
    */
   private void generateGetGroupByExprs() {
      final MethodDecl getGroupByExprsMethod =
         MethodDecl.override(
                             DynAggregateAccumulator.class,
                             "getGroupByExprs");
      clazz.add(getGroupByExprsMethod);
      if (hasGroupBy()) {
         Expr[] exprs = new Expr[groupBy.length];
         // A non-null projection means string form, in which groupByExprs holds the original
         // texts.
         boolean needsParsing = projection != null;
         for (int i = 0; i < exprs.length; i++) {
            exprs[i] = literal(needsParsing ? this.groupByExprs[i] : groupBy[i].getStringRep());
         }

         final FieldDecl groupByExprs =
            new FieldDecl(List.class, "m_groupByExpressions",
                          Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL,
                          new StaticMethodCall(Arrays.class, "asList", exprs));
         clazz.add(groupByExprs);

         getGroupByExprsMethod.add(new Return(groupByExprs));
      } else {
         getGroupByExprsMethod.add(new Return(new StaticVarRef(Collections.class, "EMPTY_LIST")));
      }
   }

   private void generateGetValueFactory() {
      final MethodDecl getFactMethod =
         MethodDecl.override(
                             DynAggregateAccumulator.class,
                             "getValueFactory");
      clazz.add(getFactMethod);
      getFactMethod.add(new Return(valueTupleFactory));
   }

   private void generateGetKeySchema() {
      final MethodDecl m =
         MethodDecl.override(
                             DynAggregateAccumulator.class,
                             "getKeySchema");
      clazz.add(m);
      if (hasGroupBy()) {
         m.add(new Return(keySchema));
      } else {
         m.add(new Return(Null));
      }
   }

   /**
    * The value schema is resultSchema, the shape of the tuples that calculate returns.
    */
   private void generateGetValueSchema() {
      int modifier = Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL;
      FieldDecl schema = new FieldDecl(Schema.class, "_VALUE_SCHEMA", modifier, literal(resultSchema));
      clazz.add(schema);

      final MethodDecl m = MethodDecl.override(DynAggregateAccumulator.class, "getValueSchema");
      clazz.add(m);
      m.add(new Return(schema));
   }

   private void generateGetValueTupleSchema() {
      int modifier = Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL;
      // The value tuple schema is the logical input row schema, taken from the definer.
      FieldDecl schema = new FieldDecl(Schema.class, "_VALUE_TUPLE_SCHEMA", modifier, literal(valueDefiner.getRowSchema()));
      clazz.add(schema);

      final MethodDecl m = MethodDecl.override(DynAggregateAccumulator.class, "getValueTupleSchema");
      clazz.add(m);
      m.add(new Return(schema));
   }

   /**
    * Emits copyUnmanaged. Without unmanaged state it returns its argument. Otherwise a null
    * argument is returned as is, and a non-null one is cast to the bucket type, each expression's
    * copyState code runs on it, and it is returned.
    */
   private void generateCopyUnmanaged() {
      final MethodDecl copy =
         MethodDecl.override(
                             DynAggregateAccumulator.class,
                             "copyUnmanaged");
      clazz.add(copy);
      GenerationContext ctxt = new GenerationContext(copy, clazz);
      if (!usesUnmanagedState) {
         ctxt.add(new Return(copy.getArg(0)));
         return;
      }
      ctxt = ctxt.startIf(copy.getArg(0).isNull());

      ctxt.add(new Return(copy.getArg(0)));

      ctxt = ctxt.endIf();

      final VarDecl input =
         new VarDecl(valueClass.getType(), null, copy.getArg(0).cast(valueClass.getType()));
      ctxt.add(input);

      for (final AggregateExpr e : exprs) {
         // retriever is non-null here because generateDoMergeValue runs earlier in generate.
         e.copyState(ctxt, input, retriever);
      }
      ctxt.add(new Return(input));
   }

   private void generateDescribe() {
      final MethodDecl describe =
         MethodDecl.override(
                             DynAggregateAccumulator.class,
                             "describe");
      clazz.add(describe);
      // describe returns the canonical query text, the same text that was hashed into the class
      // name.
      describe.add(new Return(literal(query)));
   }

   private void generateHasGroupBy() {
      final MethodDecl m =
         MethodDecl.override(
                             DynAggregateAccumulator.class,
                             "hasGroupBy");
      clazz.add(m);
      // The generated hasGroupBy, canOverflow, getCacheSize and canUnderflow return constants
      // fixed at generation time.
      m.add(new Return(literal(hasGroupBy())));
   }

   private void generateCanOverflow() {
      final MethodDecl m =
         MethodDecl.override(DynAggregateAccumulator.class, "canOverflow");
      clazz.add(m);
      m.add(new Return(literal(canOverflow)));
   }

   private void generateGetCacheSize() {
      final MethodDecl m =
         MethodDecl.override(DynAggregateAccumulator.class, "getCacheSize");
      clazz.add(m);
      m.add(new Return(literal(cacheSize)));
   }

   private void generateCanUnderflow() {
      final MethodDecl m =
         MethodDecl.override(
                             DynAggregateAccumulator.class,
                             "canUnderflow");
      clazz.add(m);
      m.add(new Return(literal(canUnderflow)));
   }

   /**
    * With group-by the key is rebuilt from the tuple's serialized _groupBykey blob and passed to
    * markDirty; otherwise the single value is marked dirty.
    */
   private void generateDoMarkDirty() {
      final MethodDecl m =
         MethodDecl.override(
                             DynAggregateAccumulator.class,
                             "doMarkDirty",
                             new Class[] {Tuple.class});
      clazz.add(m);
      GenerationContext ctx = new GenerationContext(m, clazz);
      if (hasGroupBy()) {
         ctx.add(new MethodCall("markDirty", resurrectBlobKey(m, m.getArg(0))));
      } else {
         ctx.add(new This().call("setDirty"));
      }
   }

   /**
    * Emits doGetKeyFromValue. It returns null without group-by; otherwise it takes a key data
    * class for getKeySchema from DataClassFactories, treats the argument as a logical row and
    * computes each group-by value into the key, lowercasing as the add path does.
    */
   private void generateDoGetKeyFromValue() {

      final MethodDecl m =
         MethodDecl.override(
                             DynAggregateAccumulator.class,
                             "doGetKeyFromValue");
      clazz.add(m);

      if (!hasGroupBy()) {
         m.add(new Return(Null));
         return;
      }

      GenerationContext ctxt = new GenerationContext(m, clazz);

      final VarDecl key =
         keyClass.varDecl("key", new StaticMethodCall(DataClassFactories.class, "getDataClass", new This().call("getKeySchema")).cast(keyClass.getType()))
            .addTo(ctxt);

      final Type valueType = valueDefiner.getArgumentType();
      final VarDecl value = valueType.VarDecl("value", m.getArg(0).cast(valueType)).addTo(ctxt);
      valueDefiner.defineValues(ctxt, value);

      for (int i = 0; i < groupBy.length; i++) {
         final CValue origVal = groupBy[i].calculate(ctxt);
         final CValue val = (needLowering != null && needLowering[i]) ? convertToLowerCase(origVal, i, ctxt) : origVal;
         keyClass.assignValue(ctxt, i, key, val);
      }
      m.add(new Return(key));
   }

   private void generateGetApproximateKeySize() {
      final MethodDecl m = MethodDecl.override(DynAggregateAccumulator.class, "getApproximateKeySize");
      clazz.add(m);
      if (hasGroupBy()) {
         m.add(new Return(approxKeySize));
      } else {
         // With no group-by there is no key, so its approximate size is 0.
         m.add(new Return(literal(0)));
      }
   }

   private void generateGetApproximateValueSize() {
      final MethodDecl m = MethodDecl.override(DynAggregateAccumulator.class, "getApproximateValueSize");
      clazz.add(m);
      m.add(new Return(approxValueSize));
   }

   private void generateGetGroupByKeyTupleFactory() {
      final MethodDecl m = MethodDecl.override(DynAggregateAccumulator.class, "getGroupByKeyTupleFactory");
      clazz.add(m);
      if (hasGroupBy()) {
         m.add(new Return(groupByKeyTupleFactory));
      } else
      {
         m.add(new Return(Null));
      }
   }

   /**
    * Restores group-by values from a bucket into the context. A slot that is a plain field
    * reference after simplification becomes a field definition, so expressions reading that field
    * get the stored value; any other slot is cached so the same subexpression reads the stored
    * value. A failed simplification is logged and the original expression kept.
    */
   private void defineGroupBy(GenerationContext ctxt, Expr bucket, boolean setupSelectiveCaching) {
      assert hasGroupBy() : this;
      for (int i = 0; i < groupBy.length; i++) {
         AggregateExpr simplified = groupBy[i];
         try {
            simplified = simplified.simplify();
         } catch (final ExprException e) {
            Msg.debug(e);
         }
         final AggregateExpr unwrapped = simplified.getUnwrappedVersion();
         if (unwrapped instanceof TupleFieldRef) {
            final TupleFieldRef tfr = (TupleFieldRef) unwrapped;

            final CValue val = valueClass.getValue(bucket, groupByOffset[i]);

            ctxt.defineField(tfr.getTupleHandle(), tfr.getName(), val);
         } else {

            final CValue val = valueClass.getValue(bucket, groupByOffset[i]);

            ctxt.cache(unwrapped, val);
         }

      }

   }

   /**
    * Emits a new key populated from a copy of the tuple's _groupBykey blob bytes, starting at
    * offset 0, then calls changed so the key reflects the restored values.
    */
   private Expr resurrectBlobKey(StmtContainer m, Expr keyStateTuple) {
      final Expr key = new VarDecl(keyClass.getType(), "key", keyClass.New());
      m.add(key);

      final VarDecl keyByteView =
         new VarDecl(ByteArrayView.class, "keyByteView", keyStateTuple.call("getBlobBuffer", literal("_groupBykey")));
      m.add(keyByteView);

      m.add(key.call("populateFromBytes", keyByteView.call("copyBytes"),
		      new StaticMethodCall(ByteArrayUtils.class, "get"),
		      literal(0),
		      new FieldRef(Type.forClass(RuntimeEnv.class), "DEFAULT_STATIC")));

      m.add(key.call("changed"));

      return key;
   }

   /**
    * Emits a new bucket populated from the tuple's _state blob.
    */
   private VarDecl resurrectBlobState(StmtContainer m, Expr keyStateTuple) {
      final VarDecl stateWrapperDecl = new VarDecl(valueClass.getType(), "value", 
              valueClass.getType().New());
      m.add(stateWrapperDecl);

      m.add(stateWrapperDecl.call("populate", keyStateTuple.call("getBlobBuffer", literal("_state"))));
      return stateWrapperDecl;
   }

   /**
    * Emits a method that rebuilds the key (or null without group-by) and the state from a
    * serialized tuple, restores unmanaged state, and lowercases flagged slots in both key and
    * state. It then calls workhorse with key, state, the _refCount group size and, when needsId,
    * the _id, inside a generated try/catch.
    */
   private void setupMergeSetSerialisedBlobTuple(final String methodName,
                                                 final String workhorse, 
                                                 final boolean needsId) {

      final MethodDecl m = MethodDecl.override(DynAggregateAccumulator.class, methodName);
      clazz.add(m);

      final GenerationContext ctxt = new GenerationContext(m, clazz);

      // getting the entry
      final VarDecl keyStateTuple = m.getArg(0);
      // resurrect the bytes to the key and state bucket:
      final Expr keyDCB = hasGroupBy() ? resurrectBlobKey(m, keyStateTuple) : Null;
      final VarDecl stateDCB = resurrectBlobState(m, keyStateTuple);

      if (usesUnmanagedState) {
         for (final AggregateExpr e : exprs) {
            e.unCopyState(ctxt, stateDCB, retriever);
         }
      }

      // A non-null needLowering implies at least one group-by slot, so keyDCB is a real key here
      // and not Null.
      if (needLowering != null) {
         for (int i = 0; i < groupBy.length; i++) {
            if (needLowering[i]) {
               keyClass.assignValue(ctxt, i, keyDCB, convertToLowerCase(keyClass.getValue(keyDCB, i), i, ctxt));
               int offset = groupByOffset[i];
               if (offset != -1) {
                  valueClass.assignValue(ctxt, offset, stateDCB, convertToLowerCase(valueClass.getValue(stateDCB, offset), i, ctxt));
               }
            }
         }
      }

      final Expr groupSize = keyStateTuple.call("getInt", literal("_refCount"));
      final Expr workhouseCall = needsId ? 
              new MethodCall(workhorse, keyDCB, stateDCB, groupSize, keyStateTuple.call("getLong", literal("_id"))) :
              new MethodCall(workhorse, keyDCB, stateDCB, groupSize);
      m.add(wrapInTryCatch(workhouseCall, null/* catchExpr */, false));
   }

   /**
    * Diagnostic dump of the generator state; defineGroupBy uses it as its assertion message.
    */
   @Override
   public String toString() {
      return "DynAggregateAccumulatorGen [clazz=" + clazz + ", valueDefiner=" + valueDefiner
         + ", exprs=" + exprs + ", physicallyBoundExprs=" + physicallyBoundExprs + ", groupBy="
         + Arrays.toString(groupBy) + ", needLowering=" + Arrays.toString(needLowering)
         + ", physicalGroupBy=" + Arrays.toString(physicalGroupBy) + ", resultSchema="
         + resultSchema + ", query=" + query + ", queryRepMD5Hash=" + queryRepMD5Hash
         + ", hasOuter=" + hasOuter + ", projection=" + projection + ", groupByExprs="
         + Arrays.toString(groupByExprs) + ", projExprs=" + projExprs + ", parsedGroupByExprs="
         + parsedGroupByExprs + ", schema=" + schema + ", physicalSchema=" + physicalSchema
         + ", caseInsensitiveFields=" + caseInsensitiveFields + ", canOverflow=" + canOverflow
         + ", canUnderflow=" + canUnderflow + ", usesUnmanagedState=" + usesUnmanagedState
         + ", valueClass=" + valueClass + ", groupByOffset="
         + Arrays.toString(groupByOffset) + ", resultClass=" + resultClass + ", keyClass="
         + keyClass + ", bucketKey=" + groupByKey + ", valueTupleFactory="
         + valueTupleFactory + ", keySchema=" + keySchema + ", approxKeySize="
         + approxKeySize + ", approxValueSize=" + approxValueSize + ", groupByKeyTupleFactory="
         + groupByKeyTupleFactory + ", overflow=" + overflow + ", retriever=" + retriever + "]";
   }

   /**
    * Logical row definer built from schema when it is constructed, so schema must already be set;
    * its physical methods return null or do nothing, and only the anonymous subclass in
    * preGenSetup gives them values.
    */
   private class VariableDefinerBase implements VariableDefiner {

      final DataClassGen argsDC = DataClassCache.createSharedDataClass(schema);

      /**
       * The tuple handle name combines the prefix with the schema text, so different schemas get
       * different handle names.
       */
      final TupleHandle argsTH = new TupleHandle(_DEFAULT_CLASS_NAME_PREFIX
                                                 + schema.toHumanString());

      final TupleItem argsTupleItem = TupleItemFactory.create(argsTH, schema);

      @Override
      public Type getArgumentType() {
         return argsDC.getType();
      }

      @Override
      public void defineValues(final GenerationContext ctxt, final Expr row) {
         ctxt.defineFields(argsTH, argsDC, row);
      }

      @Override
      public Schema getRowSchema() {
         return schema;
      }

      @Override
      public TupleItem getArgsTupleItem() {
         return argsTupleItem;
      }

      @Override
      public Type getPhysicalArgumentType() {
         return null;
      }

      @Override
      public void definePhysicalValues(GenerationContext ctxt, Expr physicalValue) {
      }

      @Override
      public Schema getPhysicalRowSchema() {
         return null;
      }

      @Override
      public TupleItem getPhysicalArgsTupleItem() {
         return null;
      }
   }
}
