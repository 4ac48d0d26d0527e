/*
 * Adds a "jdbc" operator to an SSQLApplication for a statement that runs SQL text against a named
 * data source. The constructor only stores its arguments. modifyApp resolves the input stream,
 * puts its fields in scope, typechecks the SQL to get the result table schema, builds a default
 * target list when none was given, and connects the operator from the input stream to an output
 * stream that must already exist.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.PreRugglesLegacyJDBCTargetListBuilder;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.jdbc.EvaluatorFactory;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class SSQLApplyJDBCStatement
    extends SSQLStatement {
    private final ModuleDispatchDescriptor mdd;
    private final String dataSourceName;
    private final SSQLStream inStream;
    private final String outStreamName;
    private final String sqlText;
    private final Schema schema;
    /**
     * May be null; modifyApp then builds a target list from the table schema returned by the SQL
     * typecheck.
     */
    private final TargetList targetList;

    public SSQLApplyJDBCStatement
        (AST ast,
         ModuleDispatchDescriptor mdd,
         String dataSource,
         String sql,
         SSQLStream from,
         String into,
         Schema schema,
         TargetList tl) {
        Msg.debug("data-source: "+ dataSource);
        setLocation(ast);
        this.mdd = mdd;
        dataSourceName = dataSource;
        sqlText = sql;
        inStream = from;
        outStreamName = into;
        this.schema = schema;
        targetList = tl;
    }
    
    @Override
    public void modifyApp(SSQLApplication app)
        throws StreamBaseException {
        try {
            Msg.debug("modifyApp ");
            // The base statement step runs before the input stream is resolved.
            super.modifyApp(app);
            Stream input = inStream.getStream(app);
            
            ExprContext ctxt = app.newExprContext();
            // Input fields can be referred to by the stream's name or by the alias "input".
            ctxt.addFieldReferences(input, input.getSchema(), input.getName(), "input");
            
            JdbcParamsIr params = JdbcParamsIr.createEmpty(Location.NOWHERE);
            params.setSql(LocatedString.wrap(sqlText, params));

            // Without an explicit schema, the result set schema is left to the evaluator's
            // typecheck.
            if (schema != null) {
                params.resultSetSchemaRef().setSchema(schema);
            }

            Evaluator eval =
                EvaluatorFactory.makeEvaluator(params,
                                               ctxt.getTypecheckEnv().getDataSource(dataSourceName),
                                               app);

            // A local copy is used so a generated default never replaces the null field, and each
            // call builds its own.
            TargetList targetList = this.targetList;
            Schema tableSchema = eval.typecheck(ctxt);
            
            if (targetList == null) {
                targetList = new TargetList(input);
                PreRugglesLegacyJDBCTargetListBuilder<TypecheckException> builder
                    = new PreRugglesLegacyJDBCTargetListBuilder<TypecheckException>
                    (Loc.wrap(true, input),
                     LocatedString.wrap(""),
                     null,
                     tableSchema);
                builder.buildTargetList(targetList.new BuilderProxy());
            }

            // Errors are collected while the typecheck info is built and only the first is thrown.
            TypecheckErrors errors = new TypecheckErrors();
            JDBCTypecheckInfo info =
                JDBCTypecheckInfo.createTypecheckInfo(eval, tableSchema,
                                                      targetList, ctxt,
                                                      false, errors);
            errors.throwFirstError();

            // The output stream is looked up by name and must already exist.
            Stream output = app.getStream(outStreamName);
            if (output == null)
                throw new SSQLException("No output stream: " + outStreamName,
                                        getLocation());
            
            Schema outSchema = info.getOutputSchema(0);
            Msg.debug("Output schema: {0}", outSchema.toHumanString());
            
            createOperator(app,
                           app.genName("jdbc", this),
                           "jdbc",
                           info,
                           new Stream[] {input},
                           new Stream[] {output},
                           mdd);
        } catch (TypecheckException e) {
            // The statement's location replaces any location the typecheck error already had.
            e.setLocation(getLocation());
            throw e;
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The error stream is forwarded to the input stream reference as well when one is present.
        if (inStream != null)
            inStream.setErrorStream(s, l);
    }

}
