/*
 * Describes one bean property of an operator and moves parameter values between a name-to-values
 * map and the bean's read and write methods. setValue, getValue and getValues ask getSetter for a
 * converter, which by default is looked up by exact property type in a static table and which
 * subclasses may override. For writing, the Setter removes the property's entry from the map,
 * checks how many values were given and whether the property is required, converts the strings,
 * and invokes the write method reflectively. Because entries are removed as they are consumed, one
 * map can feed a given name only once. Chaining methods set the display name, description,
 * masking, line count and optionality.
 */
package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.SchemaProvider;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic Property Descriptor.
 * Could be extended to make a specialized property descriptor that
 * contains more complex info about the property.
 */
public class SBPropertyDescriptor extends PropertyDescriptor {
	/**
	 * Properties start out required; optional() or setRequired(false) lets a missing parameter be
	 * skipped instead of failing typechecking.
	 */
	private boolean _required = true;
	private boolean _maskStringDisplay = false;
	private int _multiLine = 0;	
	
	/**
	 * Port value meaning the property is not an expression; any other value, including other
	 * negative numbers, makes isExpression return true.
	 */
	public static final int NOT_AN_EXPRESSION = -1;	 
	protected int _expressionInputPort = NOT_AN_EXPRESSION;

	public SBPropertyDescriptor(String name, Class<?> propertyType)
			throws IntrospectionException {
		super(name, propertyType);
	}
	
	public SBPropertyDescriptor(String name, Class<?> propertyType, String readMethodName, String writeMethodName) throws IntrospectionException {
		super(name, propertyType, readMethodName, writeMethodName);
	}

	public SBPropertyDescriptor(PropertyDescriptor pd, Class<?> clazz) throws IntrospectionException {
		// Copies only the name and the accessor method names from pd and resolves them again
		// against clazz; a missing read or write method is passed on as a null name.
		super(pd.getName(), clazz, pd.getReadMethod() == null ? null : pd.getReadMethod().getName(), pd.getWriteMethod() == null ? null : pd.getWriteMethod().getName());
		initialize();
	}
	
	/**
	 * Returns this, like displayName, description, mask and multiline, so settings can be chained
	 * onto the constructor call.
	 */
	public SBPropertyDescriptor optional() {
		_required = false;
		return this;
	}
	
	public boolean isExpression() {
		if (_expressionInputPort != NOT_AN_EXPRESSION) return true;
		else return false;
	}
	
	public int getExpressionInputPort() {
		return _expressionInputPort;
	}

	public SBPropertyDescriptor displayName(String name) {
		this.setDisplayName(name);
		return this;
	}
	
	public SBPropertyDescriptor description(String desc) {
		this.setShortDescription(desc);
		return this;
	}
	
	public SBPropertyDescriptor mask() {
	    this.setMaskStringDisplay(true);
	    return this;
	}
	
	public SBPropertyDescriptor multiline(int lines) {
	    this.setMultiLine(lines);
	    return this;
	}
	
	private void initialize() {
	}

	public boolean isRequired() {
		return _required;
	}
	public void setRequired(boolean required) {
		_required = required;
	}
	
	public void setMaskStringDisplay(boolean b) {
	  _maskStringDisplay = b;
	}
	
	public boolean getMaskDisplay() {
	  return _maskStringDisplay;
	}
	
	public void setMultiLine(int lines) {
	  _multiLine = lines;
	}
	
	public int getMultiLine() {
	  return _multiLine;
	}
	
	/**
	 * Consumes this property's entry from values and, when one is found, writes the converted
	 * value to obj; an absent optional entry leaves obj unchanged.
	 */
	public void setValue(Object obj, Map<String, List<Object>> values, SchemaProvider schemaProvider) throws TypecheckException {
		getSetter().set(this, obj, values, schemaProvider);
	}

	/**
	 * Reads from the operator's parameters bean, not from the operator itself, and renders the
	 * value as a string.
	 */
	public String getValue(Operator obj) throws TypecheckException {
	    return getSetter().getValue(this, obj.getParameters());
	}

	public String[] getValues(Operator obj) throws TypecheckException {
	    return getSetter().getValues(this, obj.getParameters());
	}
	
	/**
	 * Chooses the converter by exact property type, so a type not in SETTER_MAP, such as Integer
	 * or float, fails here; subclasses override this to supply their own converter.
	 */
	protected Setter getSetter() throws TypecheckException {
		Setter ret = SETTER_MAP.get(this.getPropertyType());
		if(ret != null) return ret;
    	else throw new TypecheckException(Msg.format("{0}: Unknown parameter type {1}", this.getName(), this.getPropertyType()));
	}
	
	/**
	 * Removes and returns the entry for this property, trying the exact name, then the name with
	 * its first letter lower-cased, then upper-cased; for "Rate" the keys tried are "Rate",
	 * "rate", "Rate". Returns null if none matches.
	 */
	private List<Object> getParamValues(Map<String, List<Object>> parameters) {
	    List<Object> ret = parameters.remove(this.getName());
	    
	    // Try lower-case name
	    if (ret == null) ret = parameters.remove(this.lcaseName());
	    
	    // Try upper-case name
	    if (ret == null) ret = parameters.remove(this.ucaseName());
	    
	    return ret;
	}
	
	private String lcaseName() {
	    // Math.min keeps an empty name from causing an index error: for "" both substrings are
	    // empty and the result is "".
	    return this.getName().substring(0, Math.min(this.getName().length(), 1)).toLowerCase() + this.getName().substring(Math.min(this.getName().length(), 1));
	}
	
	private String ucaseName() {
        return this.getName().substring(0, Math.min(this.getName().length(), 1)).toUpperCase() + this.getName().substring(Math.min(this.getName().length(), 1));
	}
	
	/**
	 * Shared conversion logic; each instance in SETTER_MAP is shared by every descriptor of that
	 * type, so a Setter keeps no per-property state.
	 */
	protected static abstract class Setter {
	    public void set(SBPropertyDescriptor sbpd, Object obj, Map<String, List<Object>> parameters, SchemaProvider schemaProvider) throws TypecheckException {
            Object[] args = getArgs(sbpd, parameters, schemaProvider);
            // A null from getArgs means the parameter was absent and optional, so the write method
            // is not called at all.
            if (args == null) {
                return; // no value
            }

            try {
                // Any exception from the reflective call, including one thrown by the bean's
                // setter, is wrapped in a TypecheckException naming the parameter and the value.
                sbpd.getWriteMethod().invoke(obj, args);
            } catch (Exception ex) {
                throw new TypecheckException("Exception calling setter method for parameter \"" + sbpd.getName()+ "\" with value \"" 
                        + Arrays.toString(args) + "\" at method " + sbpd.getWriteMethod(), ex);
            }
        }
	    
	    public String getValue(SBPropertyDescriptor sbProp, Parameterizable propBean) throws TypecheckException {
            try {
                // Uses toString of whatever the read method returns; if it returns null, the
                // resulting exception is caught and rethrown as a TypecheckException.
                return sbProp.getReadMethod().invoke(propBean, (Object[]) null).toString();
            } catch (Exception ex) {
                throw new TypecheckException("Exception getting the value of the \"" + sbProp.getName() + "\" property", ex);
            }
        }

        public String[] getValues(SBPropertyDescriptor sbProp, Parameterizable propBean) throws TypecheckException {
            // Scalar properties report their value as a one-element array.
            return new String[] { getValue(sbProp, propBean) };
        }
        
        protected abstract Object[] getArgs(SBPropertyDescriptor sbpd, Map<String, List<Object>> parameters, SchemaProvider schemaProvider) throws TypecheckException;
        
        /**
         * Returns the single string for this property, or null when it is absent and optional. An
         * absent required parameter fails, and so does a list of any size other than one,
         * including an empty list.
         */
        protected String getSingleValue(SBPropertyDescriptor sbpd, Map<String, List<Object>> parameters) throws TypecheckException {
            List<Object> vals = sbpd.getParamValues(parameters);
            if (vals == null && sbpd.isRequired()) {
                throw new TypecheckException("Required parameter \"" + sbpd.getName() + "\" has not been specified");
            }

            if (vals == null) {
                return null;
            }
            else if (vals.size() == 1) { 
                return (String) vals.get(0);
            } else {
                throw new TypecheckException("Parameter \"" + sbpd.getName() + "\" is a scalar type \"" + sbpd.getPropertyType() + "\", " 
                        + "but "+ vals.size() + "\" values were specified");
            }
        }
	}
	
	protected static abstract class SingleValueSetter extends Setter {
        /**
         * Splits lookup from parsing, so subclasses only turn one non-null string into the write
         * method's argument array.
         */
        protected Object[] getArgs(SBPropertyDescriptor sbpd, Map<String, List<Object>> parameters, SchemaProvider schemaProvider) throws TypecheckException {
            String val = this.getSingleValue(sbpd, parameters);
            return val == null ? null : parseArgs(sbpd, val, schemaProvider);
        }
        
        protected abstract Object[] parseArgs(SBPropertyDescriptor sbpd, String val, SchemaProvider schemaProvider) throws TypecheckException;
	}
	
	/**
	 * Keyed by exact Class; primitive keys such as int.class match properties whose accessors use
	 * the primitive type.
	 */
	private static final Map<Class<?>,Setter> SETTER_MAP = new HashMap<Class<?>,Setter>();
	static {
        SETTER_MAP.put(int.class, new IntegerSetter());
        SETTER_MAP.put(double.class, new DoubleSetter());
        SETTER_MAP.put(long.class, new LongSetter());
        SETTER_MAP.put(boolean.class, new BooleanSetter());
        SETTER_MAP.put(String.class, new StringSetter());
        // new String[1].getClass() is String[].class, so array-typed properties get the
        // multi-valued setter.
        SETTER_MAP.put(new String[1].getClass(), new StringArraySetter());
        SETTER_MAP.put(Schema.class, new SchemaSetter());
        SETTER_MAP.put(Timestamp.class, new TimestampSetter());
    }
	
	private static class IntegerSetter extends SingleValueSetter {
        protected Object[] parseArgs(SBPropertyDescriptor sbpd, String val, SchemaProvider schemaProvider) throws TypecheckException {
            Object[] args;

            try {
                // new Integer throws for non-decimal text or values outside int range, for example
                // "3000000000"; the cause is not attached to the TypecheckException.
                args = new Object[] { new Integer(val) };
            } catch (Exception ex) {
                throw new TypecheckException("Exception converting parameter \"" + sbpd.getName() + "\" with value \"" 
                        + val + "\" to an integer");
            }

            return args;
        }
	}
	
	private static class DoubleSetter extends SingleValueSetter {
	    protected Object[] parseArgs(SBPropertyDescriptor sbpd, String val, SchemaProvider schemaProvider) throws TypecheckException {
            Object[] args;

            try {
                // Double.valueOf trims surrounding whitespace and accepts forms such as "1e3" and
                // "NaN".
                args = new Object[] { Double.valueOf(val) };
            } catch (Exception ex) {
                throw new TypecheckException("Exception converting parameter \"" + sbpd.getName() + "\" with value \"" 
                        + val + "\" to a double");
            }

            return args;
        }
	}
	
	private static class LongSetter extends SingleValueSetter {
	    protected Object[] parseArgs(SBPropertyDescriptor sbpd, String val, SchemaProvider schemaProvider) throws TypecheckException {
            Object[] args;

            try {
                // The text goes through Util.stripTrailingL before parsing; any parse failure,
                // including a value beyond long range, becomes a TypecheckException without its
                // cause.
                args = new Object[] { new Long(Util.stripTrailingL(val)) };
            } catch (Exception ex) {
                throw new TypecheckException("Exception converting parameter \"" + sbpd.getName() + "\" with value \"" 
                        + val + "\" to a long");
            }

            return args;
        }
	}

	private static class BooleanSetter extends SingleValueSetter {
	    protected Object[] parseArgs(SBPropertyDescriptor sbpd, String val, SchemaProvider schemaProvider) throws TypecheckException {
            Object[] args;

            try {
                // Boolean.valueOf does not throw: "true" in any letter case gives true, and every
                // other string, such as "yes", gives false.
                args = new Object[] { Boolean.valueOf(val) };
            } catch (Exception ex) {
                throw new TypecheckException("Exception converting parameter \"" + sbpd.getName() + "\" with value \"" 
                        + val + "\" to a boolean");
            }

            return args;
        }
	}
	
	private static class StringSetter extends SingleValueSetter {
        protected Object[] parseArgs(SBPropertyDescriptor sbpd, String val, SchemaProvider schemaProvider) throws TypecheckException {
            // The text is passed through unchanged, so an empty string is a valid value.
            return new Object[] { val };
        }
	}
	
	private static class TimestampSetter extends SingleValueSetter {
        protected Object[] parseArgs(SBPropertyDescriptor sbpd, String val, SchemaProvider schemaProvider) throws TypecheckException {
            Object[] args;

            try {
                args = new Object[] { Timestamp.fromString(val) };
            } catch (Exception ex) {
                throw new TypecheckException("Exception converting parameter \"" + sbpd.getName() + "\" with value \"" 
                        + val + "\" to a timestamp");
            }

            return args;
        }
	}
	
	private static class SchemaSetter extends SingleValueSetter {
        protected Object[] parseArgs(SBPropertyDescriptor sbpd, String val, SchemaProvider schemaProvider) throws TypecheckException {
            Schema res;

            // A leading '<' marks an inline XML schema; anything else is a schema name
            if (val.startsWith("<")) {
                try {
                    // The inline schema is built with the platform's native byte order, and the
                    // provider is passed on to SchemaUtil.createSchema.
                    res = SchemaUtil.createSchema(val, ByteOrder.nativeOrder(), schemaProvider);
                } catch (Exception e) {
                    throw new TypecheckException("Exception converting parameter \"" + sbpd.getName() + "\" with value \"" 
                            + val + "\" to a schema", e);
                }
            } else {
                // Any value not starting with '<' is resolved as a name through the caller's
                // provider.
                res = schemaProvider.getNamedSchema(val);

                if (res == null) {
                    // MessageFormat index {1} is the parameter name and {0} the schema name,
                    // matching the argument order val, name.
                    throw new TypecheckException(MessageFormat.format("Exception converting parameter \"{1}\": Could not find named schema: \"{0}\"", val, sbpd.getName()));
                }
            }

            assert res != null;
            return new Object[] { res };
        }
	}
	
	private static class StringArraySetter extends Setter {
        /**
         * Unlike the scalar setters, any number of values is accepted, including none. They are
         * wrapped as a single String[] inside the args array, so invoke passes one array argument
         * instead of spreading the elements.
         */
        protected Object[] getArgs(SBPropertyDescriptor sbpd, Map<String, List<Object>> parameters, SchemaProvider schemaProvider) throws TypecheckException {
            List<Object> vals = sbpd.getParamValues(parameters);
            if (vals == null && sbpd.isRequired()) {
                // Lists the keys still left in the map on standard error before failing.
                System.err.println("params: " + parameters.keySet());
                throw new TypecheckException("Required parameter \"" + sbpd.getName() + "\" has not been specified");
            }

            return vals == null ? null : new Object[] { vals.toArray(new String[vals.size()]) };
        }
        
        public String getValue(SBPropertyDescriptor sbProp, Parameterizable propBean) throws TypecheckException {
            // Array properties have no scalar form, so callers must use getValues.
            throw new TypecheckException("called scalar getValue on StringArray property " + sbProp.getName());
        }

        public String[] getValues(SBPropertyDescriptor sbProp, Parameterizable propBean) throws TypecheckException {
            try {
                // Returns the bean's array as the read method gives it; a null from the read
                // method is returned as null.
                return (String[]) sbProp.getReadMethod().invoke(propBean, (Object[]) null);
            } catch (Exception ex) {
                throw new TypecheckException("Exception getting the value of the \"" + sbProp.getName() + "\" parameter", ex);
            }
        }
	}
}
