/*
 * Builds property descriptors that carry an input port number, which marks the property as an
 * expression. The three constructors mirror the base class's forms, and each stores the port in
 * the inherited field that isExpression and getExpressionInputPort read.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SBExpressionPropertyDescriptor extends SBPropertyDescriptor {


	public SBExpressionPropertyDescriptor(String propertyName,
			Class<?> beanClass, String readMethodName, String writeMethodName,
			int expressionInputPort) throws IntrospectionException {
		super(propertyName, beanClass, readMethodName, writeMethodName);
		// Passing NOT_AN_EXPRESSION (-1) here makes isExpression return false, as for a plain
		// property.
		_expressionInputPort = expressionInputPort;
	}

	public SBExpressionPropertyDescriptor(String propertyName,
			Class<?> beanClass, int expressionInputPort)
			throws IntrospectionException {
		super(propertyName, beanClass);
		_expressionInputPort = expressionInputPort;
	}

	public SBExpressionPropertyDescriptor(PropertyDescriptor pd,
			Class<?> beanClass, int expressionInputPort)
			throws IntrospectionException {
		super(pd, beanClass);
		_expressionInputPort = expressionInputPort;
	}

}
