/*
 * Narrows the string-list enumeration property to a Java enum type, storing the constants' string
 * forms as the accepted values and turning input strings into real constants. The allowed values
 * come from every constant of the enum class, from an explicit subset of options, or from an
 * EnumSet. The setter then checks each parsed constant against that list.
 */
package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EnumSet;

public class JavaEnumPropertyDescriptor<T extends Enum<T>> extends EnumPropertyDescriptor
{
	private final Class<T> enumClass;

	public JavaEnumPropertyDescriptor( String propertyName, Class<?> beanClass, Class<T> enumClass ) throws IntrospectionException
	{
		super(propertyName, beanClass, Util.toStrings(enumClass.getEnumConstants()) );
		this.enumClass = enumClass;
	}

	@SafeVarargs
	public JavaEnumPropertyDescriptor( String propertyName, Class<?> beanClass, Class<T> enumClass, T... validOptions ) throws IntrospectionException
	{
		// No options, or an array that Util.isEmpty treats as empty, means every constant is
		// allowed; for an enum {A, B, C} given the option B, only B's string form is accepted.
		super(propertyName, beanClass, Util.isEmpty( validOptions ) ? Util.toStrings( enumClass.getEnumConstants() ) : Util.toStrings( validOptions ) );
		this.enumClass = enumClass;

	}


	/**
	 * Creates a JavaEnumPropertyDescriptor with a custom set of valid values.
	 */
	public JavaEnumPropertyDescriptor( String propertyName, Class<?> beanClass, EnumSet<T> valueSet )
		throws IntrospectionException, IllegalArgumentException
	{
		super(propertyName, beanClass, Util.toStrings(valueSet.toArray()));
		// An empty set is refused because there is no element to take the enum class from. The
		// declaring class is used so that constants with their own bodies still give the enum
		// type.
		if (valueSet.size() == 0)
			throw new IllegalArgumentException("ValueSet must not be empty");
		else
			this.enumClass = valueSet.iterator().next().getDeclaringClass();
	}


	public Class<T> getEnumClass()
	{
		return enumClass;
	}

	@Override
	protected Setter getSetter() throws TypecheckException
	{
		return new EnumSetter();
	}

	private class EnumSetter extends SBPropertyDescriptor.SingleValueSetter
	{
		@Override
		protected Object[] parseArgs( SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider )
			throws TypecheckException
		{
			// A null default makes a null result mean the string named no constant. A constant
			// left out of the descriptor's values is refused as well.
			T t = Util.extractEnum( enumClass, val, null );
			if ( t == null || !isValidValue( t.toString() ) )
				throw new TypecheckException(MessageFormat.format("Invalid enumeration value for property {0}; got ''{1}'' expected: {2}", 
						getName(), val, Arrays.asList(JavaEnumPropertyDescriptor.this.getValues())));
			// The parsed constant, not the input string, is handed on, so the argument is of the
			// enum type.
			return new Object[] { t };
		}
	}
}
