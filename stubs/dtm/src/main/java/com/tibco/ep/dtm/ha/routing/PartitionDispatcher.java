// Stand-in for the host platform's partition dispatcher: the managed object, one per engine, that
// receives routed requests for partitions; it is placed in a partition named after its engine.
// OnEngine records that an engine takes part.
package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;

@Managed
@Key(name = "ByEngine", fields = { "engineName" }, unique = true)
public class PartitionDispatcher {
	final String engineName;

	PartitionDispatcher(@KeyField(fieldName = "engineName") String engineName) {
		this.engineName = engineName;
	}

	/** Makes sure this engine's dispatcher exists, placed by the dispatchers' mapper. */
	public static void initialize() {
		if (PartitionManager.getMapper(PartitionDispatcher.class) == null) {
			PartitionManager.setMapper(PartitionDispatcher.class, new EngineMapper(), new PartitionMapper.Properties());
		}
		getOrCreate(PartitionDispatcher.class, System.getProperty("com.kabira.platform.engine.name"));
	}

	/** Places a dispatcher in the partition of its engine's name. */
	private static final class EngineMapper extends PartitionMapper {
		@Override
		public String getPartition(Object object) {
			return ((PartitionDispatcher) object).engineName;
		}
	}

	static <T> T getOrCreate(Class<T> type, String engineName) {
		KeyQuery<T> kq = new KeyManager<T>().createKeyQuery(type, "ByEngine");
		KeyFieldValueList fields = new KeyFieldValueList();
		fields.add("engineName", engineName);
		kq.defineQuery(fields);
		return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
	}

	/** Marks an engine as taking part in partition dispatching. */
	@Managed
	@Key(name = "ByEngine", fields = { "engineName" }, unique = true)
	public static class OnEngine {
		final String engineName;

		OnEngine(@KeyField(fieldName = "engineName") String engineName) {
			this.engineName = engineName;
		}

		public static OnEngine getOrCreate(String engineName) {
			return PartitionDispatcher.getOrCreate(OnEngine.class, engineName);
		}
	}
}
