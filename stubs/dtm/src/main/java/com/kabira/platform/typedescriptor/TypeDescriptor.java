// Stand-in for the host platform's TypeDescriptor: a type defined at run time by its fields and
// keys. Objects of it are made and filled through NativeRuntime; the registry is in memory.
package com.kabira.platform.typedescriptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypeDescriptor {
	private static final Map<String, TypeDescriptor> TYPES = new ConcurrentHashMap<>();

	private final String name;
	private final String baseTypeName;
	private final List<FieldDescriptor> fields = new ArrayList<>();
	private final List<KeyDescriptor> keys = new ArrayList<>();
	private volatile Field[] fieldCache;

	public TypeDescriptor(String name, String baseTypeName) {
		this.name = name;
		this.baseTypeName = baseTypeName;
	}

	public String getName() {
		return name;
	}

	public String getBaseTypeName() {
		return baseTypeName;
	}

	public void addField(FieldDescriptor field) {
		fields.add(field);
	}

	public void addKey(KeyDescriptor key) {
		keys.add(key);
	}

	public FieldDescriptor[] getFieldList() {
		return fields.toArray(new FieldDescriptor[0]);
	}

	/** The keys of the type. */
	public List<KeyDescriptor> keys() {
		return keys;
	}

	/** Slot number of a field: its position in the field list. */
	public int slotOf(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Type " + name + " has no field " + fieldName);
	}

	/**
	 * The Java fields data is copied from and to, by slot: the value fields of the type's fields
	 * first, then their null indicators; null where there is none.
	 */
	public Field[] fieldCache() {
		return fieldCache;
	}

	/**
	 * Registers the type. With {@code replace} it takes the place of a registered type of the same
	 * name; without, a type already registered under the name stays.
	 */
	public static void createTypeDescriptor(TypeDescriptor type, boolean replace) {
		if (replace) {
			TYPES.put(type.name, type);
		} else {
			TYPES.putIfAbsent(type.name, type);
		}
	}

	public static TypeDescriptor getType(String name) {
		return TYPES.get(name);
	}

	public static void removeType(TypeDescriptor type) {
		TYPES.remove(type.name, type);
	}

	public static void initFieldCache(TypeDescriptor type, Field[] cache) {
		for (Field f : cache) {
			if (f != null) {
				f.setAccessible(true);
			}
		}
		type.fieldCache = cache.clone();
	}

	@Override
	public String toString() {
		return "TypeDescriptor " + name + " extends " + baseTypeName + " " + fields + " keys " + keys;
	}
}
