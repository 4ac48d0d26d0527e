// Stand-in for the host platform's ManagedObject: the static operations on managed objects (extent,
// cardinality, delete, references) over the in-memory store of this single node, and the handle
// class of objects of dynamic types built with a TypeDescriptor.
package com.kabira.platform;

import com.kabira.platform.typedescriptor.TypeDescriptor;

import java.util.List;

public class ManagedObject {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	/** Dynamic type name and identity of a handle. */
	final String type;
	final long id;
	/** Field values by slot: value fields first, then their null indicators. */
	Object[] slots;
	volatile boolean deleted;

	ManagedObject(String type, long id) {
		this.type = type;
		this.id = id;
		TypeDescriptor td = TypeDescriptor.getType(type);
		int fields = td == null ? 0 : td.getFieldList().length;
		this.slots = new Object[Math.max(2 * fields, 2)];
	}

	/** Live objects of {@code type} and its subclasses. */
	public static <T> Iterable<T> extent(Class<T> type) {
		return extent(type, LockMode.NOLOCK);
	}

	public static <T> Iterable<T> extent(Class<T> type, LockMode lockMode) {
		List<T> objects = SharedMemory.extent(type);
		if (lockMode == LockMode.WRITELOCK) {
			for (T o : objects) {
				SharedMemory.writeLock(o);
			}
		}
		return objects;
	}

	public static int cardinality(Class<?> type) {
		return SharedMemory.extent(type).size();
	}

	/**
	 * Deletes a managed object, first calling {@link DeleteTrigger#uponDelete()} when it has one.
	 * Deleting an object that is already gone does nothing.
	 */
	public static void delete(Object object) {
		if (object == null) {
			throw new NullPointerException("delete of a null object");
		}
		if (!SharedMemory.isLive(object)) {
			return;
		}
		SharedMemory.writeLock(object);
		if (object instanceof DeleteTrigger) {
			((DeleteTrigger) object).uponDelete();
		}
		SharedMemory.remove(object);
	}

	/** True once the object has been deleted (or its creation rolled back). */
	public static boolean isEmpty(Object object) {
		return SharedMemory.isDeleted(object);
	}

	public static String objectToReference(Object object) {
		return SharedMemory.reference(object);
	}

	public static Object referenceToObject(String reference) {
		return SharedMemory.object(reference);
	}

	public static <T> T referenceToObject(Class<T> type, String reference) {
		return type.cast(SharedMemory.object(reference));
	}

	/** The dynamic type name of a dynamic object, the class name of any other object. */
	public static String getTypeName(Object object) {
		return object instanceof ManagedObject ? ((ManagedObject) object).type : object.getClass().getName();
	}

	/** The reference of a dynamic object, as NativeRuntime takes it. */
	public static byte[] getObjectReference(ManagedObject object) {
		return SharedMemory.referenceBytes(object.id);
	}

	@Override
	public String toString() {
		return type + ":" + id;
	}
}
