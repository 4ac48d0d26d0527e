package com.melnodor.sb.operator.parameter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Adds a property descriptor lookup that reports failure as IntrospectionException.
 */
public interface SBBeanInfo extends BeanInfo
{
	/**
	 * Returns the property descriptors of this bean.
	 * 
	 * @throws IntrospectionException
	 *             if the property information cannot be provided.
	 */
	PropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException;
}
