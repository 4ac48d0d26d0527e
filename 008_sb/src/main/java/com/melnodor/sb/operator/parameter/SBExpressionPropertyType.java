package com.melnodor.sb.operator.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A mechanism for annotating SBExpression getter methods to indicate the
 * ExpressionType of the expression.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SBExpressionPropertyType
{
	/**
	 * Runtime retention lets this be read reflectively from the annotated getter method.
	 */
	public String value();
}
