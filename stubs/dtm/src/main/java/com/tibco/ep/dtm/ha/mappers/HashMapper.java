// Stand-in for the host platform's hash mapper: assigns objects of a class, or of a dynamic type, to
// partitions by the hash of one of their fields.
package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.typedescriptor.TypeDescriptor;

import java.lang.reflect.Field;

public final class HashMapper extends PartitionMapper {
	private final String fieldName;
	private final String[] partitions;

	private HashMapper(String fieldName, String[] partitions) {
		this.fieldName = fieldName;
		this.partitions = partitions.clone();
	}

	/** Checks that the class or dynamic type exists and has the field. */
	public static void auditMapper(String className, String fieldName) throws ConfigurationException {
		TypeDescriptor td = TypeDescriptor.getType(className);
		if (td == null) {
			field(load(className), fieldName);
		} else if (!hasField(td, fieldName)) {
			throw new ConfigurationException("Type " + className + " has no field " + fieldName);
		}
	}

	/**
	 * Installs the mapper on the class or dynamic type. With {@code replace} false, a mapper
	 * already on it that is no hash mapper stays.
	 */
	public static void installSingleMapper(boolean replace, String className, String fieldName, String[] partitions) {
		try {
			auditMapper(className, fieldName);
		} catch (ConfigurationException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		PartitionMapper old = PartitionManager.setMapper(className, new HashMapper(fieldName, partitions),
				new PartitionMapper.Properties());
		if (old != null && !replace && !(old instanceof HashMapper)) {
			PartitionManager.setMapper(className, old, new PartitionMapper.Properties());
		}
	}

	@Override
	public String getPartition(Object object) {
		if (object instanceof ManagedObject) {
			int slot = TypeDescriptor.getType(ManagedObject.getTypeName(object)).slotOf(fieldName);
			return partitionOf(NativeRuntime.getReference(ManagedObject.getObjectReference((ManagedObject) object), slot));
		}
		try {
			return partitionOf(field(object.getClass(), fieldName).get(object));
		} catch (ConfigurationException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The partition of objects whose hashed field has the value {@code value}. */
	public String partitionOf(Object value) {
		if (partitions.length == 0) {
			throw new IllegalStateException("Hash mapper on " + fieldName + " has no partitions");
		}
		byte[] key = String.valueOf(value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return partitions[Math.floorMod(MurmurHash3.hash(key, key.length), partitions.length)];
	}

	/** Checks that a class or dynamic type of this name exists. */
	static void checkType(String className) throws ConfigurationException {
		if (TypeDescriptor.getType(className) == null) {
			load(className);
		}
	}

	private static Class<?> load(String className) throws ConfigurationException {
		try {
			return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException("Class " + className + " not found");
		}
	}

	private static boolean hasField(TypeDescriptor td, String fieldName) {
		try {
			td.slotOf(fieldName);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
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
