// Stand-in for the host platform's round robin mapper: assigns each new object of its classes (or
// dynamic types) to the next partition in turn.
package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;
import com.kabira.platform.switchconfig.ConfigurationException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public final class RoundRobinMapper extends PartitionMapper {
	private final String[] partitions;
	private final Map<Object, String> assigned = Collections.synchronizedMap(new IdentityHashMap<>());
	private int next;

	private RoundRobinMapper(String[] partitions) {
		this.partitions = partitions.clone();
	}

	/** Checks that the class or dynamic type exists. */
	public static void auditMapper(String className) throws ConfigurationException {
		HashMapper.checkType(className);
	}

	public static void installMapper(String[] classNames, String[] partitions) {
		RoundRobinMapper mapper = new RoundRobinMapper(partitions);
		for (String className : classNames) {
			try {
				HashMapper.checkType(className);
			} catch (ConfigurationException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			PartitionManager.setMapper(className, mapper, new PartitionMapper.Properties());
		}
	}

	@Override
	public synchronized String getPartition(Object object) {
		if (partitions.length == 0) {
			throw new IllegalStateException("Round robin mapper has no partitions");
		}
		return assigned.computeIfAbsent(object, o -> partitions[next++ % partitions.length]);
	}
}
