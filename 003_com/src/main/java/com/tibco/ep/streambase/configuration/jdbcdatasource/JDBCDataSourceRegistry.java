package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/** The active JDBC data sources by name, each with the configuration it came from. */
public final class JDBCDataSourceRegistry {

	private static final JDBCDataSourceRegistry INSTANCE = new JDBCDataSourceRegistry();

	private final ConcurrentHashMap<String, ConfigurationObjectReferences> dataSources = new ConcurrentHashMap<>();

	private JDBCDataSourceRegistry() {
	}

	public static JDBCDataSourceRegistry getInstance() {
		return INSTANCE;
	}

	/** @return the active data source of that name, or null */
	public ConfigurationObjectReferences getReferenceable(String name) {
		return dataSources.get(name);
	}

	/** @return the names of the active data sources, sorted */
	public Set<String> getNames() {
		return new TreeSet<>(dataSources.keySet());
	}

	void createReferenceable(String name, JDBCDataSource dataSource) {
		Version v = dataSource.getVersion();
		ConfigurationObjectReferences ref = v == null ? new ConfigurationObjectReferences(null, null, name)
				: new ConfigurationObjectReferences(v.groupKindId, v.groupId,
						"(" + v.groupId + ", " + v.groupKindId + ", " + v.versionId + ")");
		ref.objectContents = dataSource;
		dataSources.put(name, ref);
	}

	void deleteReferenceable(String name) {
		dataSources.remove(name);
	}
}
