/*
 * Describes one attribute: its name, default value, alternate names, a bit set of serialization
 * and validation flags, and how a missing required value is reported. Each builder method sets a
 * flag in place and returns the same instance, so configuration is chained, for example new
 * Desc<>("x", 0).required().xmlAttr(). The attribute classes read these settings back through the
 * getters.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.util.Util;

import java.util.Deque;

public class Desc<T>
{
	/**
	 * Fallback reporter that looks up the Attr.Required.Error message resource with the attribute
	 * name as its argument.
	 */
	private static final RequiredAttr DEFAULT_REQUIRED_METHOD = new RequiredAttr()
	{
		@Override
		public String getRequiredMessage(String name, Deque<IrObj>visitStack)
		{
			return Messages.getString("Attr.Required.Error", name);
		}
	};

	/**
	 * Marks the attribute as required.
	 */
	public final static int REQUIRED = 1;

	/**
	 * Serialize as an XML attribute.
	 */
	public final static int XML_ATTRIBUTE = 2;

	/**
	 * Do not serialize the value to XML if the current value is the same as
	 * the default value.
	 */
	public final static int DO_NOT_SERIALIZE_DEFAULT = 4;

	/**
	 * Serialize as XML CDATA
	 */
	public final static int XML_CDATA = 8;

	/**
	 * Normalize the string as an identifier.
	 */
	public final static int IDENTIFIER = 16;

	/**
	 * Flag this as a property.
	 */
	public final static int PROPERTY = 32;

	/**
	 * Flag this Attr's desc as containing an expression.
	 */
	public final static int EXPRESSION = 64;

	private final String name;
	private T defaultValue = null;
	/**
	 * Holds the flag constants combined with OR. Each constant is a distinct power of two, so
	 * required().xmlAttr() gives 1 | 2 = 3.
	 */
	private int metadata = 0;
	/**
	 * Starts as an empty array, so callers can iterate without a null check until altNames
	 * replaces it.
	 */
	private String[] altNames = new String[0];
	/**
	 * Null until one of the required methods installs a reporter; getRequireAttr then uses the
	 * default one.
	 */
	private RequiredAttr requiredAttr;

	public Desc (String name)
	{
		this.name = name;
	}

	public Desc(String name, T defaultVal)
	{
		this.name = name;
		defaultValue = defaultVal;
	}

	public Desc<T> required()
	{
		return required(DEFAULT_REQUIRED_METHOD);
	}

	/**
	 * Builds the message from the given resource key each time it is requested, with the attribute
	 * name as its argument.
	 */
	public Desc<T> required(final String resourceString)
	{
		return required(new RequiredAttr()
		{
			@Override
			public String getRequiredMessage(String name, Deque<IrObj>visitStack)
			{
				return Messages.getString(resourceString, name);
			}
		});
	}

	public Desc<T> required(RequiredAttr req)
	{
		// Installing a reporter also sets the REQUIRED flag. No method clears a flag, so a
		// descriptor stays required once marked.
		requiredAttr = req;
		return metadata(REQUIRED);
	}

	public Desc<T> xmlAttr()
	{
		return metadata(XML_ATTRIBUTE);
	}

	public Desc<T> noSerializeDefault()
	{
		return metadata(DO_NOT_SERIALIZE_DEFAULT);
	}

	public Desc<T> xmlCData()
	{
		return metadata(XML_CDATA);
	}

	public Desc<T> identifier()
	{
		return metadata(IDENTIFIER);
	}

	public Desc<T> property()
	{
		return metadata(PROPERTY);
	}

	public Desc<T> altNames(String ... altNames)
	{
		// Replaces any earlier alternate names and stores the given array itself.
		this.altNames = altNames;
		return this;
	}

	public Desc<T> expr()
	{
		return metadata(EXPRESSION);
	}

	private Desc<T> metadata(int flag)
	{
		// Flags only accumulate, so calling the same builder method twice changes nothing.
		metadata |= flag;
		return this;
	}

	public String getName()
	{
		return name;
	}

	public String[] getAltNames()
	{
		return altNames;
	}

	public T getDefaultValue()
	{
		return defaultValue;
	}

	public boolean isRequired()
	{
		return testMask(REQUIRED);
	}

	public boolean isXmlElementAttribute()
	{
		return testMask(XML_ATTRIBUTE);
	}

	public boolean serializeDefault()
	{
		return !testMask(DO_NOT_SERIALIZE_DEFAULT);
	}

	public boolean isXmlCData()
	{
		return testMask(XML_CDATA);
	}

	public boolean isExpr()
	{
		return testMask(EXPRESSION);
	}

	public boolean isIdentifier()
	{
		return testMask(IDENTIFIER);
	}

	public boolean isProperty()
	{
		return testMask(PROPERTY);
	}

	private boolean testMask(int mask)
	{
		return (metadata & mask) != 0;
	}

	public RequiredAttr getRequireAttr()
	{
		// The default reporter is listed after the custom one, so it serves when no required
		// method installed a reporter.
		return Util.coalesce(new RequiredAttr[]{requiredAttr, DEFAULT_REQUIRED_METHOD});
	}

	@Override
    public String toString()
	{
		// Tags follow in a fixed order after the name, and the PROPERTY flag shows as PARAM. A
		// required descriptor named x with no default prints "x REQ".
		String ret = getName();

		if (getDefaultValue() != null) ret += " DEF=" + Util.quote(getDefaultValue());
		if (!serializeDefault()) ret += " OMITDEF";
		if (isRequired()) ret += " REQ";
		if (isExpr()) ret += " EXPR";
		if (isIdentifier()) ret += " IDENT";
		if (isXmlElementAttribute()) ret += " XMLATTR";
		if (isXmlCData()) ret += " XMLCDATA";
		if (isProperty()) ret += " PARAM";
		return ret;
	}

}
