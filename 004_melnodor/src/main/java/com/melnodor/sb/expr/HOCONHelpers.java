/*
 * Reads values out of a Typesafe Config (HOCON) tree and turns a custom-function declaration into
 * a DOM "custom-function" element. Most getters first check the path against the fields of a
 * configuration class by reflection, return null when the path is absent, and rethrow any
 * ConfigException as StreamBaseException. makeXMLJavaFunctionDeclarationFromHOCON creates a fresh
 * document, then uses createArg and createSchema to add argument, return and field elements, with
 * createSchema recursing through nested tuple schemas. Each validated look-up goes through
 * hasPath, which runs validatePath and getField before asking the config whether the path is
 * present.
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

/*
 * Utility methods for retrieving values from the HOCON configuration.
 * The primary purpose is to provide a context where the HOCON exceptions can
 * be re-thrown as StreamBaseException.
 */
class HOCONHelpers {
	
	/**
	 * The keys below are HOCON path names, which validatePath checks against Java fields of the
	 * same name in the configuration classes. Three of them (type, name, isVarargs) are also
	 * reused as XML attribute names.
	 */
	private static final String CLASS_KEY = "className";
	private static final String TYPE_KEY = "type";
	private static final String SCHEMA_KEY = "schema";
	private static final String NAME_KEY = "name";
	private static final String FIELDS_KEY = "fields";
	private static final String ELEMENT_TYPE_KEY = "elementType";
	private static final String AUTO_ARGS_KEY = "autoArguments";
	private static final String ARG_TYPES_KEY = "argumentTypes";
	private static final String VARARGS_KEY = "isVarargs";
	private static final String RETURN_TYPE_KEY = "returnType";

    /**
     * Returns null when the path is absent. A path that names no field of configClass throws from
     * hasPath instead of returning null, and a value of the wrong kind surfaces as the
     * ConfigException rethrown below.
     */
    static String getString(Config config, Class<?> configClass, String path) throws StreamBaseException {
    	if (!hasPath(config, configClass, path)) {
    		return null;
    	}
    		
    	try {
    		return config.getString(path);
    	} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
    	}
    }
    
    /**
     * Unlike the overload above, this asks the config directly and does no reflective path check,
     * so a misspelled path reads as absent and returns null.
     */
    static String getString(Config config, String path) throws StreamBaseException {
    	if (!config.hasPath(path)) {
    		return null;
    	}
    		
    	try {
    		return config.getString(path);
    	} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
    	}
    }

    /**
     * Same pattern as getString. The result is boxed so that null can mean absent, and a
     * non-numeric value raises a ConfigException, which is rethrown below.
     */
    static Integer getInt(Config config, Class<?> configClass, String path) throws StreamBaseException {
    	if (!hasPath(config, configClass, path)) {
    		return null;
    	}
    		
    	try {
    		return config.getInt(path);
    	} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
    	}
    }
    
    static Long getLong(Config config, Class<?> configClass, String path) throws StreamBaseException {
    	if (!hasPath(config, configClass, path)) {
    		return null;
    	}
    		
    	try {
    		return config.getLong(path);
    	} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
    	}
    }
    
    /**
     * Boxed so callers can tell an unset flag (null) from an explicit false;
     * makeXMLJavaFunctionDeclarationFromHOCON relies on this for isVarargs.
     */
    static Boolean getBoolean(Config config, Class<?> configClass, String path) throws StreamBaseException {
    	if (!hasPath(config, configClass, path)) {
    		return null;
    	}
    		
    	try {
    		return config.getBoolean(path);
    	} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
    	}
    }
    
    static Config getConfig(Config config, Class<?> configClass, String path) throws StreamBaseException {
    	if (!hasPath(config, configClass, path)) {
    		return null;
    	}
    		
    	try {
    		return config.getConfig(path);
    	} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
    	}
    }
    
    /**
     * Returns the ConfigObject at the path as a map from key to raw value. Entries are not
     * converted, so callers apply asConfig or asString to each one.
     */
    static Map<String, ConfigValue> getMap(Config config, Class<?> configClass, String path) throws StreamBaseException {
    	if (!hasPath(config, configClass, path)) {
    		return null;
    	}
    		
    	try {
    		return config.getObject(path);
    	} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
    	}
    }
    
    static List<String> getStringList(Config config, Class<?> configClass, String path) throws StreamBaseException {
    	if (!hasPath(config, configClass, path)) {
    		return null;
    	}
    		
    	try {
    		return config.getStringList(path);
    	} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
    	}
    }
    
    static List<? extends Config> getConfigList(Config config, Class<?> configClass, String path) throws StreamBaseException {
    	if (!hasPath(config, configClass, path)) {
    		return null;
    	}
    		
    	try {
    		return config.getConfigList(path);
    	} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}", path), e);
    	}
    }

    /**
     * Converts one raw map entry, such as a field under a schema's fields object, into a Config.
     * Any non-object value (a string, number, list and so on) throws, and path is used only in
     * that error message.
     */
    static Config asConfig(ConfigValue configValue, String path) throws StreamBaseException {
		if (configValue.valueType() != ConfigValueType.OBJECT) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}, value not object", path));
		}
	
		return ((ConfigObject) configValue).toConfig();
    }

    /**
     * Counterpart of asConfig for string values; once the type check passes, unwrapped() yields
     * the plain Java String.
     */
    static String asString(ConfigValue configValue, String path) throws StreamBaseException {
		if (configValue.valueType() != ConfigValueType.STRING) {
			throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}, value not string", path));
		}
	
		return (String) configValue.unwrapped();
    }
        
    /**
     * Builds a custom-function element named methodName with type, language java, class and alias
     * attributes. It then adds either args="auto" or explicit isVarargs, args and return content.
     */
    @SuppressWarnings("deprecation")
	static Element makeXMLJavaFunctionDeclarationFromHOCON(String methodName, String alias, Config config) throws StreamBaseException {
		Document d = newDocument();
		Element elt = d.createElement("custom-function");
    	elt.setAttribute("name", methodName);

    	String type = getString(config, CustomFunction.class, TYPE_KEY);
    	
   		// A missing type falls back to simple; the value is not otherwise checked here.
   		if (type == null) {
   			type = "simple";
    	} 
   			
   		elt.setAttribute("type", type);
    	elt.setAttribute("language", "java");
    	
    	elt.setAttribute("class", getString(config, CustomFunction.class, CLASS_KEY));

		elt.setAttribute("alias", alias);
		
		List<? extends Config> argTypes = getConfigList(config, CustomFunction.class, ARG_TYPES_KEY);
		
// Either both "argumentTypes" and an associate "returnType" list must
// be specified, or "autoArguments" must be set to true.  We'll allow
// both to be specified, but ignore "autoArguments".
		boolean autoArgs;
		// An explicit argumentTypes list wins, and in that case autoArguments is not even read.
		// Without the list, autoArguments decides.
		if (argTypes != null) {
			autoArgs = false;
		} else {
			Boolean booleanVal = getBoolean(config, CustomFunction.class, AUTO_ARGS_KEY);
			// Equivalent to booleanVal != null && booleanVal: null gives false, false gives false,
			// and true gives true.
			autoArgs = !(booleanVal == null || !booleanVal.booleanValue());
		}
		
		
		// With auto arguments, no isVarargs, args or return content is emitted, even if the config
		// holds it.
		if (autoArgs) {
			elt.setAttribute("args", "auto");
		} else {
			Boolean booleanVal = getBoolean(config, CustomFunction.class, VARARGS_KEY);
			if (booleanVal != null) {
				// isVarargs is copied only when set, so an absent flag leaves the attribute off
				// rather than writing false.
				elt.setAttribute(VARARGS_KEY, Boolean.toString(booleanVal));
			}
			
			if (argTypes != null) {
				// Each entry of argumentTypes becomes one arg child, in list order, under a single
				// args element; an empty list gives an empty args element.
				Element argsElt = d.createElement("args");
				
				for (Config argType : argTypes) {
			    	// Append each arg as an <arg> element
					argsElt.appendChild(createArg(d, "arg", argType));					
				}
				
				elt.appendChild(argsElt);
			}
			
			// Expect exactly one "returnType" element
			Config returnType = getConfig(config, CustomFunction.class, RETURN_TYPE_KEY);
			// A missing returnType adds no return element.
			if (returnType != null) {
				elt.appendChild(createArg(d, "return", returnType));
			}
		}

		return elt;
    }

	/**
	 * Builds one arg or return element from an ArgumentType config, copying only type as an
	 * attribute. Tuple types get a nested schema and list types get an element-type child. That
	 * child gets a schema only when its own type is a tuple, so a list element that is itself a
	 * list is not expanded further.
	 */
	private static Element createArg(Document d, String eltName, Config argumentType) throws StreamBaseException {
		/* An argument or return value is represented outside the configuration as
		 * a "type" element and possibly a "schema" element.
		 */

		// Create an <arg> element or a <return> element with a "type" attribute
		// identical to the configuration "type" element
		Element argElt = d.createElement(eltName);
		String argType = getString(argumentType, ArgumentType.class, TYPE_KEY);

		// With no type set, the element is returned bare, with neither attribute nor children.
		if (argType != null) {
			argElt.setAttribute(TYPE_KEY, argType);
			
			// Compared against the string value of the TUPLE enum constant, because the config
			// holds the type as text.
			if (argType.equals(ArgumentType.StreamBaseType.TUPLE.getValue())) {
				Config typeSchema = getConfig(argumentType, ArgumentType.class, SCHEMA_KEY);
				if (typeSchema != null) {
					argElt.appendChild(createSchema(d, typeSchema));
				}
			} else if (argType.equals(ArgumentType.StreamBaseType.LIST.getValue())) {
				Config eltType = getConfig(argumentType, ArgumentType.class, ELEMENT_TYPE_KEY);
				
				if (eltType != null) {
					// The element-type child is attached before its type is read, so it stays
					// empty when the element type has no type key.
					Element eltTypeElt = d.createElement("element-type");

					argElt.appendChild(eltTypeElt);

					String eltTypeType = getString(eltType, ArgumentType.class, TYPE_KEY);
	
					if (eltTypeType != null) {
						eltTypeElt.setAttribute(TYPE_KEY, eltTypeType);
						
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
	 * Builds a schema element from a TupleSchema config: an optional name attribute plus one field
	 * element per entry of fields. Tuple-typed fields recurse, so nested schemas become nested
	 * schema elements.
	 */
	@SuppressWarnings("deprecation")
	private static Element createSchema(Document d, Config tupleSchema) throws StreamBaseException {
		// Create a "schema" element
		Element schemaElt = d.createElement("schema");

		String name = getString(tupleSchema, TupleSchema.class, NAME_KEY);
		
		if (name != null) {
			schemaElt.setAttribute("name", name);
		}
		
		// Create a "field" element for each entry in the "fields" object
		Map<String, ConfigValue> fields = getMap(tupleSchema, TupleSchema.class, FIELDS_KEY);
		
		if (fields != null) {
			for (Map.Entry<String, ConfigValue> fieldEnt : fields.entrySet()) {
				String fieldName = fieldEnt.getKey();
				// Each field value must be an object. A field written as a bare string, such as
				// fields { a = int }, fails here with fields.a in the message.
				Config fieldType = asConfig(fieldEnt.getValue(), FIELDS_KEY+"."+fieldName);
	
				Element fieldElt = d.createElement("field");
				fieldElt.setAttribute(NAME_KEY, fieldName);
				
				String fieldTypeType = getString(fieldType, ArgumentType.class, TYPE_KEY);
				// Unlike createArg, a field without a type is an error rather than a bare element.
				if (fieldTypeType == null) {
					throw new StreamBaseException(Msg.format("internal error retrieving configuration path {0}, type not set", FIELDS_KEY+"."+fieldName));
				}
				fieldElt.setAttribute(TYPE_KEY, fieldTypeType);
				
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
	 * Wraps hasPath(), adding path validation.
	 * The hasPath() method is unable to determine the difference between
	 * properties that are invalid (because of some semantic error) and those
	 * that are merely not present.  It interprets any error or typo as simple
	 * absence.
	 *
	 * So, we validate all hasPath() paths to guarantee that when a path is said
	 * not to exist the result is meaningful.
	 */
    private static boolean hasPath(Config config, Class<?> configClass, String path) throws StreamBaseException {
    	// Any failure from validatePath, including its own StreamBaseException, is wrapped again
    	// so the message names the full path as passed in.
    	try {
    		validatePath(configClass, path);
    	} catch (Exception e) {
			throw new StreamBaseException(Msg.format("internal error validating configuration path {0}", path), e);
    	}
    	
   		// The config's own hasPath decides presence only after validation, so a null from the
   		// getters means the path is absent, not misspelled.
   		return config.hasPath(path);
    }
    
    /**
     * Checks that each dotted segment of path names a field, walking from configClass into each
     * field's declared type. For example, "a.b" passes when configClass has a field a whose type
     * has a field b, and "configuration.x.type" is first cut down to "type".
     */
    private static void validatePath(Class<?> configClass, String path) throws StreamBaseException {
    	List<String> pathElts;
    	
    	try {
    		pathElts = ConfigUtil.splitPath(path);
    	} catch (ConfigException e) {
			throw new StreamBaseException(Msg.format("internal error: invalid path \"{0}\"", path), e);
    	}
    	
    	// Dropping two segments removes "configuration" and the name after it. With exactly two
    	// segments this leaves an empty list, which the check below rejects.
    	if (pathElts.size() >= 2 && pathElts.get(0).equals("configuration")) {
    		// Our paths are all rooted in "configuration.<name>"
    		pathElts = pathElts.subList(2, pathElts.size());
    	}
    	
    	if (pathElts.size() == 0) {
			throw new StreamBaseException("internal error: invalid empty path");
    	}

    	String first = pathElts.get(0);
    	// Fields are matched by Java field name, so a HOCON key must equal the field name exactly.
    	Field firstField = getField(configClass, first);
    	
    	if (firstField == null) {
			throw new StreamBaseException(Msg.format("internal error: invalid path \"{0}\" for class \"{1}\"", path, configClass.getSimpleName()));
    	} else if (pathElts.size() > 1) {
    		// Recurses on the rest of the path against the field's declared type. The rest is
    		// re-joined with joinPath so it can be split again the same way.
    		validatePath(firstField.getType(), ConfigUtil.joinPath(pathElts.subList(1, pathElts.size())));
    	}
    }
    
    /**
     * Searches the declared fields of any visibility on the class, then on each superclass through
     * Object; the first match, nearest the given class, wins. Returns null when no class in the
     * chain declares the name.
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
    	}
    	while (tmpClass != null);
    	
    	return null;
    }
    
    /**
     * Each call creates a new empty document. The element built from it is returned without being
     * attached to that document.
     */
    private static Document newDocument() throws StreamBaseException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new StreamBaseException("cannot create DOM document builder", e);
		}
		
		return documentBuilder.newDocument();
    }
}
