// Stand-in for the host platform's NativeRuntime: objects of dynamic types (see TypeDescriptor),
// addressed by byte-array references. A field value is kept as a copy: scalars and strings as
// they are, arrays cloned, any other object in serialized form, so later changes to the Java
// object the data came from do not reach the stored object.
package com.kabira.platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import com.kabira.platform.typedescriptor.TypeDescriptor;

public final class NativeRuntime {
	/** A stored value in serialized form. */
	static final class Image {
		final byte[] bytes;

		Image(byte[] bytes) {
			this.bytes = bytes;
		}
	}

	private NativeRuntime() {
	}

	/** Creates an object of a dynamic type; it joins its extent when completed. */
	public static byte[] createSMObject(String typeName) {
		if (TypeDescriptor.getType(typeName) == null) {
			throw new IllegalArgumentException("Type " + typeName + " is not defined");
		}
		ManagedObject mo = SharedMemory.createDynamic(typeName);
		SharedMemory.reserve(mo);
		return ManagedObject.getObjectReference(mo);
	}

	/** Adds a created object to its extent; ObjectNotUniqueError if it duplicates a unique key. */
	public static void completeSMObject(byte[] reference) {
		SharedMemory.completeDynamic(SharedMemory.dynamic(reference));
	}

	public static void deleteSMObject(byte[] reference) {
		ManagedObject.delete(SharedMemory.dynamic(reference));
	}

	public static Iterable<ManagedObject> extent(String typeName, QueryScope scope, LockMode lockMode) {
		List<ManagedObject> objects = SharedMemory.extent(typeName);
		if (lockMode == LockMode.WRITELOCK) {
			for (ManagedObject mo : objects) {
				SharedMemory.writeLock(mo);
			}
		}
		return objects;
	}

	public static int cardinality(String typeName) {
		return SharedMemory.extent(typeName).size();
	}

	public static Object getReference(byte[] reference, long slot) {
		ManagedObject mo = SharedMemory.dynamic(reference);
		return slot < mo.slots.length ? load(mo.slots[(int) slot], null) : null;
	}

	public static void setReference(Object value, byte[] reference, long slot) {
		ManagedObject mo = SharedMemory.dynamic(reference);
		SharedMemory.writeLock(mo);
		Object[] slots = mo.slots.length > slot ? mo.slots.clone() : Arrays.copyOf(mo.slots, (int) slot + 1);
		slots[(int) slot] = store(value);
		mo.slots = slots;
	}

	/**
	 * Copies fields of {@code data} into the object: the given slots (value and null indicator),
	 * or all of them for null. The fields are those of the type's field cache.
	 */
	public static void copyToSharedMemory(byte[] reference, Object data, int[] slotIndices) {
		ManagedObject mo = SharedMemory.dynamic(reference);
		Field[] cache = cache(mo);
		SharedMemory.writeLock(mo);
		Object[] slots = mo.slots.length >= cache.length ? mo.slots.clone() : Arrays.copyOf(mo.slots, cache.length);
		try {
			for (int s : indices(cache, slotIndices)) {
				if (cache[s] != null) {
					slots[s] = store(cache[s].get(data));
				}
			}
		} catch (IllegalAccessException e) {
			throw new DataError("Cannot read " + data.getClass().getName() + ": " + e.getMessage());
		}
		mo.slots = slots;
	}

	/** Copies the object's slots (as for copyToSharedMemory) into the fields of {@code data}. */
	public static void copyFromSharedMemory(byte[] reference, Object data, int[] slotIndices) {
		ManagedObject mo = SharedMemory.dynamic(reference);
		Field[] cache = cache(mo);
		Object[] slots = mo.slots;
		try {
			for (int s : indices(cache, slotIndices)) {
				Field f = cache[s];
				if (f == null) {
					continue;
				}
				Object v = s < slots.length ? load(slots[s], data.getClass().getClassLoader()) : null;
				if (v == null && f.getType().isPrimitive()) {
					v = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(f.getType(), 1), 0);
				}
				f.set(data, v);
			}
		} catch (IllegalAccessException e) {
			throw new DataError("Cannot write " + data.getClass().getName() + ": " + e.getMessage());
		}
	}

	private static Field[] cache(ManagedObject mo) {
		TypeDescriptor td = TypeDescriptor.getType(mo.type);
		Field[] cache = td == null ? null : td.fieldCache();
		if (cache == null) {
			throw new DataError("Type " + mo.type + " has no field cache");
		}
		return cache;
	}

	private static int[] indices(Field[] cache, int[] slotIndices) {
		if (slotIndices == null) {
			int[] all = new int[cache.length];
			for (int i = 0; i < all.length; i++) {
				all[i] = i;
			}
			return all;
		}
		int n = cache.length / 2;
		int[] both = new int[slotIndices.length * 2];
		for (int i = 0; i < slotIndices.length; i++) {
			both[2 * i] = slotIndices[i];
			both[2 * i + 1] = slotIndices[i] + n;
		}
		return both;
	}

	static Object store(Object v) {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) {
			return v;
		}
		if (v instanceof Object[] && v.getClass().getComponentType() == String.class) {
			return ((Object[]) v).clone();
		}
		if (v.getClass().isArray() && v.getClass().getComponentType().isPrimitive()) {
			int length = java.lang.reflect.Array.getLength(v);
			Object copy = java.lang.reflect.Array.newInstance(v.getClass().getComponentType(), length);
			System.arraycopy(v, 0, copy, 0, length);
			return copy;
		}
		return new Image(SharedMemory.serialize(v));
	}

	static Object load(Object v, ClassLoader loader) {
		if (v instanceof Image) {
			return deserialize(((Image) v).bytes, loader);
		}
		return v == null || !v.getClass().isArray() ? v : store(v);
	}

	static Object deserialize(byte[] bytes, ClassLoader loader) {
		try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(bytes), loader)) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new DataError("Cannot read stored value: " + e);
		}
	}

	/** Resolves classes through the loader of the object being filled (generated classes). */
	private static final class LoaderObjectInputStream extends ObjectInputStream {
		private final ClassLoader loader;

		LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
			super(in);
			this.loader = loader != null ? loader : Thread.currentThread().getContextClassLoader();
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				return Class.forName(desc.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
		}
	}
}
