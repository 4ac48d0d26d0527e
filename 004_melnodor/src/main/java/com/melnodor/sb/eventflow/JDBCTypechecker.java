/*
 * Typechecks a JDBC operator. It finds the data-source name through the "jdbctable" required data,
 * checks the optional query timeout, and builds an Evaluator for that data source. The evaluator
 * supplies the result-set schema, which feeds the legacy target-list upgrade. For a non-SELECT
 * evaluator the "table" field section is removed before the target list is parsed against its goal
 * schema. Most failures are recorded as errors instead of thrown, so later stages run with a null
 * evaluator or an empty placeholder schema.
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

/**
 * Typechecker for JDBC operators.
 */
@TypeChecker("jdbc")
public class JDBCTypechecker extends OpTypechecker {

    @Override
    public JDBCTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        JdbcParamsIr params = (JdbcParamsIr)ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        String dataSourceName = null;
        try {
            // If the required data is missing, the error is recorded and a null name is still
            // stored into params below.
            AppJDBCTable jdbcTable = (AppJDBCTable) ctxt.getRequiredData("jdbctable");
            dataSourceName = jdbcTable.getJDBCConnectionName();
        } catch (TypecheckException ex) {
            getErrors().error(getLocation(), "Could not find either jdbc data-source");
        }

        params.setDataSourceName(dataSourceName);
        
        LocatedString queryTimeoutMs = params.getQueryTimeoutMs();
        // An empty timeout is skipped. "-5" parses and is reported as negative. "abc" is reported
        // as invalid and is replaced locally by "0" at the same location.
        if (!Util.isEmpty(queryTimeoutMs)) {
            try {
                int queryTimeout = Integer.parseInt(queryTimeoutMs.getString());
                errorIfTrue(queryTimeout < 0, queryTimeoutMs, "Negative query timeout specified: {0}", queryTimeoutMs);
            } catch (NumberFormatException nfex) {
                getErrors().error(queryTimeoutMs, "Invalid query timeout specified: " + queryTimeoutMs);
                queryTimeoutMs = LocatedString.wrap("0", queryTimeoutMs.getLocation());
            }
        }

        Msg.debug("jdbc operator: read parameters sql {0}, data-source {1}, resultSet {2}", params.getSql(), dataSourceName, params.getResultSetSpecification()); //$NON-NLS-1$ //$NON-NLS-2$
        Msg.debug("schema: {0}", params.getResultSetSchemaRef()); //$NON-NLS-1$
        
        // The progress monitor gets 100 units and a sub-task label such as "myOp (JDBC:myDs)".
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.subTask(Msg.format("{0} (JDBC:{1})", ctxt.getName().getString(), dataSourceName));
        
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        Evaluator evaluator = null;
        Schema resultSetSchema = null;
        try {
            // The evaluator is built from the params, the DataSource looked up by the name stored
            // above, and the schema provider. A TypecheckException from any step in this block is
            // recorded, leaving later values null.
            evaluator = EvaluatorFactory.makeEvaluator(
                    params, 
                    ctxt.getTypecheckEnv().getDataSource(params.getDataSourceName()), 
                    ctxt.getSchemaProvider());
            resultSetSchema = getResultSetSchema(params, exprCtxt, evaluator);
            // The upgrade runs after the result-set schema is computed because the legacy
            // converter needs that schema.
            if (params.doesTargetListNeedUpgrade(params.getTargetList())) {
                upgradeTargetList(params, resultSetSchema, getErrors());
            }
        } catch (TypecheckException e) {
            getErrors().error(e);
        }

        // When evaluator is null the "table" section is kept.
        if (evaluator != null && !evaluator.isSelect()) {
            // Disallow use of "table" as an output attachment point
            // when the generated evaluator is not for a SELECT
            params.getTargetList().removeFieldSection("table");
        }
        
        // Parsing happens after any removal of "table", so the parsed target list reflects the
        // final sections.
        Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
        TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());
        
        return JDBCTypecheckInfo.createTypecheckInfo(evaluator, resultSetSchema, targetList, exprCtxt, Loc.unwrap(params.getSendNullOutput()), getErrors());
    }

    /**
     * Convert pre-ruggles style legacy JDBC configuration input parameters,
     * <code>delta-mode</code> and <code>delta-input-prefix</code>, and
     * <code>expression</code> elements, to the new target list.
     * The legacy parameters are cleared afterwards.
     *
     * @param params The JDBC configuration element set
     * @param resultSetSchema The result set schema
     */
    public static void upgradeTargetList(JdbcParamsIr params,
                                         Schema resultSetSchema)
            throws TypecheckException {
        TypecheckErrors errors = new TypecheckErrors();
        upgradeTargetList(params, resultSetSchema, errors);
        errors.throwFirstError();
    }

    /**
     * Convert pre-ruggles style legacy JDBC configuration input parameters,
     * <code>delta-mode</code> and <code>delta-input-prefix</code>, and
     * <code>expression</code> elements, to the new target list.
     * The legacy parameters are cleared afterwards.
     *
     * @param params The JDBC configuration element set
     * @param resultSetSchema The result set schema
     * @param errors Collects the errors found while converting
     */
    private static void upgradeTargetList(JdbcParamsIr params,
                                          Schema resultSetSchema,
                                          TypecheckErrors errors) {
        // Reads delta-mode (default false), delta-input-prefix and the legacy expression list from
        // the legacy map, then converts them into the target list. The legacy map is cleared
        // afterwards, whether or not visiting succeeded.
        Map<String, LocatedString> legacyParams = params.getLegacyParams();
        XmlVisitorIr.In xmlIn = new XmlVisitorIr.In(legacyParams, params);
        AttrBool deltaMode = new AttrBool(new Desc<Boolean>("delta-mode", Boolean.FALSE), 
                                             xmlIn.getLocation());
        AttrString deltaInputPrefix = new AttrString(new Desc<String>("delta-input-prefix"), 
                                                        xmlIn.getLocation());
        // Duplicate the input validation of the legacy expression list in this context
        NamedValueMapIr exprs = new NamedValueMapIr("expression-name", "expression-name", "expression", params);

        try {
            // Each visit pulls its value from the legacy map through xmlIn, so all three must run
            // before the converter is built from their results.
            deltaMode.visit(xmlIn);
            deltaInputPrefix.visit(xmlIn);
            exprs.visit(xmlIn);

            ParamMap outputFields = exprs.toParamMap();
            PreRugglesLegacyJDBCTargetListBuilder<RuntimeException> converter = new PreRugglesLegacyJDBCTargetListBuilder<RuntimeException>
                (deltaMode.getLocated(), deltaInputPrefix.getLocated(), outputFields, resultSetSchema);
            // Errors returned by the target-list build are merged into the collected errors
            // instead of thrown.
            errors.addAll(params.getTargetList().buildTargetList(converter));
        } catch (StreamBaseException e) {
            errors.error(e);
        }
        // Clearing means a later call finds no legacy values.
        params.getLegacyParams().clear();
    }

    @Override
    protected JDBCTypecheckInfo doTypecheck(App app, IProgressMonitor mon) {
        return doTypecheck(ctxt, mon);
    }
    
    /**
     * EXPLICIT requires a non-empty schema reference and otherwise records an error but continues.
     * QUERY needs no check. Any other value throws a RuntimeException that is not collected. The
     * schema itself comes from the evaluator, which is non-null here because this is only called
     * after makeEvaluator returned.
     */
    private Schema getResultSetSchema(JdbcParamsIr params, ExprContext exprCtxt, Evaluator evaluator) {
        JdbcParamsIr.ResultSet spec = Loc.unwrap(params.getResultSetSpecification());
        switch(spec) {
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
        } catch (TypecheckException e) {
            getErrors().error(e);
            // return some bogus schema so the rest of typechecking can continue
            return new Schema(null, new Schema.Field[0]);
        }
    }
}
