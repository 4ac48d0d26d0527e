// Stand-in for the host platform's configuration base class: a configuration type is a class whose
// fields carry the values of a HOCON object of the same shape. Parsing hands the text to
// com.typesafe:config and fills the fields by reflection: strings, numbers, booleans, enums (by
// name), arrays, nested configuration objects and Map (name to value); a @Mandatory field must be
// present, and an unknown name is an error.
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns HOCON text into a tree of objects: parse resolves the text with the com.typesafe config
 * library and passes the root to convert, which recurses by each field's declared type. Each
 * Configuration object it meets is built through its no-argument constructor, stamped with the
 * version's name, type and version id, and added to that version. Keys that name no instance field
 * of the class chain are refused, and any field carrying an annotation simply named Mandatory must
 * be present. Lists fill arrays, objects fill Map fields keyed by name, and numbers may also
 * arrive as strings, so "42" for an int field becomes 42 through BigDecimal. Every error becomes a
 * ValidationException whose path starts at the root type's simple name, e.g. Outer.inner[2].
 */
public abstract class Configuration implements Config {
	/** A field the HOCON object must give a value for. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Mandatory {
	}

	private Version version;
	/** Name, type and version of the configuration this object was loaded in (null outside one). */
	protected String groupId;
	protected String groupKind;
	protected String versionId;

	/** The configuration version this object was loaded in. */
	public Version getVersion() {
		return version;
	}

	/**
	 * Parses HOCON text into a new object of {@code type}, which joins {@code version} with every
	 * configuration object inside it.
	 */
	public static <T extends Configuration> T parse(String hocon, Class<T> type, Version version) throws ValidationException {
		try {
			return fromObject(ConfigFactory.parseString(hocon).resolve().root(), type, version);
		} catch (ConfigException e) {
			throw new ValidationException(e.getMessage(), e);
		}
	}

	/** Fills a new object of {@code type} from a parsed HOCON object. */
	public static <T extends Configuration> T fromObject(ConfigObject object, Class<T> type, Version version)
			throws ValidationException {
		return type.cast(convert(object, type, null, type.getSimpleName(), version));
	}

	private static Object newInstance(Class<?> type, String path) throws ValidationException {
		try {
			Constructor<?> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ValidationException(path + ": cannot create " + type.getName() + ": " + e, e);
		}
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = type; c != null && c != Configuration.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !f.isSynthetic()) {
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static Object convert(ConfigValue value, Class<?> type, Type generic, String path, Version version)
			throws ValidationException {
		Object raw = value.unwrapped();
		ConfigValueType kind = value.valueType();
		if (kind == ConfigValueType.NULL) {
			return null;
		}
		if (Configuration.class.isAssignableFrom(type)) {
			if (kind != ConfigValueType.OBJECT) {
				throw new ValidationException(path + ": an object is expected, not " + kind);
			}
			ConfigObject object = (ConfigObject) value;
			Configuration bean = (Configuration) newInstance(type, path);
			bean.version = version;
			if (version != null) {
				bean.groupId = version.groupId;
				bean.groupKind = version.groupKindId;
				bean.versionId = version.versionId;
				version.add(bean);
			}
			List<Field> fields = fields(type);
			for (String key : object.keySet()) {
				boolean known = false;
				for (Field f : fields) {
					known |= f.getName().equals(key);
				}
				if (!known) {
					throw new ValidationException(path + ": unknown property " + key);
				}
			}
			for (Field f : fields) {
				ConfigValue v = object.get(f.getName());
				if (v == null) {
					if (isMandatory(f)) {
						throw new ValidationException(path + ": property " + f.getName() + " is required");
					}
					continue;
				}
				try {
					f.setAccessible(true);
					f.set(bean, convert(v, f.getType(), f.getGenericType(), path + "." + f.getName(), version));
				} catch (IllegalAccessException e) {
					throw new ValidationException(path + "." + f.getName() + ": " + e.getMessage(), e);
				}
			}
			return bean;
		}
		if (Map.class.isAssignableFrom(type)) {
			if (kind != ConfigValueType.OBJECT) {
				throw new ValidationException(path + ": an object is expected, not " + kind);
			}
			Type element = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0]
					: Object.class;
			Map<?> map = (Map<?>) (type == Map.class ? new Map<>() : newInstance(type, path));
			for (java.util.Map.Entry<String, ConfigValue> e : ((ConfigObject) value).entrySet()) {
				map.put(e.getKey(), convert(e.getValue(), rawType(element), element, path + "." + e.getKey(), version));
			}
			return map;
		}
		if (type.isArray()) {
			if (kind != ConfigValueType.LIST) {
				throw new ValidationException(path + ": a list is expected, not " + kind);
			}
			com.typesafe.config.ConfigList list = (com.typesafe.config.ConfigList) value;
			Object array = Array.newInstance(type.getComponentType(), list.size());
			for (int i = 0; i < list.size(); i++) {
				Array.set(array, i, convert(list.get(i), type.getComponentType(), type.getComponentType(), path + "[" + i + "]", version));
			}
			return array;
		}
		if (type == Object.class) {
			if (kind == ConfigValueType.LIST) {
				List<?> list = (List<?>) raw;
				boolean strings = list.stream().allMatch(o -> o instanceof String);
				return strings ? list.toArray(new String[0]) : list.toArray();
			}
			return raw;
		}
		if (type == String.class) {
			if (kind == ConfigValueType.OBJECT || kind == ConfigValueType.LIST) {
				throw new ValidationException(path + ": a string is expected, not " + kind);
			}
			return String.valueOf(raw);
		}
		if (type.isEnum()) {
			for (Object constant : type.getEnumConstants()) {
				if (((Enum<?>) constant).name().equals(String.valueOf(raw))) {
					return constant;
				}
			}
			throw new ValidationException(path + ": " + raw + " is not one of " + java.util.Arrays.toString(type.getEnumConstants()));
		}
		if (type == boolean.class || type == Boolean.class) {
			if (kind == ConfigValueType.BOOLEAN) {
				return raw;
			}
			if (kind == ConfigValueType.STRING && ("true".equals(raw) || "false".equals(raw))) {
				return Boolean.valueOf((String) raw);
			}
			throw new ValidationException(path + ": a boolean is expected, not " + raw);
		}
		Number n;
		if (kind == ConfigValueType.NUMBER) {
			n = (Number) raw;
		} else if (kind == ConfigValueType.STRING) {
			try {
				n = new java.math.BigDecimal(((String) raw).trim());
			} catch (NumberFormatException e) {
				throw new ValidationException(path + ": a number is expected, not " + raw);
			}
		} else {
			throw new ValidationException(path + ": a number is expected, not " + kind);
		}
		if (type == int.class || type == Integer.class) {
			return n.intValue();
		} else if (type == long.class || type == Long.class) {
			return n.longValue();
		} else if (type == double.class || type == Double.class) {
			return n.doubleValue();
		} else if (type == float.class || type == Float.class) {
			return n.floatValue();
		} else if (type == short.class || type == Short.class) {
			return n.shortValue();
		} else if (type == byte.class || type == Byte.class) {
			return n.byteValue();
		}
		throw new ValidationException(path + ": values of " + type.getName() + " cannot be configured");
	}

	/** @Mandatory of this class or of the security configuration types. */
	private static boolean isMandatory(Field f) {
		for (java.lang.annotation.Annotation a : f.getAnnotations()) {
			if (a.annotationType().getSimpleName().equals("Mandatory")) {
				return true;
			}
		}
		return false;
	}

	private static Class<?> rawType(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		return Object.class;
	}
}
