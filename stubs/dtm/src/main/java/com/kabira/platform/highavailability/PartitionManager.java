// Stand-in for the host platform's PartitionManager: the partitions of this single node and the
// mappers that assign managed objects to them. A partition named anywhere exists here, hosted and
// ACTIVE on this node.
package com.kabira.platform.highavailability;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.SharedMemory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PartitionManager {
	/** How a partition joins the cluster when it is enabled. */
	public enum EnableAction { JOIN_CLUSTER, JOIN_CLUSTER_PURGE, JOIN_CLUSTER_RESTORE }

	private static final Map<String, Partition.State> STATES = new LinkedHashMap<>();
	private static final Map<String, List<PartitionNotifier>> NOTIFIERS = new LinkedHashMap<>();
	/** Mappers by class name or dynamic type name. */
	private static final Map<String, PartitionMapper> MAPPERS = new LinkedHashMap<>();

	private PartitionManager() {
	}

	public static synchronized Partition getPartition(String name) {
		if (name == null || name.isEmpty()) {
			throw new PartitionNotFound("Partition name is empty");
		}
		Partition.State state = STATES.computeIfAbsent(name, n -> Partition.State.ACTIVE);
		return new Partition(name, state, SharedMemory.nodeName());
	}

	public static synchronized Partition[] getPartitions() {
		List<Partition> partitions = new ArrayList<>();
		for (String name : STATES.keySet()) {
			partitions.add(getPartition(name));
		}
		return partitions.toArray(new Partition[0]);
	}

	/** The mapper installed for the class or its nearest superclass, or null. */
	public static synchronized PartitionMapper getMapper(Class<?> type) {
		PartitionMapper mapper = null;
		for (Class<?> c = type; c != null && mapper == null; c = c.getSuperclass()) {
			mapper = MAPPERS.get(c.getName());
		}
		return mapper;
	}

	/**
	 * The partition the installed mapper of the object's class (or a superclass), or of its
	 * dynamic type, assigns.
	 */
	public static Partition getObjectPartition(Object object) {
		PartitionMapper mapper;
		if (object instanceof ManagedObject) {
			synchronized (PartitionManager.class) {
				mapper = MAPPERS.get(ManagedObject.getTypeName(object));
			}
		} else {
			mapper = getMapper(object.getClass());
		}
		if (mapper == null) {
			throw new PartitionNotFound("No partition mapper for " + ManagedObject.getTypeName(object));
		}
		return getPartition(mapper.getPartition(object));
	}

	/** Installs a mapper for a class; returns the mapper it replaces, or null. */
	public static PartitionMapper setMapper(Class<?> type, PartitionMapper mapper,
			PartitionMapper.Properties properties) {
		return setMapper(type.getName(), mapper, properties);
	}

	/** Installs a mapper for a class or dynamic type named {@code typeName}; returns the one it replaces. */
	public static synchronized PartitionMapper setMapper(String typeName, PartitionMapper mapper,
			PartitionMapper.Properties properties) {
		mapper.properties = properties;
		return MAPPERS.put(typeName, mapper);
	}

	public static synchronized void clearMapper(Class<?> type) {
		MAPPERS.remove(type.getName());
	}

	static synchronized void addNotifier(String partition, PartitionNotifier notifier) {
		getPartition(partition);
		List<PartitionNotifier> list = NOTIFIERS.computeIfAbsent(partition, n -> new ArrayList<>());
		if (!list.contains(notifier)) {
			list.add(notifier);
		}
	}

	/** Moves a partition to a new state and tells its notifiers after the commit. */
	static void changeState(String name, Partition.State state) {
		Partition before;
		Partition after;
		List<PartitionNotifier> notifiers;
		synchronized (PartitionManager.class) {
			before = getPartition(name);
			if (before.getCurrentState() == state) {
				return;
			}
			STATES.put(name, state);
			after = getPartition(name);
			notifiers = new ArrayList<>(NOTIFIERS.getOrDefault(name, new ArrayList<>()));
		}
		for (PartitionNotifier notifier : notifiers) {
			SharedMemory.afterCommit(() -> notifier.notify(before, after));
		}
	}
}
