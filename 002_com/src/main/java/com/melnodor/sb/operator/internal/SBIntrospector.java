/*
 * Exposes an Operator's parameters object as named JavaBeans properties, read and written through
 * reflection. The constructor inspects that object once and keeps the chosen descriptors in an
 * insertion-ordered map keyed by property name. Every later call works through that map against
 * the same parameters object. Values can be read by display name, set singly by property name from
 * a string, or set in bulk from a name-to-string map such as parseParameters builds from XML,
 * where dotted names carry list indexes and table cells. The constructor and the get/set methods
 * report failures as TypecheckException, wrapping any other exception.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides introspection capability on adapters.
 */
public class SBIntrospector {

	/**
	 * Keyed by property name, not display name, in the order inspect met the descriptors;
	 * setParameter and the unknown-property check look names up here directly.
	 */
	private final Map<String, SBPropertyDescriptor> propertyMap;

	/**
	 * Its getParameters() object is the bean that is introspected, read and written by every
	 * method here.
	 */
	private final Operator operator;
	
	/**
	 * Inspection runs inside the constructor, so the operator must already hold its parameters
	 * object, and an inspection failure leaves no instance.
	 */
	public SBIntrospector(Operator operator) throws TypecheckException {
		propertyMap = new LinkedHashMap<String, SBPropertyDescriptor>();
		this.operator = operator;
		inspect();
	}
	
	private void inspect() throws TypecheckException {
		try {
			// If the parameters object itself implements BeanInfo, it is used as its own BeanInfo.
			BeanInfo bi = getBeanInfo(operator.getParameters());
			Msg.debug2("SBIntrospector inspecting BeanInfo class " +		 //$NON-NLS-1$
													bi.getClass());

			// An SBBeanInfo gives its descriptors only through getPropertyDescriptorsChecked.
			PropertyDescriptor[] descriptors = bi instanceof SBBeanInfo
					? ((SBBeanInfo) bi).getPropertyDescriptorsChecked() : bi.getPropertyDescriptors();
			// A BeanInfo that yields no descriptor array is treated as an error rather than as an
			// empty property set.
			if (descriptors != null) {
				for (int i = 0; i < descriptors.length; i++) {
					PropertyDescriptor pd = descriptors[i];

					// Skip properties inherited from superclasses of the parameters class.
					if (pd instanceof SBPropertyDescriptor
							|| operator.getParameters().getClass() == getDeclaringClass(pd)) {
						Msg.debug2("Property: " + pd.getName() + " type " + //$NON-NLS-1$//$NON-NLS-2$
								pd.getPropertyType() + " class " + getDeclaringClass(pd) + " pdclass " + pd.getClass().toString());				//$NON-NLS-1$//$NON-NLS-2$
						// A later descriptor with a name already present replaces the stored value
						// but keeps the earlier position, as LinkedHashMap does.
						propertyMap.put(pd.getName(), makeDescriptor(pd, operator.getParameters().getClass()));
					}
				}
			} else {
				throw new TypecheckException("Property Descriptors could not be retrieved from adapter, no properties will be managed.");//$NON-NLS-1$
			}
		} catch(TypecheckException e) {
			// TypecheckException passes through unchanged; the next clause wraps every other
			// Throwable, Errors included.
			throw e;
		} catch(Throwable e) {
            throw new TypecheckException(
                    "Exception: " + e, e); //$NON-NLS-1$
		}
	}

    /**
     * Returns the BeanInfo for a bean, or the bean itself when it is a BeanInfo.
     * @param bean the bean to inspect
     * @return the BeanInfo of the bean
     * @throws IntrospectionException
     */
    public static BeanInfo getBeanInfo(Object bean) throws IntrospectionException {
        // A bean that is already a BeanInfo describes itself, so no class lookup happens.
        if (bean instanceof BeanInfo) {
            return (BeanInfo)bean;
        }
        
        return getBeanInfo(bean.getClass());
    }
    
    public static BeanInfo getBeanInfo(Class<?> beanClass) throws IntrospectionException {
        // A class that is itself a BeanInfo gets standard introspection without the
        // companion-class lookup below.
        if (BeanInfo.class.isAssignableFrom(beanClass)) {
            return Introspector.getBeanInfo(beanClass);
        }

        // For a bean class a.b.Foo this names the companion class a.b.FooBeanInfo.
        String biName = beanClass.getName() + "BeanInfo"; //$NON-NLS-1$
        try {
            // Look for a BeanInfo defined in the same package as the bean class.
            ClassLoader cl = beanClass.getClassLoader();
            // The bean's own class loader is used and the class is initialized, so the companion
            // must be visible to that loader.
            Class<?> biClass = Class.forName(biName, true, cl);
            // The companion needs an accessible no-argument constructor; if it lacks one, the
            // catch clauses below fall back.
            return (BeanInfo) biClass.newInstance();
        } catch (ClassNotFoundException ex) {
            // Each of these three failures falls back to the standard Introspector for the bean
            // class itself.
            return Introspector.getBeanInfo(beanClass);
        } catch (InstantiationException ex) {
            return Introspector.getBeanInfo(beanClass);
        } catch (IllegalAccessException ex) {
            return Introspector.getBeanInfo(beanClass);
        }
    }

    /**
     * Returns the property descriptors that this operator is managing.
     */
    public SBPropertyDescriptor [] getPropertyDescriptors() {
        // The array follows the map's insertion order, which is the order inspect added
        // descriptors.
        return propertyMap.values().toArray(new SBPropertyDescriptor[propertyMap.size()]);
    }

    private SBPropertyDescriptor makeDescriptor(PropertyDescriptor pd, Class<?> beanClass) throws IntrospectionException {
        // SB descriptors are kept as they are; plain ones are wrapped with the parameters class
        // they belong to.
        if (pd instanceof SBPropertyDescriptor) {
            return (SBPropertyDescriptor) pd;
        } else {
            return new SBPropertyDescriptor(pd, beanClass);
        }
    }


    /**
     * Returns the name of the property whose display name matches.
     * 
     * @param displayName of the property
     * @return the property name
     * @throws TypecheckException if no property has that display name
     */
    public String getParameterName(String displayName) throws TypecheckException {
        try {
            // A linear scan with exact, case-sensitive equality; the first descriptor whose
            // display name matches wins.
            for (SBPropertyDescriptor pd : propertyMap.values()) {
                if (pd.getDisplayName().equals(displayName)) {
                    return pd.getName();
                }
            }
        } catch (Exception e) {
            Msg.debug(e);
            if(e instanceof TypecheckException)
            	throw (TypecheckException)e;
            else
            	throw new TypecheckException("Exception: " + e,e);//$NON-NLS-1$			

        }
        // Reached only when the scan finds no match; the error is logged and then thrown.
        String diagnostic = Msg.format("Operator {0} has no property named {1}",
        								operator.getName(),
        								Util.quote(displayName));
        Msg.error(diagnostic);
        throw new TypecheckException(diagnostic);
    }
    
    public Object getParameter(String displayName) throws TypecheckException {
        try {
            for (SBPropertyDescriptor pd : propertyMap.values()) {
                if (pd.getDisplayName().equals(displayName)) {
                    Method readMethod = pd.getReadMethod();
                    // The getter runs on the live parameters object, so the result reflects any
                    // earlier set calls.
                    return readMethod.invoke(operator.getParameters());
                }
            }
        } catch (Exception e) {
            Msg.debug(e);
            if(e instanceof TypecheckException)
            	throw (TypecheckException)e;
            else
            	throw new TypecheckException("Exception: " + e,e);//$NON-NLS-1$			
        }
        String diagnostic = Msg.format("Operator {0} has no property named {1}",
						operator.getName(),
						Util.quote(displayName));
        Msg.error(diagnostic);
        throw new TypecheckException(diagnostic);
    }
    
    public Map<String, Object> getParameters() throws TypecheckException {
        // Keyed by display name in a HashMap, so the result has no order, and one failing getter
        // aborts the whole call.
        Map<String, Object> parameters = new HashMap<String, Object>();
        try {
            for (SBPropertyDescriptor pd : propertyMap.values()) {
            	Method readMethod = pd.getReadMethod();
                Object value = readMethod.invoke(operator.getParameters());
                parameters.put(pd.getDisplayName(), value);
            }
            return parameters;
        } catch (Exception e) {
            Msg.debug(e);
            if(e instanceof TypecheckException)
            	throw (TypecheckException)e;
            else
            	throw new TypecheckException("Exception: " + e,e);//$NON-NLS-1$			
        }
    }
    
	/**
	 * Converts a string parameter value to an object suitable for use with
	 * java.beans.PropertyDescriptor.
     * 
     * @param requiredType type to convert to
     * @param parameterAsString value to convert, e.g. "friends"
	 * @return an instances of requiredType, e.g. new String("friends")
     * @throws StreamBaseException 
	 */
    private static Object convertStringParameterToObject(
            Class<?> requiredType,
            String parameterAsString)
        throws StreamBaseException
    {
        Object parameterValue;
        // Types are compared exactly: wrapper types such as Integer.class match none of these
        // branches and end in the Unexpected type error.
        if (requiredType == String.class) {
            parameterValue = parameterAsString;
        } else if (requiredType == boolean.class) {
            // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1"
            // gives false rather than an error.
            parameterValue = Boolean.valueOf(parameterAsString);
        } else if (requiredType == double.class) {
            try {
                // Number parse failures become StreamBaseException carrying the offending text.
                parameterValue = Double.valueOf(parameterAsString);
            } catch (NumberFormatException e) {
                throw new StreamBaseException("Error constructing Double from \"" +
                        parameterAsString + "\"");
            }
        } else if (requiredType == int.class) {
            try {
                parameterValue = Integer.valueOf(parameterAsString);
            } catch (NumberFormatException e) {
                throw new StreamBaseException("Error constructing Integer from \"" +
                        parameterAsString + "\"");
            }
        } else if (requiredType == long.class) {
            try {
                parameterValue = Long.valueOf(parameterAsString);
            } catch (NumberFormatException e) {
                throw new StreamBaseException("Error constructing Long from \"" +
                        parameterAsString + "\"");
            }
        } else if (requiredType == Timestamp.class) {
            parameterValue = Timestamp.fromString(parameterAsString);
        } else {
            throw new StreamBaseException("Unexpected type " +
                    requiredType.getName());
        }
        return parameterValue;
    }
    
    public void setParameter(
            String parameterName,
            String parameterValueAsString
            ) throws TypecheckException
	{
        try {
            Msg.debug("SBIntrospector.setParameterValues: property \"{0}\", value {1} on Operator {2}", parameterName, parameterValueAsString, operator.getName()); //$NON-NLS-1$
            // The lookup uses the property name, unlike getParameter, which matches display names.
            Method writeMethod = getWriteMethod(parameterName);
            // getWriteMethod guarantees exactly one parameter; for example, setCount(int) with
            // "42" yields Integer 42, which reflection unboxes on invoke.
            Object parameterValue = convertStringParameterToObject(
                            writeMethod.getParameterTypes()[0],
                            parameterValueAsString);
            // Exceptions thrown by the setter arrive wrapped in InvocationTargetException and are
            // rewrapped below with the operator name.
            writeMethod.invoke(operator.getParameters(), parameterValue);

            return;

        } catch(Exception e) {
            Msg.debug(e);
            if(e instanceof TypecheckException)
            	throw (TypecheckException)e;
            else
            	throw new TypecheckException(
                        Msg.format("operator: {0}: setParameter Exception: {1}", operator.getName(), e),
                        e);
        }
    }
    
    private Method getWriteMethod(String parameterName) throws TypecheckException {
        // Three checks run in order: the name is known, the property has a setter, and that setter
        // takes exactly one argument.
        SBPropertyDescriptor pd = propertyMap.get(parameterName);

        // An occurrence of this error is something like a pd.writeMethod is not
        // accessable, or the introspection didn't work.
        if (pd == null) {
            throw new TypecheckException(
                    Msg.format("Unable to find property descriptor for property: {0}",
                    		parameterName));
        } else if (pd.getWriteMethod() == null) {
            String diagnostic = Msg.format("SBIntrospector.setParameterValues: not setting read only property {0} on Operator {1}",
            							Util.quote(parameterName),
            							operator.getName());
            Msg.error(diagnostic);
            throw new TypecheckException(diagnostic);
        }
        Method writeMethod = pd.getWriteMethod();
        Class<?>[] writeMethodParameterTypes = writeMethod.getParameterTypes();
        // convertStringParameterToObject converts a single value, so only one-argument setters can
        // be driven from a string.
        if (writeMethodParameterTypes.length != 1) {
            String diagnostic = Msg.format("SBIntrospector.setParameter: For Java Operator {0}, expected write method {1} to have just one parameter, it has {2}.",
            							operator.getName(),
            							writeMethod.getName(),
            							writeMethodParameterTypes.length);
            Msg.error(diagnostic);
            throw new TypecheckException(diagnostic);
        }
        assert writeMethod != null;
        return writeMethod;
    }
    
    public void setParameters(Map<String, String> parameters, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {

		// Each name maps to a list holding either plain values or index/value arrays, which
		// sortMultivaluedParams later turns into plain values.
		Map<String, List<Object>> params = new HashMap<String, List<Object>>();
		// The cells of the rows of table properties, by property name and row, e.g. "rows.2".
		Map<String, String[]> rows = new LinkedHashMap<String, String[]>();
		try {
			for (Iterator<Map.Entry<String, String>> i = parameters.entrySet()
					.iterator(); i.hasNext();) {

				Map.Entry<String, String> param = i.next();

				String name = param.getKey();
				Object value = param.getValue();
				Msg.debug("SBIntrospector.setParameters: param " + name + " = " + value); //$NON-NLS-1$ //$NON-NLS-2$
                // Names with any other number of parts, one or four or more, are stored whole as
                // plain names.
                String[] parts = Util.splitAtDots(name);
                // A name such as "rows.2.1" is cell 1 of row 2 of a table (String[][] or Map)
                // property: cell 0 holds the key, cell 1 the value. Each row becomes one
                // key/value pair at its index, below.
                if ( parts.length == 3 )
                {
                    String[] row = rows.get(parts[0] + "." + parts[1]);
                    if ( row == null ) {
                        row = new String[2];
                        rows.put(parts[0] + "." + parts[1], row);
                    }
                    // The cell index must parse to 0 or 1; anything else throws and is wrapped
                    // below, and a cell never supplied stays null in the pair.
                    row[Integer.parseInt(parts[2])] = (String) value;
                    continue;
                }
                if ( parts.length == 2 )
                {
                	Msg.debug("Found: {0}, {1}", parts[0], parts[1]);
                    // For example, "list.3" = "x" becomes {3, "x"} under "list"; a non-numeric
                    // index throws NumberFormatException, which is wrapped below.
                    value = new Object[]{new Integer(parts[1]), value};
                    name =  parts[0];
                } 
				List<Object> values = params.get(name);
				if ( values == null ) {
					values = new ArrayList<Object>();
					params.put(name, values);
				}
				// A plain name and its dotted forms share one list, since both end up under the
				// same key.
				values.add(value);
			}
			// Worked example: rows.2.0=a, rows.2.1=b, rows.0.0=c, rows.0.1=d give rows
			// "rows.2"->[a,b] and "rows.0"->[c,d]; this loop adds {2,Pair(a,b)} and {0,Pair(c,d)}
			// under "rows", and sorting then yields [Pair(c,d), Pair(a,b)].
			for (Map.Entry<String, String[]> row : rows.entrySet()) {
				String[] parts = Util.splitAtDots(row.getKey());
				params.computeIfAbsent(parts[0], k -> new ArrayList<Object>()).add(
						new Object[]{new Integer(parts[1]), Pair.create(row.getValue()[0], row.getValue()[1])});
			}
            // Sorting must precede assignment so that descriptors receive plain values in index
            // order instead of index/value arrays.
            sortMultivaluedParams(params);
			setParameterValues(params, schemaProvider);
			return;
		} catch (Exception e) {
			// The stack trace is printed only when debug output is on; the exception is rethrown
			// either way.
			if (Msg.debug()) {
				Msg.debug("Exception: {0}", e); //$NON-NLS-1$
				e.printStackTrace();
			}
			if(e instanceof TypecheckException)
				throw (TypecheckException)e;
			else {
				Msg.debug(e);

				throw new TypecheckException("Exception: " + e,e);//$NON-NLS-1$			
			}
		}
	}
    
    /**
     * Parses an SBPD XML parameter block into a map of property name-values.
     * 
     * @param xmlString SBPD XML to parse
     * @return map of names to values
     * @throws TypecheckException if the XML is malformed (invalid parameter blocks)
     */
    public static Map<String, String> parseParameters(String xmlString) throws TypecheckException {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        try {
            Document doc = Xml.parseString(xmlString);
            Element box = doc.getDocumentElement();
            // getElementsByTagName matches every descendant param element in document order, not
            // only direct children of the root.
            NodeList nl = box.getElementsByTagName("param");//$NON-NLS-1$
            for (int i = 0; i < nl.getLength(); i++) {
                Element param = (Element) nl.item(i);
                String name  = Xml.attribute(param, "name", Xml.NON_EMPTY);//$NON-NLS-1$
                String value = Xml.attribute(param, "value", Xml.REQUIRED);//$NON-NLS-1$

                // javaclass and gui: entries are dropped here and never reach setParameters.
                if (!"javaclass".equals(name) && !name.startsWith("gui:")) {//$NON-NLS-1$//$NON-NLS-2$
                    // put returns the previous value, so a second param element with the same name
                    // is rejected rather than overwriting the first.
                    if (params.put(name, value) != null) {
                        throw new TypecheckException(Msg.format("Duplicate parameter {0}", name));
                    }
                }
            }
            return params;
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
    }
    
    /**
     * Sorts indexed parameters by their index and replaces each index/value pair with its value.
     */
    @SuppressWarnings("unchecked")//$NON-NLS-1$
    private void sortMultivaluedParams(Map<String, List<Object>> params) {
        // setParameters creates each list just before adding to it, so get(0) always finds an
        // element; the first element alone decides, so a list is expected to hold only one kind of
        // value.
        for ( List<Object> values : params.values() ) {
            if ( values.get(0) instanceof Object[] ) {
                Collections.sort(values, new Comparator<Object>() {
                    public int compare(Object lhs, Object rhs) {
                        Integer lhsIndex = (Integer) ((Object[])lhs)[0];
                        Integer rhsIndex = (Integer) ((Object[])rhs)[0];
                        // Ascending by index; for example, indexes 2, 0, 1 become 0, 1, 2, and
                        // gaps are not filled, so indexes 0 and 5 give a two-element list.
                        return lhsIndex.intValue() - rhsIndex.intValue();
                    }
                });
                ListIterator<Object> i = values.listIterator();
                while ( i.hasNext() ) {
                    Object [] pair = (Object[]) i.next();
                    // ListIterator.set replaces each array with its value in place, keeping the
                    // list's size and sorted order.
                    i.set(pair[1]);
                }
            }
        }

    }
 	
    /**
     * Names that the unknown-property check in setParameterValues passes over.
     */
    private static final Set<String> INTERNAL_PROPERTIES = new HashSet<String>();
	static {
		INTERNAL_PROPERTIES.add("javaclass"); //$NON-NLS-1$
        INTERNAL_PROPERTIES.add("start:state"); //$NON-NLS-1$
	}
	
	private void setParameterValues(Map<String, List<Object>> params, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
		// Each writable, non-expression descriptor receives the entire params map and the schema
		// provider rather than just its own entry.
		for (SBPropertyDescriptor pd : propertyMap.values()) {
        
            // Read-only properties are skipped here without error; the check below handles a value
            // supplied for one.
            if (pd.getWriteMethod() == null) {
                Msg.debug("SBIntrospector.setParameterValues: not setting read only property {0}", pd.getName()); //$NON-NLS-1$
                continue;
            }
            Msg.debug("SBIntrospector.setParameterValues: property {0}", pd.getName()); //$NON-NLS-1$

            // Expression properties are not assigned at this stage.
            if (!pd.isExpression()) {
		        pd.setValue(operator.getParameters(), params, schemaProvider);
            }
        }
        // A sanity check to see if there are any unknown properties in the parameters.
        for (Map.Entry<String, List<Object>> entry : params.entrySet()) {
            if (!INTERNAL_PROPERTIES.contains(entry.getKey())) {
                SBPropertyDescriptor pd = propertyMap.get(entry.getKey());
                // A parameter name with no descriptor in the map is reported with code 1.
                if (pd == null) {
                    throw new PropertyAssignmentException(Msg.format("Could not find property descriptor for property: {0}",
                            Util.quote(entry.getKey())), entry.getKey(), ((byte)1));
                }
                if (!pd.isExpression()) {
                    // A value supplied for a non-expression property without a setter is reported
                    // with code 3.
                    if (pd.getWriteMethod() == null) {
                        throw new PropertyAssignmentException(Msg.format("Attempt to set a value on a read only property: {0}",
                                Util.quote(pd.getName())), entry.getKey(), ((byte)3));
                    }
                    if (!INTERNAL_PROPERTIES.contains(entry.getKey()) && pd.getWriteMethod() != null) {
                        throw new PropertyAssignmentException(Msg.format("Unknown property {0}",
                                Util.quote(entry.getKey())), entry.getKey(), ((byte)3));
                    }
                }
            }
        }
    }
    
    /**
     * Returns the class declaring the getter, or null when there is none. In inspect, a
     * getter-less property never matches the parameters class, and an inherited getter reports its
     * superclass, so both are kept only as SB descriptors.
     */
    private Class<?> getDeclaringClass(PropertyDescriptor pd) {
        Method readMethod = pd.getReadMethod();
        return readMethod != null ? readMethod.getDeclaringClass() : null;
    }
}
