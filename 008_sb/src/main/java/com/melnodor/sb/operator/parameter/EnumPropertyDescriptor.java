/*
 * Describes a bean property limited to a fixed list of strings, and supplies a setter that refuses
 * any other string before it is passed on. Both lists start as the same array given to the
 * constructor. setValues changes what the setter accepts, while setValuesXMLName changes only the
 * XML-side names.
 */
package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.beans.IntrospectionException;
import java.util.Arrays;

public class EnumPropertyDescriptor extends SBPropertyDescriptor
{
    private String[] _values;
    private String[] _valuesXMLName;

    public EnumPropertyDescriptor(String propertyName, Class<?> beanClass, String[] values) throws IntrospectionException
    {
        super(propertyName, beanClass);
        this._values = values;
        this._valuesXMLName = values;
    }

    public EnumPropertyDescriptor(String propertyName, Class<?> beanClass, String readMethodName, String writeMethodName, String[] values) throws IntrospectionException
    {
        super(propertyName, beanClass, readMethodName, writeMethodName);
        this._values = values;
        this._valuesXMLName = values;
    }

    /**
     * Exact, case-sensitive match against the current values: with values {"asc","desc"}, "desc"
     * passes and "DESC" fails.
     */
    boolean isValidValue(String val)
    {
        return Arrays.asList(_values).contains(val);
    }

    public String[] getValues()
    {
		return this._values;
    }


	public void setValues( String[] values )
	{
		this._values = values;
	}

    public String[] getValuesXMLName()
    {
        return this._valuesXMLName;
    }


	public void setValuesXMLName( String[] valuesXMLName )
	{
		this._valuesXMLName = valuesXMLName;
	}

	@Override
	protected Setter getSetter() throws TypecheckException
	{
		return new EnumSetter();
	}

	private class EnumSetter extends SBPropertyDescriptor.SingleValueSetter
	{
		@Override
		protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException
		{
			// The error lists the accepted values so the message shows what would have passed. A
			// valid string goes on unchanged as the single argument.
			if( isValidValue( val ) == false )
				throw new TypecheckException("Invalid enumeration value for property " + getName() + "; got '" + val +
				"' expected: " + Arrays.asList(_values));
			return new Object[] { val };
		}
	}
}
