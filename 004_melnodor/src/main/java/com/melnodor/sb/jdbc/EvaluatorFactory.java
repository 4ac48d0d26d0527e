/*
 * Chooses which Evaluator implementation handles a JDBC data source. A Vertica source gets a
 * VerticaEvaluator, and any other source gets the plain Evaluator.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.jdbc.activevoice.VerticaEvaluator;
import com.melnodor.sb.operator.TypecheckException;

public class EvaluatorFactory {
    public static Evaluator makeEvaluator(JdbcParamsIr params, DataSourceInfo dataSource, SchemaUtil.SchemaProvider schemaProvider)
            throws TypecheckException 
    {
        if (dataSource.isVertica()) {
            // Vertica cannot combine reconnect with batching. Setting the batch size to 0 or below
            // lets a reconnecting Vertica source pass this check.
            if (dataSource.canReconnect() && dataSource.getBatchSize() > 0) {
                throw new TypecheckException("Vertica data source does not support batch with reconnect: " + 
                        dataSource.getDataSourceName());
            }

            return new VerticaEvaluator(params, dataSource, schemaProvider);
        } else {
            return new Evaluator(params, dataSource, schemaProvider);
        }
    }
}
