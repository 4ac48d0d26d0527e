/*
 * Marks a bean property that names a Java type and records whether a class or an interface is
 * expected. The three constructors mirror those of the base descriptor and only add that choice.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * A PropertyDescriptor for holding references to Java types.
 */
public class JavaTypePropertyDescriptor extends SBPropertyDescriptor
{
	private final TypeChoice type;


	/**
	 * The choice of this property; either a class or an interface reference.
	 */
	public enum TypeChoice
	{
		CLASSES,
		INTERFACES;

		@Override
		public String toString()
		{
            // The printed forms differ from the constant names, so name() gives "CLASSES" while
            // toString() gives "Class".
            if (this == CLASSES)
				return "Class";
            else if (this == INTERFACES)
				return "Interface";
			return super.toString();
		}
	}


	public TypeChoice getType()
	{
		return type;
	}


	public JavaTypePropertyDescriptor(String propertyName, TypeChoice type, Class <?> beanClass) throws IntrospectionException
	{
		super(propertyName, beanClass);
		this.type = type;
	}


	public JavaTypePropertyDescriptor(String propertyName, TypeChoice type, Class <?> beanClass, String readMethodName, String writeMethodName) throws IntrospectionException
	{
		super(propertyName, beanClass, readMethodName, writeMethodName);
		this.type = type;
	}


	public JavaTypePropertyDescriptor(TypeChoice type, PropertyDescriptor pd, Class <?> beanClass) throws IntrospectionException
	{
		super(pd, beanClass);
		this.type = type;
	}
}
