/*
 * Generates the Java code for a JDBC operator, using only input port 0 and output port 0.
 * generateForwards picks a select, a plain update or a batch update from the evaluator.
 * generateInnerClassMember then adds to the input method's enclosing class a private inner class
 * extending JdbcSelect, JdbcUpdate or JdbcBatchUpdate, plus a field to hold its instance. The
 * define*Methods routines emit the field's construction in the operators init block, the inner
 * class constructor and the submethods for binding parameters, reading results and sending nulls,
 * while the input method forwards each tuple to the generated run method. Result values reach the
 * output through genSendValuesDownstream, which binds them to the result set fields used by the
 * output expressions.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.SchemaBuilder;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;

import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class JdbcGenerator
        extends OpGenerator
{
    /**
     * Only port 0 is used on each side: the input port fixes the method that receives tuples, and
     * the output port is where callOutputs sends results.
     */
    private static final int INPUT_PORT = INPUT(0);
    private static final int OUTPUT_PORT = OUTPUT(0);
    private final JDBCTypecheckInfo info;
    protected final JdbcFieldRegistry registry;

    public JdbcGenerator(JDBCTypecheckInfo info)
    {
        this.info = info;
        // Must follow the info assignment, because getQuoteStrings reaches the data source through
        // info.evaluator and would throw a NullPointerException while info is still null.
        this.registry = new JdbcFieldRegistry(getQuoteStrings());
    }

    @Override
    protected void generateForwards()
    {
        // The select check comes first, so batch size matters only for non-select statements. A
        // batch size of 0 gives a plain update; any other value, for example 50, gives a batch
        // update.
        if (getEvaluator().isSelect()) {
            generateSelect();
        }
        else if (getDataSourceInfo().getBatchSize() == 0) {
            generateUpdate();
        }
        else {
            generateBatchUpdate();
        }
    }

    /**
     * Methods runs or generates all the select work
     */
    protected void generateSelect()
    {
        final Pair<CG.InnerClassDecl, CG.FieldDecl> member = generateInnerClassMember(
                JdbcSelect.class, "SQLSelect");
        defineSelectMethods(getExpressions(), member.first, member.second);
    }

    protected void generateUpdate()
    {
        final Pair<CG.InnerClassDecl, CG.FieldDecl> member = generateInnerClassMember(
                JdbcUpdate.class, "SQLUpdate");
        defineUpdateMethods(getExpressions(), member.first, member.second);
    }

    protected void generateBatchUpdate()
    {
        final Pair<CG.InnerClassDecl, CG.FieldDecl> member = generateInnerClassMember(
                JdbcBatchUpdate.class, "SQLBatch");
        defineBatchUpdateMethods(getExpressions(), member.first, member.second);
    }

    /**
     * Builds the inner class and holder field shared by all three statement kinds and wires them
     * in. The class gets the callHandleError override and a run submethod, the shutdown block gets
     * a guarded shutdown call, and the input method body gets a call to run through the field. The
     * field is only declared here; each define*Methods caller assigns it in the init block.
     */
    protected Pair<CG.InnerClassDecl, CG.FieldDecl> generateInnerClassMember(
                            final Class< ? extends JdbcBase > clazz, 
                            final String nameSuffix)
    {
        final GenerationContext genContext = newGenerationContext(INPUT_PORT);
        final CMethodDecl parentMethod = getInputMethod(INPUT_PORT);
        final CG.ClassDecl parentClass = parentMethod.getEnclosingClass();

        final CG.InnerClassDecl classDecl = new CG.InnerClassDecl(parentClass,
                AppGenUtil.mangle(getOperatorName()) + "_" + nameSuffix,
                Modifier.PRIVATE, clazz);
        // Unlike the class name, the field name mangles the operator name and suffix together,
        // with no separator, behind an oplocal_ prefix.
        final CG.FieldDecl fieldDecl = new CG.FieldDecl(classDecl.type, "oplocal_"
                + AppGenUtil.mangle(getOperatorName() + nameSuffix),
                Modifier.PRIVATE);

        parentClass.add(classDecl);
        parentClass.add(fieldDecl);

        genCallHandleError(classDecl);
        generateShutdown(fieldDecl);

        final CMethodDecl runDecl = parentMethod.subMethod(void.class, "run",
                Modifier.PUBLIC, classDecl);
        // Each input tuple reaches the operator through this pass-through call, which invokes run
        // on the field with the input method's own arguments. It therefore relies on the init
        // block having assigned the field.
        parentMethod.getBody().add(
                runDecl.callPassThrough(genContext, fieldDecl, runDecl
                        .getInputArgs()));
        return new Pair<CG.InnerClassDecl, CG.FieldDecl>(classDecl, fieldDecl);
    }

    private void generateShutdown(final CG.FieldDecl fieldDecl)
    {
        final CG.StmtContainer shutdownBlock = getItemGenerationContext()
                .getShutdownBlock();
        // shut down only if the field has been set
        final CG.If ifNotNull = new CG.If();
        // The field is assigned only in the operators init block, so the null guard keeps shutdown
        // from calling through a field that initialization never set.
        shutdownBlock.add(ifNotNull);
        ifNotNull.addCondition(fieldDecl.isNotNull()).add(
                fieldDecl.call("shutdown"));
    }

    // Initialization

    protected void defineSelectMethods(final CExprList expressions,
            final CG.InnerClassDecl classDecl, final CG.FieldDecl fieldDecl)
    {
        // initialize the field
        getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS)
                .add(
                        fieldDecl.assign(fieldDecl.type.New(new CG.MethodCall(
                                new CG.This(), "getEnv"), CG.literal(getSql()),
                                getDataSourceCG(), CG.literal(isUseCallableStatements()), CG.literal(getUsePrepareCall()),
                                CG.literal(getOutputColumn()), 
                                CG.literal(getDataSourceInfo()
                                        .getEncodedText()), 
                                CG.literal(getQueryTimeoutMs())
                                             )));

        // The arguments passed to New above must line up with the parameter order declared here.
        // The order is env, SQL, data source, callable flag, prepare-call flag, output column,
        // encoded text and query timeout.
        getCtorSelect(classDecl);
        
        // The select class gets parameter binding, result reading and a null-output method; only
        // the null-output method depends on the operator's send-null-output setting.
        genCallSetStatement(expressions, classDecl, fieldDecl);
        genCallPushResultsDownstream(classDecl, fieldDecl);
        genCallPushNullOutput(classDecl, isSendNullOutput());
    }

    protected void defineUpdateMethods(final CExprList expressions,
            final CG.InnerClassDecl classDecl, final CG.FieldDecl fieldDecl)
    {
        // initialize the field
        getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS)
                .add(
                        fieldDecl.assign(fieldDecl.type.New(
                                new CG.MethodCall(new CG.This(), "getEnv"), CG.literal(getSql()),
                                getDataSourceCG(), 
                                CG.literal(isUseCallableStatements()), 
                                CG.literal(getUsePrepareCall()),
                                CG.literal(getDataSourceInfo().getEncodedText()),
                                CG.literal(getQueryTimeoutMs())
                            )));

        // The init block passes the same arguments as the select case minus the output column,
        // which matches the seven parameters genCtorUpdate declares.
        genCtorUpdate(classDecl);
        genCallSetStatement(expressions, classDecl, fieldDecl);
        // Updates define no callPushResultsDownstream and always get a callPushNullOutput that
        // sends nulls, whatever the send-null-output setting.
        genCallPushNullOutput(classDecl, /*sendNullOutput*/ true);
    }

    protected void defineBatchUpdateMethods(final CExprList expressions,
            final CG.InnerClassDecl classDecl, final CG.FieldDecl fieldDecl)
    {
        // Batch updates generate the same members as plain updates; only the JdbcBatchUpdate
        // superclass chosen in generateBatchUpdate differs.
        defineUpdateMethods(expressions, classDecl, fieldDecl);
    }

    /**
     * getDataSource
     */
    protected CG.MethodCall getDataSourceCG()
    {
        // Emits a getEnv().getDataSource(name) expression, so the data source is looked up by its
        // configured name when the generated init code runs, not during generation.
        return new CG.MethodCall(null, "getEnv").call("getDataSource",
                CG.literal(getDataSourceInfo().getDataSourceName()));
    }

    private void getCtorSelect(final CG.InnerClassDecl classDecl)
    {
        final CG.VarDecl runtimeEnvDecl = new CG.VarDecl(RuntimeEnv.class);
        final CG.VarDecl sqlDecl = new CG.VarDecl(String.class);
        final CG.VarDecl dataSourceInfoDecl = new CG.VarDecl(DataSourceInfo.class);
        final CG.VarDecl useCallableStmtsDecl = new CG.VarDecl(CG.Type.BOOLEAN);
        final CG.VarDecl usePrepareCallDecl = new CG.VarDecl(CG.Type.BOOLEAN);
        final CG.VarDecl outputColumnDecl = new CG.VarDecl(CG.Type.INT);
        final CG.VarDecl originalDataSourceEncoding = new CG.VarDecl(CG.Type.STRING);
        final CG.VarDecl queryTimeoutMs = new CG.VarDecl(CG.Type.INT);

        // Declares the eight parameters in the order the init block passes them and hands all of
        // them unchanged to the superclass constructor.
        final CG.CtorMethodDecl ctorDecl = new CG.CtorMethodDecl(classDecl,
                0, runtimeEnvDecl, sqlDecl, dataSourceInfoDecl,
                useCallableStmtsDecl, usePrepareCallDecl, outputColumnDecl,
                originalDataSourceEncoding, queryTimeoutMs);
        ctorDecl.addThrows(StreamBaseException.class);
        ctorDecl.add(new CG.CallSuper(runtimeEnvDecl, sqlDecl,
                dataSourceInfoDecl, useCallableStmtsDecl,
                usePrepareCallDecl, outputColumnDecl,
                originalDataSourceEncoding, queryTimeoutMs));
        classDecl.add(ctorDecl);
    }

    private CG.CtorMethodDecl genCtorUpdate(final CG.InnerClassDecl classDecl)
    {
        final CG.VarDecl runtimeEnvDecl = new CG.VarDecl(RuntimeEnv.class);
        final CG.VarDecl sqlDecl = new CG.VarDecl(String.class);
        final CG.VarDecl dataSourceInfoDecl = new CG.VarDecl(DataSourceInfo.class);
        final CG.VarDecl useCallableStmtsDecl = new CG.VarDecl(CG.Type.BOOLEAN);
        final CG.VarDecl usePrepareCallDecl = new CG.VarDecl(CG.Type.BOOLEAN);
        final CG.VarDecl originalDataSourceEncoding = new CG.VarDecl(CG.Type.STRING);
        final CG.VarDecl queryTimeoutMs = new CG.VarDecl(CG.Type.INT);

        final CG.CtorMethodDecl ctorDecl = new CG.CtorMethodDecl(classDecl,
                0, runtimeEnvDecl, sqlDecl, dataSourceInfoDecl,
                useCallableStmtsDecl, usePrepareCallDecl, 
                originalDataSourceEncoding, queryTimeoutMs);
        ctorDecl.addThrows(StreamBaseException.class);
        // Unlike the select constructor, the superclass call inserts a generated getParallelRoot()
        // result as its second argument. The superclass call therefore has eight arguments while
        // this constructor declares seven.
        ctorDecl.add(new CG.CallSuper(runtimeEnvDecl, new CG.MethodCall(
                "getParallelRoot"), sqlDecl, dataSourceInfoDecl,
                useCallableStmtsDecl, usePrepareCallDecl,
                originalDataSourceEncoding, queryTimeoutMs));
        classDecl.add(ctorDecl);
        return ctorDecl;
    }


    /**
     * generates the method
     * 
     * <pre>
     * 
     *     protected void callSetStatement(SQLStatement)
     *     {
     *         // for each parameter 
     *          if ( parameter == null )
     *          {
     *              SQLStatement.setNull(...)
     *          }
     *          else
     *          {
     *              SQLStatment.set_____(...);
     *          }
     *      }
     *  </pre>
     */
    protected void genCallSetStatement(final CExprList expressions,
            final CG.InnerClassDecl classDecl, final CG.FieldDecl fieldDecl)
    {
        // The whole body sits in a try that turns SQLException and StreamBaseException into
        // EvalException, the one exception defineSubmethod declares.
        final GenerationContext gcForTryBloc = defineSubmethod(void.class,
                "callSetStatement", classDecl);
        final CG.Try tryStmt = new CG.Try();
        tryStmt.promoteException(SQLException.class, EvalException.class);
        tryStmt.promoteException(StreamBaseException.class,
                        EvalException.class);
        gcForTryBloc.add(tryStmt);
        /*---------------------------------------------------*/
        final GenerationContext genCtxt = gcForTryBloc.push(tryStmt.block);
        final CG.VarDecl executeVar = new CG.VarDecl(PreparedStatement.class, null,
                new CG.MethodCall(fieldDecl, "getPreparedStatement"));
        genCtxt.add(executeVar);

        // Register the OUTPUT column, if needed
        if (getOutputColumn() != 0)
        {
            // Emitted before any parameter is bound, with the OUTPUT parameter's position as its
            // argument.
            genCtxt.add(
                         new CG.MethodCall("registerOutParameter"
                                      , CG.literal(getOutputColumn())
                                       )
                       );
        }

        // expressions can be null
        if (expressions != null)
        {
            // columnNum is the 1-based JDBC parameter index and expressionNum the 0-based
            // expression index. The loop advances columnNum on every pass but expressionNum only
            // when a parameter is bound, so it stops once every expression is used. With output
            // column 2 and three expressions, parameters 1, 3 and 4 get expressions 0, 1 and 2,
            // and parameter 2 is left to registerOutParameter.
            int columnNum = 1;
            int expressionNum = 0;
            final int exprCount = expressions.size();

            // now set the parameter columns
            for (; expressionNum < exprCount; columnNum++)
            {
                // Skip the OUTPUT column:
                if (columnNum != getOutputColumn())
                {
                    final CExpr expression = expressions.get(expressionNum);
                    // calculate emits the expression's evaluation code into the try block ahead of
                    // the null test; the functor is then chosen by the value's data type.
                    final CValue val = expression.calculate(genCtxt);
                    final JdbcFieldFunctor jdbcFunctor = registry.get(val.getType().getDataType());
                    final CG.If nullIf = new CG.If();
                    final CG.Block nullBlock = nullIf.addCondition(val.nullExpr());
                    final int sqlType = jdbcFunctor.getSqlType();
    
                    // A null value is bound with setNull and the functor's SQL type, for example
                    // Types.INTEGER for an INT. A non-null value is bound through the setter call
                    // the functor builds.
                    nullBlock.add(executeVar
                                       .call("setNull"
                                            , CG.literal(columnNum)
                                            , CG.literal(sqlType)
                                             )
                                 );
    
                    final CG.Expr setCall = jdbcFunctor.createSetCall(genCtxt,
                                             executeVar, CG.literal(columnNum), val);
                    nullIf.elseBlock.add(setCall);
                    genCtxt.add(nullIf);
                    expressionNum++;
                }
            }
        }
    }

    /**
     * generates the method
     * 
     * <pre>
     *  protected void callPushResultsDownstream() throws EvalException
     *  {
     *      // read each column from the result set and send downstream
     *  }
     *
     * </pre>
     */
    private void genCallPushResultsDownstream(final CG.InnerClassDecl classDecl,
            final CG.FieldDecl fieldDecl)
    {
        GenerationContext genContext = defineSubmethod(void.class,
                "callPushResultsDownstream", classDecl);

        // Values are added in schema field order, so index i matches field i when
        // genSendValuesDownstream binds them by name.
        final CExprList values = new CExprList(
                getResultSetSchema().getFieldCount());

        // With no result columns, no try block or result set read is emitted and an empty value
        // list is sent.
        if (getResultSetSchema().getFieldCount() > 0)
        {
            final Schema.Field[] fields = getResultSetSchema().getFields();
            final int[] columnTypes = getSchemaBuilder().getColumnTypes();
            // get the result set, and go parse it...
            final CG.Try tryStmt = new CG.Try();
            tryStmt.promoteException(SQLException.class, EvalException.class);
            genContext.add(tryStmt);
            /*---------------------------------------------------*/
            genContext = genContext.push(tryStmt.block);
            final CG.VarDecl resultSet = new CG.VarDecl(ResultSet.class, null,
                    new CG.MethodCall(fieldDecl, "getResultSet"));
            genContext.add(resultSet);

            final ArrayList<CType> types = new ArrayList<CType>(fields.length);
            for (int i = 0; i < fields.length; i++)
            {
                final CType ctype = CUtil.toCType(fields[i]);
                types.add(ctype);
                final JdbcFieldFunctor jdbcFunctor = registry.get(ctype
                        .getDataType());
                // When no column types are known, every column gets -1, so a TIMESTAMP column
                // takes the TimestampOps path rather than the TIME one.
                final int columnType = columnTypes == null ? -1
                        : columnTypes[i];
                // true = use the string field name
                // false = use positional integer offset in resultSet
                final CG.Expr columnIndex = (isUserSpecifiedColumnNames())
                    ? CG.literal(fields[i].getName()) 
                    : CG.literal(i + 1);
                // Lookup by name uses the schema field's name; lookup by position uses i + 1
                // because result set columns start at 1, so the first field is read with the
                // getter and 1. The getter name comes from the functor for the field's type.
                final CG.Expr expr = new CG.MethodCall(resultSet, jdbcFunctor
                        .getGetter(), columnIndex);
                // The functor may emit locals into genContext and returns the CValue standing for
                // the column.
                values.add(jdbcFunctor.generateAssignmentFromResultSet(
                        genContext, columnType, ctype, expr, columnIndex,
                        resultSet));
            }
        }

        genSendValuesDownstream(genContext, values);
    }

    /**
     * generates the method
     * 
     * <pre>
     *  protected void callPushNullOutput() throws EvalException
     *  {
     *      send(OUTPUT_PORT, NullValues, ...);
     *  }
     *
     * </pre>
     */
    private void genCallPushNullOutput(final CG.InnerClassDecl classDecl,
            final boolean sendNullOutput)
    {
        final GenerationContext genContext = defineSubmethod(void.class,
                "callPushNullOutput", classDecl);

        // The submethod is defined before this return, so the class always has a
        // callPushNullOutput, which stays empty when null output is disabled.
        if (sendNullOutput == false)
        {
            // don't send anything
            return;
        }

        final CExprList values = new CExprList();

        if (getResultSetSchema() != null)
        {
            final Schema.Field[] fields = getResultSetSchema().getFields();
            final ArrayList<CType> types = new ArrayList<CType>(fields.length);
            for (int i = 0; i < fields.length; i++)
            {
                final CType ctype = CUtil.toCType(fields[i]);
                types.add(ctype);
                // A non-scalar result column aborts code generation with an Error rather than a
                // checked exception.
                if (!ctype.isScalar())
                {
                    throw new Error(Msg.format("Unsuported datatype {0}", ctype
                            .getDataType()));
                }
                /*
                 * The registry is not needed here: every column is simply
                 * set to null.
                 */
                final CVarDecl colVal = new CVarDecl(ctype);
                // Each column gets its own local set to null in the generated method. With no
                // result set schema, the value list stays empty.
                colVal.add(genContext);
                colVal.setNull(genContext);
                values.add(colVal);
            }
        }
        genSendValuesDownstream(genContext, values);
    }

    /**
     * generates the method
     * 
     * <pre>
     *  protected void callHandleError(Exception e) throws EvalException
     *  {
     *     generateErrorCall
     *  }
     *
     * </pre>
     */
    private void genCallHandleError(final CG.InnerClassDecl classDecl)
    {
        // The signature is taken from JdbcBatchUpdate.callHandleError for every statement kind.
        // Its first argument, the exception, is passed to generateErrorCall.
        final CG.MethodDecl handleErrorMethod = CG.MethodDecl.override(
                JdbcBatchUpdate.class, "callHandleError");
        final CG.VarDecl except = handleErrorMethod.getArg(0);
        OpGenerator.generateErrorCall(handleErrorMethod, getOperator(), 0,
                except);
        classDecl.add(handleErrorMethod);
    }

    protected GenerationContext defineSubmethod(final Class< ? > returnType,
            final String name, final CG.ClassDecl enclosingClass)
    {
        // Each submethod is derived from the input method, is public and declares EvalException.
        // The returned context is created for the new method with the operator's input port 0.
        final CMethodDecl methodDecl = getInputMethod(INPUT_PORT).subMethod(
                returnType, name, Modifier.PUBLIC, enclosingClass);
        methodDecl.addThrows(EvalException.class);
        enclosingClass.add(methodDecl);
        return newGenerationContextForMethod(methodDecl, getOperator()
                .getInput(INPUT_PORT));
    }

    private void genSendValuesDownstream(final GenerationContext genCtxt,
            final CExprList values)
    {
        // With no output ports, nothing is sent and the generated values are never used.
        if (getOutputCount() > 0)
        {
            // This local shadows the info field and is read again from getTypecheckInfo.
            final JDBCTypecheckInfo info = (JDBCTypecheckInfo) getTypecheckInfo();
            final CExprList outputs = new CExprList(info.getOutputExprs());
            final TupleItem tupleItem = info.getResultSetSchemaReference();
            // Each result set field name is defined on the tuple handle with the value at the same
            // index, so output expressions that refer to those fields use the generated values.
            // values must therefore hold at least as many entries as the schema has fields.
            if (tupleItem != null)
            {
                final Schema resultSetSchema = tupleItem.getSchema();
                for (int i = 0; i < resultSetSchema.getFieldCount(); ++i)
                {
                    genCtxt.defineField(tupleItem.getTupleHandle(),
                            resultSetSchema.getField(i).getName(), (CValue) values.get(i));
                }
            }
            // Emitted after the field definitions so the output expressions can refer to them.
            callOutputs(genCtxt, OUTPUT_PORT, outputs);
        }
    }

    private Evaluator getEvaluator()
    {
        return info.evaluator;
    }

    private String getSql()
    {
        return getEvaluator().getSQLForPreparedStatement();
    }

    protected CExprList getExpressions()
    {
        return getEvaluator().getExpressions();
    }

    private DataSourceInfo getDataSourceInfo()
    {
        return getEvaluator().getDataSourceInfo();
    }

    private boolean isUseCallableStatements()
    {
        return getEvaluator().getUseCallableStatements();
    }

    private boolean getUsePrepareCall()
    {
        return getEvaluator().getUsePrepareCall();
    }

    // Relates to "OUTPUT" parameters
    private int getOutputColumn()
    {
        // 0 means there is no OUTPUT parameter; JDBC parameter positions start at 1, so 0 never
        // names a real parameter.
        return getEvaluator().getOutputColumn();
    }

    private Schema getResultSetSchema()
    {
        return getEvaluator().getResultSetSchema();
    }

    /**
     * True = use the string field name when looking up a field in a result set
     * False = use a generated integer as position in the result set
     */
    private boolean isUserSpecifiedColumnNames()
    {
        return getEvaluator().getUserSpecifiedColumnNames();
    }

    private boolean isSendNullOutput()
    {
        return info.getSendNullOutput();
    }

    private SchemaBuilder getSchemaBuilder()
    {
        return getEvaluator().getSchemaBuilder();
    }

    protected String getPreformattedSql()
    {
        return getEvaluator().getPreformattedSql();
    }

    protected boolean getQuoteStrings()
    {
        return getDataSourceInfo().quoteStrings();
    }

    protected int getQueryTimeoutMs()
    {
        return getEvaluator().getQueryTimeoutMs();
    }
}
