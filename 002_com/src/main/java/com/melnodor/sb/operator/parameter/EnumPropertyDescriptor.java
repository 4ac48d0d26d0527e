package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.SchemaUtil.SchemaProvider;
import com.melnodor.sb.operator.TypecheckException;

import java.beans.IntrospectionException;
import java.util.Arrays;

/**
 * An enumeration-valued operator property.
 *
 * Values are accepted only if they are one of the enumeration's legal values.
 */
public class EnumPropertyDescriptor extends SBPropertyDescriptor {
    /**
     * Legal values, matched exactly and case-sensitively by isValidValue.
     */
    private String[] _values;
    /**
     * Both constructors point this at the same array as _values, so setValues alone leaves it
     * holding the old array.
     */
    private String[] _valuesXMLName;

    /**
     * Used for prototype-style enumeration properties, where the method names
     * can be predetermined from the property name.
     *
     * @param propertyName The name of the property.
     * @param beanClass The bean class holding the property.
     * @param values The legal values of the enumeration property.
     * @throws IntrospectionException if the information provided is inadequate.
     */
    public EnumPropertyDescriptor(String propertyName, Class<?> beanClass, String[] values) throws IntrospectionException {
        super(propertyName, beanClass);
        this._values = values;
        this._valuesXMLName = values;  // default implementation is one-to-one
    }

    /**
     * General constructor for enumeration properties.
     *
     * @param propertyName The name of the property.
     * @param beanClass The bean class holding the property.
     * @param readMethodName The name of the property's read method.
     * @param writeMethodName The name of the property's write method.
     * @param values The legal values of the enumeration property.
     * @throws IntrospectionException if the information provided is inadequate.
     */
    public EnumPropertyDescriptor(String propertyName, Class<?> beanClass,
            String readMethodName, String writeMethodName, String[] values)
            throws IntrospectionException {
        super(propertyName, beanClass, readMethodName, writeMethodName);
        this._values = values;
        this._valuesXMLName = values; //default implementation is one-to-one
    }

    /**
     * Uses String.equals, so with values {"Yes","No"} the value "yes" is rejected.
     */
    boolean isValidValue(String val) {
		return Arrays.asList(_values).contains(val);
	}

	public String[] getValues() {
		return _values;
	}

	public void setValues(String[] values) {
		this._values = values;
	}

	public String[] getValuesXMLName() {
		return _valuesXMLName;
	}

	public void setValuesXMLName(String[] valuesXMLName) {
		this._valuesXMLName = valuesXMLName;
	}

	@Override
    protected Setter getSetter() throws TypecheckException {
		// Enum properties skip the type-keyed SETTER_MAP; each call returns a new setter that
		// reads this descriptor's current _values.
		return new EnumSetter();
	}

    class EnumSetter extends SingleValueSetter {
    	@Override
        protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaProvider schemaProvider) throws TypecheckException {
    		// Checks against the outer descriptor's values and name, not the pd argument.
    		if(!isValidValue(val))
    			throw new TypecheckException("Invalid enumeration value for property " + getName() + "; got '" + val
                        + "' expected: " + Arrays.asList(_values));
    		// An accepted value goes to the write method unchanged, as a String.
    		return new Object[] { val };
    	}
    }
}
