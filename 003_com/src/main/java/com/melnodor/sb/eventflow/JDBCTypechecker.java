/*
 * Typechecks a jdbc operator and packages the results into a JDBCTypecheckInfo. It validates
 * required parameters, takes the data-source name from the required "jdbctable" data, checks the
 * query timeout, builds an Evaluator for that data source, asks it for the result-set schema,
 * upgrades a legacy target list if needed, and parses the target list against its goal schema.
 * Most problems are recorded in getErrors() instead of thrown, so one pass can report several
 * errors and still returns info. The public static upgradeTargetList wraps the private one with
 * its own error collector and throws the first error it collects.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.PreRugglesLegacyJDBCTargetListBuilder;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.jdbc.EvaluatorFactory;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppJDBCTable;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

@TypeChecker("jdbc")
public class JDBCTypechecker extends OpTypechecker {

    @Override
    public JDBCTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {

        // The cast requires the operator's parameters to be a JdbcParamsIr.
        JdbcParamsIr params = (JdbcParamsIr) ctxt.getOperatorIr().getOpParams();

        ValidateRequiredVisitorIr.validate(getErrors(), params);

        String dataSourceName = null;
        try {
            // If the "jdbctable" data is missing, the TypecheckException is recorded and
            // dataSourceName stays null; that null is still stored on params.
            AppJDBCTable table = (AppJDBCTable) ctxt.getRequiredData("jdbctable");
            dataSourceName = table.getJDBCConnectionName();
        } catch (TypecheckException e) {
            getErrors().error(getLocation(), "Could not find either jdbc data-source");
        }
        // Stored before the evaluator is built because makeEvaluator looks the data source up
        // through params.getDataSourceName().
        params.setDataSourceName(dataSourceName);
        
        LocatedString queryTimeoutMs = params.getQueryTimeoutMs();
        // An empty timeout is not checked. "-5" parses and is then reported as negative; "abc"
        // throws NumberFormatException and is reported as invalid.
        if (!Util.isEmpty(queryTimeoutMs)) {
            try {
                int queryTimeout = Integer.parseInt(queryTimeoutMs.getString());
                errorIfTrue(queryTimeout < 0, queryTimeoutMs, "Negative query timeout specified: {0}", queryTimeoutMs);
            } catch (NumberFormatException nfex) {
                getErrors().error(queryTimeoutMs, "Invalid query timeout specified: " + queryTimeoutMs);
                queryTimeoutMs = LocatedString.wrap("0", queryTimeoutMs.getLocation());
            }
        }

        Msg.debug("jdbc operator: read parameters sql {0}, data-source {1}, resultSet {2}",
                params.getSql(), dataSourceName, params.getResultSetSpecification());
        Msg.debug("schema: {0}", params.getResultSetSchemaRef());

        // Progress is counted in 100 units, and the subtask label has the form "name
        // (JDBC:dataSource)".
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.subTask(Msg.format("{0} (JDBC:{1})", ctxt.getName().getString(), dataSourceName));

        // Expressions in the operator are bound against the first input port under the name
        // "input".
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");

        Evaluator evaluator = null;
        Schema resultSetSchema = null;
        try {
            // If makeEvaluator or schema derivation throws TypecheckException, the catch records
            // it; evaluator or resultSetSchema may then still be null.
            evaluator = EvaluatorFactory.makeEvaluator(params, ctxt.getTypecheckEnv().getDataSource(params.getDataSourceName()), ctxt.getSchemaProvider());

            resultSetSchema = getResultSetSchema(params, exprCtxt, evaluator);

            // The upgrade runs after the schema is known because the legacy converter needs the
            // result-set schema.
            if (params.doesTargetListNeedUpgrade(params.getTargetList()))
                upgradeTargetList(params, resultSetSchema, getErrors());
        } catch (TypecheckException exn) {
            getErrors().error(exn);
        }

        // A statement that is not a SELECT loses its "table" field section; this is skipped when
        // no evaluator could be made.
        if (evaluator!=null && ! evaluator.isSelect())
            params.getTargetList().removeFieldSection("table");
        
        // The goal schema is resolved through the schema provider, and the target list is parsed
        // against it, with parse errors added to the collector.
        Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
        TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());

        // Info is built even after earlier failures, so the evaluator or result-set schema passed
        // here can be null.
        return JDBCTypecheckInfo.createTypecheckInfo(evaluator, resultSetSchema, targetList, exprCtxt,
                Loc.unwrap(params.getSendNullOutput()), getErrors());
    }

    /**
     * Upgrade a JDBC target list from the pre-ruggles mix of legacy parameters and
     * a function-based target list to a uniform function-based target list.
     */
    public static void upgradeTargetList(JdbcParamsIr params, Schema resultSetSchema) throws
            TypecheckException {
        TypecheckErrors errors = new TypecheckErrors();
        upgradeTargetList(params, resultSetSchema, errors);
        // Turns the collected errors into an exception for callers that run the upgrade outside a
        // typecheck pass.
        errors.throwFirstError();
    }

    private static void upgradeTargetList(JdbcParamsIr params, Schema resultSetSchema,
            TypecheckErrors errors) {
        // The legacy parameters are read through an XML visitor input as if they were attributes,
        // giving delta mode, the delta input prefix and named expressions.
        Map<String, LocatedString> legacyParams = params.getLegacyParams();

        XmlVisitorIr.In in = new XmlVisitorIr.In(legacyParams, params);
        // delta-mode defaults to false when the legacy parameters do not set it.
        AttrBool deltaMode = new AttrBool(new Desc<Boolean>("delta-mode", false), in.getLocation());
        AttrString deltaInputPrefix = new AttrString(new Desc<String>("delta-input-prefix"), in.getLocation());
        NamedValueMapIr exprs = new NamedValueMapIr("expression-name", "expression-name", "expression", params);

        try {
            deltaMode.visit(in);
            deltaInputPrefix.visit(in);
            exprs.visit(in);
            // The visited expressions become a ParamMap of output field names to expressions,
            // which the converter combines with the result-set schema.
            ParamMap outputFields = exprs.toParamMap();
            PreRugglesLegacyJDBCTargetListBuilder<RuntimeException> converter = new PreRugglesLegacyJDBCTargetListBuilder<RuntimeException>(
                    deltaMode.getLocated(), deltaInputPrefix.getLocated(), outputFields, resultSetSchema);
            errors.addAll(params.getTargetList().buildTargetList(converter));
        } catch (StreamBaseException e) {
            errors.error(e);
        }
        // The legacy parameters are cleared even when the conversion threw, so they are removed
        // from params in both outcomes.
        params.getLegacyParams().clear();
    }

    @Override
    protected JDBCTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // The App argument is ignored; this delegates to the context-based overload using this
        // typechecker's ctxt.
        return doTypecheck(ctxt, monitor);
    }

    /**
     * EXPLICIT requires a non-empty schema reference (reported as an error, not thrown); QUERY
     * needs nothing more; any other value throws RuntimeException. Either accepted case then takes
     * the schema from evaluator.typecheck. If that throws, the error is recorded and an empty
     * schema with a null name and zero fields is returned, so the caller still gets a non-null
     * schema.
     */
    private Schema getResultSetSchema(JdbcParamsIr params, ExprContext exprCtxt, Evaluator evaluator) {
        JdbcParamsIr.ResultSet spec = Loc.unwrap(params.getResultSetSpecification());
        switch (spec) {
        case EXPLICIT:
            errorIfTrue(params.getResultSetSchemaRef().isEmpty(), params.getResultSetSpecification(),
                    com.melnodor.sb.operators.Messages.getString("JDBCGenerator.ExplicitSchmaNeedsSchema"));
            break;
        case QUERY:
            break;
        default:
            throw new RuntimeException("Unhandled Result Set Specification" + params.getResultSetSpecification());
        }

        try {
            return evaluator.typecheck(exprCtxt);
        } catch (TypecheckException exn) {
            getErrors().error(exn);
            return new Schema(null, new Schema.Field[0]);
        }
    }
}
