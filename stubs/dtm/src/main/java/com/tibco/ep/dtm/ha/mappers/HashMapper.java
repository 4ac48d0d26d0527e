// Stand-in for the host platform's hash mapper: assigns objects of a class to partitions by the
// hash of one of their fields.
package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;
import com.kabira.platform.switchconfig.ConfigurationException;

import java.lang.reflect.Field;

public final class HashMapper extends PartitionMapper {
	private final String fieldName;
	private final String[] partitions;

	private HashMapper(String fieldName, String[] partitions) {
		this.fieldName = fieldName;
		this.partitions = partitions.clone();
	}

	/** Checks that the class exists and has the field. */
	public static void auditMapper(String className, String fieldName) throws ConfigurationException {
		field(load(className), fieldName);
	}

	/**
	 * Installs the mapper on the class. With {@code replace} false, a mapper already on the class
	 * stays.
	 */
	public static void installSingleMapper(boolean replace, String className, String fieldName, String[] partitions) {
		try {
			Class<?> type = load(className);
			field(type, fieldName);
			PartitionMapper old = PartitionManager.setMapper(type, new HashMapper(fieldName, partitions),
					new PartitionMapper.Properties());
			if (old != null && !replace && !(old instanceof HashMapper)) {
				PartitionManager.setMapper(type, old, new PartitionMapper.Properties());
			}
		} catch (ConfigurationException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public String getPartition(Object object) {
		if (partitions.length == 0) {
			throw new IllegalStateException("Hash mapper on " + fieldName + " has no partitions");
		}
		try {
			Field f = field(object.getClass(), fieldName);
			Object v = f.get(object);
			byte[] key = String.valueOf(v).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			return partitions[Math.floorMod(MurmurHash3.hash(key, key.length), partitions.length)];
		} catch (ConfigurationException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static Class<?> load(String className) throws ConfigurationException {
		try {
			return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException("Class " + className + " not found");
		}
	}

	private static Field field(Class<?> type, String fieldName) throws ConfigurationException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new ConfigurationException("Class " + type.getName() + " has no field " + fieldName);
	}
}
