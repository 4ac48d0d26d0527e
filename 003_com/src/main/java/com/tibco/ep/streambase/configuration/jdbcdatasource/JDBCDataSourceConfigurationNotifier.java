/*
 * Hands each JDBC data source of a configuration version to that data source for validation,
 * activation or deactivation, passing its key in the group's map as its name. All three callbacks
 * walk the version's configurations the same way and act only on JDBC data source groups that have
 * a map.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationNotifier;
import com.kabira.platform.switchconfig.Version;

import java.util.Map;

/**
 * Checks the JDBC data sources of a configuration (unique names, settings that go together), and
 * registers them by name in {@link JDBCDataSourceRegistry} while the configuration is active.
 */
final class JDBCDataSourceConfigurationNotifier extends ConfigurationNotifier {

	@Override
	protected void validateActivate(Version activating) throws ConfigurationException {
		// Validation throws on the first data source that fails, so later data sources in the
		// version are not checked.
		for (Config c : activating.getConfigs()) {
			if (c instanceof JDBCDataSourceGroup && ((JDBCDataSourceGroup) c).jdbcDataSources != null) {
				for (Map.Entry<String, Object> ent : ((JDBCDataSourceGroup) c).jdbcDataSources.entrySet()) {
					((JDBCDataSource) ent.getValue()).runtimeValidateActivate(ent.getKey());
				}
			}
		}
	}

	@Override
	protected void activated(Version activated) {
		for (Config c : activated.getConfigs()) {
			if (c instanceof JDBCDataSourceGroup && ((JDBCDataSourceGroup) c).jdbcDataSources != null) {
				for (Map.Entry<String, Object> ent : ((JDBCDataSourceGroup) c).jdbcDataSources.entrySet()) {
					((JDBCDataSource) ent.getValue()).onActivate(ent.getKey());
				}
			}
		}
	}

	/**
	 * Uses the same map keys as activated, so each data source is addressed by one name
	 * throughout.
	 */
	@Override
	protected void deactivated(Version deactivated) {
		for (Config c : deactivated.getConfigs()) {
			if (c instanceof JDBCDataSourceGroup && ((JDBCDataSourceGroup) c).jdbcDataSources != null) {
				for (Map.Entry<String, Object> ent : ((JDBCDataSourceGroup) c).jdbcDataSources.entrySet()) {
					((JDBCDataSource) ent.getValue()).onDeactivate(ent.getKey());
				}
			}
		}
	}
}
