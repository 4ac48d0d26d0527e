/*
 * Reads typed values out of HOCON Config objects and turns a custom-function declaration into a
 * DOM element tree. Nearly every getter first calls hasPath. hasPath checks each path segment by
 * reflection against the declared fields of a configuration class, so a key that names no field
 * throws, while a valid but absent key gives null. makeXMLJavaFunctionDeclarationFromHOCON builds
 * the custom-function element and hands each argument and the return type to createArg. createArg
 * calls createSchema for tuple types, and createSchema calls itself for nested tuple fields.
 * ConfigException failures from the library are wrapped in StreamBaseException, with the path in
 * the message.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.tibco.ep.streambase.configuration.sbengine.ArgumentType;
import com.tibco.ep.streambase.configuration.sbengine.CustomFunction;
import com.tibco.ep.streambase.configuration.sbengine.TupleSchema;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper methods to extract data from HOCON config objects
 */
class HOCONHelpers {

	/**
	 * These keys are looked up in declarations, and each is passed together with a configuration
	 * class, so validatePath rejects the lookup unless that class or one of its superclasses
	 * declares a field of the same name.
	 */
	private static final String AUTO_ARGS_KEY = "autoArguments";
	private static final String ARG_TYPES_KEY = "argumentTypes";
	private static final String NAME_KEY = "name";
	private static final String VARARGS_KEY = "isVarargs";
	private static final String RETURN_TYPE_KEY = "returnType";
	private static final String TYPE_KEY = "type";
	private static final String CLASS_KEY = "className";
	private static final String SCHEMA_KEY = "schema";
	private static final String FIELDS_KEY = "fields";
	private static final String ELEMENT_TYPE_KEY = "elementType";
	
	
	/**
	 * Returns null when the path is valid for configClass but absent. A path that names no field
	 * of configClass throws instead of returning null. A present value the library cannot read as
	 * a string raises ConfigException, which is wrapped.
	 */
	static String getString(Config config, Class<?> configClass, String path) throws StreamBaseException {
		if (hasPath(config, configClass, path) == false) return null;
		try {
			return config.getString(path);
		} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
		}
	}

	/**
	 * Unlike the other getters, this one skips the reflective field check, so it can read keys
	 * that belong to no configuration class. An absent path still gives null.
	 */
	static String getString(Config config, String path) throws StreamBaseException {
		if (config.hasPath(path) == false) return null;
		try {
			return config.getString(path);
		} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
		}
	}
	
	/**
	 * Integer, Long and Boolean results are boxed so that callers can tell an absent key (null)
	 * from a configured 0 or false.
	 */
	static Integer getInt(Config config, Class<?> configClass, String path) throws StreamBaseException {
		if (hasPath(config, configClass, path) == false) return null;
		try {
			return config.getInt(path);
		} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
		}
	}

	static Long getLong(Config config, Class<?> configClass, String path) throws StreamBaseException {
		if (hasPath(config, configClass, path) == false) return null;
		try {
			return config.getLong(path);
		} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
		}
	}
	
	static Boolean getBoolean(Config config, Class<?> configClass, String path) throws StreamBaseException {
		if (hasPath(config, configClass, path) == false) return null;
		try {
			return config.getBoolean(path);
		} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
		}
	}
	
	static Config getConfig(Config config, Class<?> configClass, String path) throws StreamBaseException {
		if (hasPath(config, configClass, path) == false) return null;
		try {
			return config.getConfig(path);
		} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
		}
	}

	/**
	 * The returned map is the ConfigObject at the path, with one ConfigValue per child key. Values
	 * are left unconverted, so callers use asConfig or asString on each one.
	 */
	static Map<String, ConfigValue> getMap(Config config, Class<?> configClass, String path) throws StreamBaseException {
		if (hasPath(config, configClass, path) == false) return null;
		try {
			return config.getObject(path);
		} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
		}
	}

	static List<String> getStringList(Config config, Class<?> configClass, String path) throws StreamBaseException {
		if (hasPath(config, configClass, path) == false) return null;
		try {
			return config.getStringList(path);
		} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
		}
	}

	/**
	 * Each element of the list must be an object, or the library throws and the error is wrapped
	 * here.
	 */
	static List<? extends Config> getConfigList(Config config, Class<?> configClass, String path) throws StreamBaseException {
		if (hasPath(config, configClass, path) == false) return null;
		try {
			return config.getConfigList(path);
		} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
		}
	}

	/**
	 * Used for map entries that should hold a nested object. A bare string or number where an
	 * object is expected throws.
	 */
	static Config asConfig(ConfigValue configValue, String path) throws StreamBaseException {
		if (configValue.valueType() != ConfigValueType.OBJECT) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path, value not object", path));
		}
		return ((ConfigObject) configValue).toConfig();
	}

	/**
	 * After the STRING check passes, unwrapped() yields a Java String, so the cast cannot fail.
	 */
	static String asString(ConfigValue configValue, String path) throws StreamBaseException {
		if (configValue.valueType() != ConfigValueType.STRING) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path, value not string", path));
		}
		return (String) configValue.unwrapped();
	}

	/**
	 * Builds a custom-function XML element from a HOCON custom function declaration.
	 */
	static Element makeXMLJavaFunctionDeclarationFromHOCON(String methodName, String alias, Config config) 
	throws StreamBaseException {
		// All elements below are created from this one Document, because DOM nodes can only be
		// appended to nodes owned by the document that made them.
		Document d = newDocument();
		Element elt = d.createElement("custom-function");
		elt.setAttribute("name", methodName);
		String type = getString(config, CustomFunction.class, "type");
		// If no type is configured, the element gets the type "simple".
		if (type == null) type = "simple";
		elt.setAttribute("type", type);
		elt.setAttribute("language", "java");
		elt.setAttribute("class", HOCONHelpers.getString(config, CustomFunction.class, CLASS_KEY));
		elt.setAttribute("alias", alias);
		// An explicit argumentTypes list takes precedence, and autoArguments is read only when
		// that list is absent. Example: with argumentTypes=[{type=int}] and autoArguments=true,
		// the result is an args child holding one arg, not args="auto".
		List<? extends Config> argTypes = getConfigList(config, CustomFunction.class, ARG_TYPES_KEY);
		boolean autoArgs;
		if (argTypes != null) {
			autoArgs = false;
		} else {
			Boolean b = HOCONHelpers.getBoolean(config, CustomFunction.class, AUTO_ARGS_KEY);
			autoArgs = b != null && b;
		}
		// With args="auto", the isVarargs attribute and the return element are never emitted, even
		// if they are configured.
		if (autoArgs) {
			elt.setAttribute("args", "auto");
		} else {
			Boolean b = HOCONHelpers.getBoolean(config, CustomFunction.class,  VARARGS_KEY);
			// The attribute is written only when the flag is configured, so an absent flag leaves
			// the attribute off instead of writing false.
			if (b != null) {
				elt.setAttribute("isVarargs", Boolean.toString(b));
			}
			if (argTypes != null) {
				Element argsElt = d.createElement("args");
				for (Config argType : argTypes) {
					argsElt.appendChild(createArg(d, "arg", argType));
				}
				elt.appendChild(argsElt);
			}
			Config returnType = HOCONHelpers.getConfig(config, CustomFunction.class, RETURN_TYPE_KEY);
			if (returnType != null) {
				elt.appendChild(createArg(d, "return", returnType));
			}
				
		}
		return elt;
	}

	/**
	 * Builds an arg or return element. A tuple type gets a nested schema child. A list type gets
	 * an element-type child, and that child gets a schema when its own type is tuple. Only one
	 * level is described: for a list of lists, element-type carries type list and nothing deeper.
	 * Without a type key, the element is returned with no attributes.
	 */
	private static Element createArg(Document d, String eltName, Config argumentType) 
	throws StreamBaseException {
		Element argElt = d.createElement(eltName);
		String argType = HOCONHelpers.getString(argumentType, ArgumentType.class, TYPE_KEY);
		if (argType != null) {
			argElt.setAttribute("type", argType);
			// Compares against the enum's string value, because the HOCON type arrives as plain
			// text.
			if (argType.equals(ArgumentType.StreamBaseType.TUPLE.getValue())) {
				Config typeSchema = getConfig(argumentType, ArgumentType.class, SCHEMA_KEY);
				if (typeSchema != null) {
					argElt.appendChild(createSchema(d, typeSchema));
				}
			} else if (argType.equals(ArgumentType.StreamBaseType.LIST.getValue())) {
				Config eltType = getConfig(argumentType, ArgumentType.class, ELEMENT_TYPE_KEY);
				if (eltType != null) {
					Element eltTypeElt = d.createElement("element-type");
					argElt.appendChild(eltTypeElt);
					String eltTypeType = HOCONHelpers.getString(eltType, ArgumentType.class, TYPE_KEY);
					if (eltTypeType != null) {
						eltTypeElt.setAttribute("type", eltTypeType);
						if (eltTypeType.equals(ArgumentType.StreamBaseType.TUPLE.getValue())) {
							Config typeSchema = getConfig(eltType, ArgumentType.class, SCHEMA_KEY);
							if (typeSchema != null) {
								eltTypeElt.appendChild(createSchema(d, typeSchema));
							}
						}
 					}
				}
			}
		}
		return argElt;
	}

	/**
	 * Unlike argument types, a schema field without a type is a hard configuration error. A tuple
	 * field recurses into createSchema, so nesting depth is limited only by the config. A
	 * list-typed field gets only its type attribute here, with no element-type child.
	 */
	private static Element createSchema(Document d, Config tupleSchema) 
	throws StreamBaseException {
		Element schemaElt = d.createElement("schema");
		String name = HOCONHelpers.getString(tupleSchema, TupleSchema.class, NAME_KEY);
		if (name != null) {
			schemaElt.setAttribute("name", name);
		}
		Map<String, ConfigValue> fields = HOCONHelpers.getMap(tupleSchema, TupleSchema.class, FIELDS_KEY);
		if (fields != null) {
			for (Map.Entry<String, ConfigValue> fieldEnt: fields.entrySet()) {
				String fieldName = fieldEnt.getKey();
				// The dotted path is used only to identify the entry in the error message.
				Config fieldType = HOCONHelpers.asConfig(fieldEnt.getValue(), FIELDS_KEY + "." + fieldName);
				Element fieldElt = d.createElement("field");
				fieldElt.setAttribute("name", fieldName);
				// Each field entry is validated against ArgumentType, not TupleSchema, because the
				// field body has the shape of an argument type.
				String fieldTypeType = HOCONHelpers.getString(fieldType, ArgumentType.class, TYPE_KEY);
				if (fieldTypeType == null) {
					throw new StreamBaseException(Msg.format("configuration error: schema field \"{0}\" has no type", fieldName));
				}
				fieldElt.setAttribute("type", fieldTypeType);
				if (fieldTypeType.equals(ArgumentType.StreamBaseType.TUPLE.getValue())) {
					Config typeSchema = getConfig(fieldType, ArgumentType.class, SCHEMA_KEY);
					if (typeSchema != null) {
						fieldElt.appendChild(createSchema(d, typeSchema));
					}
				}
				schemaElt.appendChild(fieldElt);
			}
		}
		return schemaElt;
	}
	
	/**
	 * Checks the path against the fields of the configuration class, then tests whether the config has it.
	 */
	private static boolean hasPath(Config config, Class<?> configClass, String path) throws StreamBaseException {
		// Any failure from validatePath, including its own StreamBaseException, is wrapped again
		// so that the outer message names the path being looked up.
		try{
			validatePath(configClass, path);
		} catch (Exception e) {
			throw new StreamBaseException (Msg.format("internal error validating configuration path {0}", path), e);
		}
        return config.hasPath(path);
    }

    /**
     * Checks the first segment against a field of configClass, then validates the remaining
     * segments against that field's declared class, recursing until one segment is left. Example:
     * "returnType.schema.name" on CustomFunction finds field returnType, then checks "schema.name"
     * on returnType's class, and so on.
     */
    private static void validatePath(Class<?> configClass, String path) throws StreamBaseException {
        List<String> pathElts;
        try {
            // ConfigUtil.splitPath handles HOCON quoting, so a quoted segment containing a dot
            // stays one segment.
            pathElts = ConfigUtil.splitPath(path); // fails if invalid with parsing exception
        } catch (ConfigException e) {
            throw new StreamBaseException(Msg.format("internal error: invalid path \"{0}\"", path), e);
        }
        // Drops "configuration" together with the segment after it, so "configuration.a.name" is
        // checked as "name". Plain "configuration.a" becomes empty and is rejected below.
        if (pathElts.size() >= 2 && pathElts.get(0).equals("configuration")) {
            pathElts = pathElts.subList(2, pathElts.size());
        }
        if (pathElts.size() == 0) {
            throw new StreamBaseException("internal error: invalid empty path");
        }
        final String first = pathElts.get(0);
        final Field firstField = getField(configClass, first);
        if (firstField == null) {
            throw new StreamBaseException(Msg.format("internal error: invalid path \"{0}\" for class \"{1}\"", path, configClass.getSimpleName()));
        }
        if (pathElts.size() > 1) {
            // getType gives the raw declared class, so generic type arguments play no part in
            // checking the next segment.
            validatePath(firstField.getType(), ConfigUtil.joinPath(pathElts.subList(1, pathElts.size())));
        }
    }

    /**
     * Finds a field of any visibility, walking up the superclass chain until getSuperclass returns
     * null. A match in the most-derived class wins, and null means no class in the chain declares
     * the name.
     */
    private static Field getField(Class<?> clazz, String fieldName) {
        Class<?> tmpClass = clazz;
        do {
            for (Field field : tmpClass.getDeclaredFields()) {
                String candidateName = field.getName();
                if (candidateName.equals(fieldName)) {
                    return field;
                }
            }
            tmpClass = tmpClass.getSuperclass();
        } while (tmpClass != null);
        return null;
    }

    /**
     * Each call uses a new factory with default settings and returns an empty document.
     */
    private static Document newDocument() throws StreamBaseException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new StreamBaseException("cannot create DOM document builder", e);
        }
        return documentBuilder.newDocument();
    }
}
