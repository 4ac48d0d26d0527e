// Stand-in for the host platform's key indexes: one named key of a managed class (from its @Key and
// @KeyList annotations, fields read by reflection) or of a dynamic type (from its TypeDescriptor,
// values read from the object's slots). Internal to the stand-in.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.typedescriptor.KeyDescriptor;
import com.kabira.platform.typedescriptor.TypeDescriptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class KeyIndex {
	final String name;
	final String[] fields;
	final boolean unique;
	final boolean ordered;

	KeyIndex(String name, String[] fields, boolean unique, boolean ordered) {
		this.name = name;
		this.fields = fields;
		this.unique = unique;
		this.ordered = ordered;
	}

	/** The live objects this key can find. */
	abstract List<Object> candidates();

	/** Value of key field {@code i} of {@code o}, in the form key queries compare. */
	abstract Object value(Object o, int i);

	/** Creates an object from field values, for getOrCreateSingleResult. */
	abstract Object create(List<String> names, List<Object> values);

	Object[] values(Object o) {
		Object[] v = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			v[i] = value(o, i);
		}
		return v;
	}

	int indexOf(String field) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equals(field)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Field " + field + " is not part of key " + name);
	}

	@Override
	public String toString() {
		return name + java.util.Arrays.toString(fields);
	}

	/** Throws ObjectNotUniqueError when another live object has the same values for a unique key. */
	static void checkUnique(Object o) {
		for (KeyIndex key : keysOf(o)) {
			if (!key.unique) {
				continue;
			}
			Object[] mine = key.values(o);
			for (Object other : key.candidates()) {
				if (other != o && SharedMemory.KEY_ORDER.compare(mine, key.values(other)) == 0) {
					SharedMemory.remove(o);
					throw new ObjectNotUniqueError("Duplicate key " + key + " = " + java.util.Arrays.toString(mine)
							+ " for " + SharedMemory.reference(o));
				}
			}
		}
	}

	private static List<KeyIndex> keysOf(Object o) {
		List<KeyIndex> keys = new ArrayList<>();
		if (o instanceof ManagedObject) {
			TypeDescriptor td = TypeDescriptor.getType(((ManagedObject) o).type);
			if (td != null) {
				for (KeyDescriptor kd : td.keys()) {
					keys.add(new TypeKey(td.getName(), kd));
				}
			}
			return keys;
		}
		for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Key k : declared(c)) {
				keys.add(new ClassKey(c, k));
			}
		}
		return keys;
	}

	private static Key[] declared(Class<?> c) {
		List<Key> keys = new ArrayList<>();
		Key key = c.getAnnotation(Key.class);
		if (key != null) {
			keys.add(key);
		}
		KeyList list = c.getAnnotation(KeyList.class);
		if (list != null) {
			keys.addAll(java.util.Arrays.asList(list.keys()));
		}
		return keys.toArray(new Key[0]);
	}

	/** The key named {@code keyName} of {@code type} or one of its superclasses. */
	static KeyIndex forClass(Class<?> type, String keyName) {
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Key k : declared(c)) {
				if (k.name().equals(keyName)) {
					return new ClassKey(type, k);
				}
			}
		}
		throw new IllegalArgumentException("Key " + keyName + " is not defined on " + type.getName());
	}

	static KeyIndex forType(String typeName, String keyName) {
		TypeDescriptor td = TypeDescriptor.getType(typeName);
		if (td == null) {
			throw new IllegalArgumentException("Type " + typeName + " is not defined");
		}
		for (KeyDescriptor kd : td.keys()) {
			if (kd.m_name.equals(keyName)) {
				return new TypeKey(typeName, kd);
			}
		}
		throw new IllegalArgumentException("Key " + keyName + " is not defined on type " + typeName);
	}

	/** A key of a managed Java class. */
	static final class ClassKey extends KeyIndex {
		private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();
		private final Class<?> type;

		ClassKey(Class<?> type, Key key) {
			super(key.name(), key.fields(), key.unique(), key.ordered());
			this.type = type;
		}

		@Override
		List<Object> candidates() {
			return new ArrayList<>(SharedMemory.extent(type));
		}

		@Override
		Object value(Object o, int i) {
			try {
				return field(o.getClass(), fields[i]).get(o);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		static Field field(Class<?> c, String name) {
			Map<String, Field> fields = FIELDS.computeIfAbsent(c, k -> new ConcurrentHashMap<>());
			Field f = fields.get(name);
			if (f == null) {
				for (Class<?> s = c; s != null && f == null; s = s.getSuperclass()) {
					try {
						f = s.getDeclaredField(name);
					} catch (NoSuchFieldException e) {
						// look in the superclass
					}
				}
				if (f == null) {
					throw new IllegalArgumentException("No key field " + name + " in " + c.getName());
				}
				f.setAccessible(true);
				fields.put(name, f);
			}
			return f;
		}

		/**
		 * Calls the constructor whose parameters are all @KeyField-annotated, giving each the
		 * value named for it (absent names get null or zero). A class without one is made by its
		 * constructor of fewest parameters, all null or zero, and then has the named fields set.
		 */
		@Override
		Object create(List<String> names, List<Object> values) {
			Constructor<?> chosen = null;
			for (Constructor<?> c : type.getDeclaredConstructors()) {
				boolean all = true;
				for (Parameter p : c.getParameters()) {
					all &= p.isAnnotationPresent(KeyField.class);
				}
				if (all && (chosen == null || c.getParameterCount() > chosen.getParameterCount())) {
					chosen = c;
				}
			}
			boolean keyed = chosen != null;
			if (!keyed) {
				for (Constructor<?> c : type.getDeclaredConstructors()) {
					if (chosen == null || c.getParameterCount() < chosen.getParameterCount()) {
						chosen = c;
					}
				}
			}
			Parameter[] params = chosen.getParameters();
			Object[] args = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				int at = keyed ? names.lastIndexOf(params[i].getAnnotation(KeyField.class).fieldName()) : -1;
				args[i] = convert(at < 0 ? null : values.get(at), params[i].getType());
			}
			try {
				chosen.setAccessible(true);
				Object o = chosen.newInstance(args);
				for (int i = 0; !keyed && i < names.size(); i++) {
					Field f = field(type, names.get(i));
					f.set(o, convert(values.get(i), f.getType()));
				}
				SharedMemory.register(o);
				return o;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new IllegalStateException(cause);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		private static Object convert(Object v, Class<?> to) {
			if (!to.isPrimitive()) {
				return v;
			}
			if (v == null) {
				return to == boolean.class ? Boolean.FALSE : to == char.class ? Character.valueOf('\0') : convert(0, to);
			}
			if (v instanceof Number) {
				Number n = (Number) v;
				if (to == long.class) {
					return n.longValue();
				} else if (to == int.class) {
					return n.intValue();
				} else if (to == short.class) {
					return n.shortValue();
				} else if (to == byte.class) {
					return n.byteValue();
				} else if (to == double.class) {
					return n.doubleValue();
				} else if (to == float.class) {
					return n.floatValue();
				}
			}
			return v;
		}
	}

	/** A key of a dynamic type. */
	static final class TypeKey extends KeyIndex {
		private final String typeName;
		private final int[] slots;
		private final String[] signatures;

		TypeKey(String typeName, KeyDescriptor kd) {
			super(kd.m_name, kd.fieldNames(), kd.m_isUnique, kd.m_isOrdered);
			this.typeName = typeName;
			TypeDescriptor td = TypeDescriptor.getType(typeName);
			slots = new int[fields.length];
			signatures = new String[fields.length];
			for (int i = 0; i < fields.length; i++) {
				slots[i] = td.slotOf(fields[i]);
				signatures[i] = td.getFieldList()[slots[i]].getSignature();
			}
		}

		@Override
		List<Object> candidates() {
			return new ArrayList<>(SharedMemory.extent(typeName));
		}

		/**
		 * Scalars and byte arrays compare as stored; arrays of a list field and values kept in
		 * serialized form compare as their serialized bytes.
		 */
		@Override
		Object value(Object o, int i) {
			Object v = ((ManagedObject) o).slots[slots[i]];
			if (v instanceof NativeRuntime.Image) {
				return ((NativeRuntime.Image) v).bytes;
			}
			if (v != null && v.getClass().isArray() && signatures[i].startsWith("[")) {
				return SharedMemory.serialize(v);
			}
			return v;
		}

		@Override
		Object create(List<String> names, List<Object> values) {
			ManagedObject mo = SharedMemory.createDynamic(typeName);
			SharedMemory.reserve(mo);
			TypeDescriptor td = TypeDescriptor.getType(typeName);
			for (int i = 0; i < names.size(); i++) {
				mo.slots[td.slotOf(names.get(i))] = values.get(i);
			}
			SharedMemory.completeDynamic(mo);
			return mo;
		}
	}
}
