// Stand-in for the host platform's PartitionManager: the partitions of this single node and the
// mappers that assign managed objects to them. A partition named anywhere exists here, hosted and
// ACTIVE on this node.
package com.kabira.platform.highavailability;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.SharedMemory;

import java.util.ArrayList;
import java.util.IdentityHashMap;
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
	/** Partitions of objects placed by a mapper since cleared: an object keeps its partition. */
	private static final Map<Object, String> PLACED = new IdentityHashMap<>();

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
	 * dynamic type, assigns; without one, the partition a mapper since cleared placed it in.
	 */
	public static Partition getObjectPartition(Object object) {
		PartitionMapper mapper;
		String placed;
		synchronized (PartitionManager.class) {
			mapper = object instanceof ManagedObject ? MAPPERS.get(ManagedObject.getTypeName(object)) : getMapper(object.getClass());
			placed = PLACED.get(object);
		}
		if (mapper != null) {
			return getPartition(mapper.getPartition(object));
		}
		if (placed == null) {
			throw new PartitionNotFound("No partition mapper for " + ManagedObject.getTypeName(object));
		}
		return getPartition(placed);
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

	/** Removes the mapper of a class; the live objects it placed keep their partitions. */
	public static void clearMapper(Class<?> type) {
		PartitionMapper mapper;
		synchronized (PartitionManager.class) {
			mapper = MAPPERS.remove(type.getName());
		}
		if (mapper == null) {
			return;
		}
		for (Object o : ManagedObject.extent(type)) {
			try {
				String partition = mapper.getPartition(o);
				synchronized (PartitionManager.class) {
					PLACED.put(o, partition);
				}
			} catch (IllegalStateException e) {
				// the mapper had no partition for it: never placed
			}
		}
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
