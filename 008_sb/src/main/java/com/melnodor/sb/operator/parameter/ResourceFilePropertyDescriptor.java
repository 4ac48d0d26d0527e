/*
 * Adds to a bean property descriptor an optional set of allowed file names or extensions and a
 * file-or-directory hint, both set through chaining methods. allowsFileName checks a candidate
 * against the stored set without regard to case.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.HashSet;
import java.util.Set;

/**
 * A descriptor for marking Java Bean properties that represent file names
 * which require resources for operation, optionally restricted to certain
 * file names or extensions.
 */
public class ResourceFilePropertyDescriptor extends SBPropertyDescriptor
{
	public enum TypeHint
	{
		FILE, DIRECTORY
	}

	private Set<String> restrictedFileHints;
	private TypeHint type = TypeHint.FILE;

	public ResourceFilePropertyDescriptor(String propertyName, Class <?> beanClass) throws IntrospectionException
	{
		super(propertyName, beanClass);
	}

	public ResourceFilePropertyDescriptor(String propertyName, Class <?> beanClass, String readMethodName, String writeMethodName) throws IntrospectionException
	{
		super(propertyName, beanClass, readMethodName, writeMethodName);
	}

	public ResourceFilePropertyDescriptor(PropertyDescriptor pd, Class <?> beanClass) throws IntrospectionException
	{
		super(pd, beanClass);
	}

	public ResourceFilePropertyDescriptor restrictFileHints(String... restrictions)
	{
		// A call with no arguments keeps any earlier set. A call with arguments replaces it,
		// stored in lower case so the checks ignore case.
		if (restrictions.length > 0)
		{
			this.restrictedFileHints = new HashSet<>();
			for (String r : restrictions)
				this.restrictedFileHints.add(r.toLowerCase());
		}
		return this;
	}

	public boolean allowsFileName(String resourceFileName)
	{
		// With no restrictions recorded, any name is accepted.
		if (this.restrictedFileHints == null)
			return true;
		resourceFileName = resourceFileName.toLowerCase();
		for (String r : this.restrictedFileHints)
		{
			// For example, ".xml" matches "Data.XML", while "config" matches "CONFIG" but not
			// "config.txt".
			if (r.startsWith("."))
			{
				// restrictions starting with a dot are extensions
				if (resourceFileName.endsWith(r))
					return true;
			}
			else if (resourceFileName.equals(r))
				return true;
		}
		return false;
	}

	public ResourceFilePropertyDescriptor typeHint(TypeHint type)
	{
		// The hint starts as FILE and can only be replaced by a non-null value, so getType always
		// returns one.
		if (type == null)
			throw new IllegalArgumentException("null TypeHint");
		this.type = type;
		return this;
	}

	public TypeHint getType()
	{
		return this.type;
	}
}
