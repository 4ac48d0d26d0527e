/*
 * Adapts the SQL evaluator for this data source. Missing double arguments become the literal 0,
 * and the prepared-statement SQL is the base class's preparedSQL field. Statements that begin with
 * an 'at epoch latest select' prefix are also treated as selects.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.operator.TypecheckException;

import java.util.regex.Pattern;

public class VerticaEvaluator extends Evaluator {
    /**
     * Matches, ignoring case, from the very start: e.g. '  AT EPOCH LATEST SELECT * FROM t'. Every
     * \s* allows zero spaces, so words run together also match.
     */
    private static final Pattern epochSelectPattern = Pattern.compile("^[\\s]*at[\\s]*epoch[\\s]*latest[\\s]*select",
            Pattern.CASE_INSENSITIVE);

    public VerticaEvaluator(JdbcParamsIr params, DataSourceInfo info, SchemaUtil.SchemaProvider schemaProvider)
            throws TypecheckException {
        super(params, info, schemaProvider);
    }

    /**
     * Empty double arguments are written as 0.
     */
    @Override
    protected String makeEmptyArgumentExpression(CType type) throws TypecheckException {
        if (CType.DOUBLE.equals(type)) {
            return "0";
        }
        return super.makeEmptyArgumentExpression(type);
    }

    @Override
    public String getSQLForPreparedStatement() {
        return this.preparedSQL;
    }

    @Override
    protected void parseForPreparedStatement(String sqlString) {
        super.parseForPreparedStatement(sqlString);
        // Only a statement that the base parse did not already mark as a select is rechecked, so
        // this can turn isSelect on but never off.
        if (!this.isSelect) {
            // Check for 'at epoch latest' option
            isSelect = epochSelectPattern.matcher(sqlString).find();
        }
    }

}
