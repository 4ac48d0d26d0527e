/*
 * Describes a bean property whose choices come from an XPath expression compiled once at
 * construction, with named variables the expression reads through a resolver bound to this
 * descriptor. Callers set or clear variables with setVariable and then evaluate the expression
 * returned by getExpression. The resolver and setVariable both lock on the descriptor, so lookups
 * and updates of the shared map do not interleave. Linked property names are kept alongside for
 * callers to read.
 */
package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.util.Xml;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathVariableResolver;

public class ConfigurationChooserPropertyDescriptor extends SBPropertyDescriptor
{
	private final XPathExpression xpath;

	/**
	 * Variable values keyed by local name; the resolver reads it and setVariable writes it, both
	 * under this descriptor's lock.
	 */
	private final Map<String, String> variables = new HashMap<String, String>();

	private String[] linkedPropertyNames = new String[0];

	private XPath newXPath()
	{
		final XPath xpath = Xml.getXPath();
		xpath.setXPathVariableResolver(new XPathVariableResolver()
		{
			@Override
			public Object resolveVariable(QName variableName)
			{
				final Object ret;
				synchronized (ConfigurationChooserPropertyDescriptor.this)
				{
					ret = variables.get(variableName.getLocalPart());
				}
				// A variable with no entry resolves to the empty string instead of null, so an
				// expression that references an unset variable still gets a string.
				return ret == null ? "" : ret;
			}
		});

		return xpath;
	}

	public ConfigurationChooserPropertyDescriptor(String propertyName, String xpath, Class <?> beanClass) throws IntrospectionException, XPathExpressionException
	{
		super(propertyName, beanClass);
		// The resolver is attached before compiling and reads the map on each lookup, so it sees
		// variables set after construction.
		this.xpath = newXPath().compile(xpath);
	}

	public ConfigurationChooserPropertyDescriptor(String propertyName, String xpath, Class <?> beanClass, String readMethodName, String writeMethodName) throws IntrospectionException,
			XPathExpressionException
	{
		super(propertyName, beanClass, readMethodName, writeMethodName);
		this.xpath = newXPath().compile(xpath);
	}

	public ConfigurationChooserPropertyDescriptor(String xpath, PropertyDescriptor pd, Class <?> beanClass) throws IntrospectionException, XPathExpressionException
	{
		super(pd, beanClass);
		this.xpath = newXPath().compile(xpath);
	}

	public XPathExpression getExpression()
	{
		return this.xpath;
	}

	/**
	 * Specify properties linked to this one. A null argument leaves the current list unchanged.
	 */
	public ConfigurationChooserPropertyDescriptor setLinkedPropertyNames(String... propertyNames)
	{
		if (propertyNames != null)
			this.linkedPropertyNames = propertyNames;
		return this;
	}

	public String[] getLinkedPropertyNames()
	{
		return this.linkedPropertyNames;
	}

	public synchronized void setVariable(String name, String value)
	{
		// A null value removes the entry, so the variable reads as the empty string on its next
		// lookup.
		if (value == null)
			this.variables.remove(name);
		else
			this.variables.put(name, value);
	}

}
