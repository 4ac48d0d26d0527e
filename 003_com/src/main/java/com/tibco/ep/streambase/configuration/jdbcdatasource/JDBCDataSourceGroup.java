/*
 * Holds a configuration's JDBC data sources; the notifier passes each map key as that data
 * source's name.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;

/** JDBC data sources by name. */
public final class JDBCDataSourceGroup extends StartupOnlyProcessedConfiguration {

	Map<JDBCDataSource> jdbcDataSources;
}
