/*
 * Keeps same-indexed arrays of located names, values and aux strings under one value name. Callers
 * can read them by index, as fixed-size lists, as an insertion-ordered map or as a printable
 * string. The constructor requires names and values to have equal length, and size() counts the
 * names.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class ParamMap implements LocatedItem
{
	private final LocatedString[] names;
	private final LocatedString[] values;
	private final LocatedString[] auxes;
	private final String valueName;
	
	/**
	 * The fields are set before the length check, so 2 names with 3 values throws
	 * IllegalArgumentException.
	 */
	public ParamMap(String valueName, LocatedString[] names, LocatedString[] values, LocatedString[] auxes)
	{
		this.names = names;
		this.values = values;
		this.auxes = auxes;
		this.valueName = valueName;
		if (names.length != values.length)
		{
			throw new IllegalArgumentException(Msg.format("names and values are different lengths")); //$NON-NLS-1$
		}
	}

	public LocatedString getKey(int index)
	{
		return names[index];
	}
	
	public LocatedString getValue(int index)
	{
		return values[index];
	}

	public LocatedString getAux(int index) 
	{
		return auxes[index];
	}

	public String getValueName() 
	{
		return valueName;
	}
	
	public boolean isEmpty()
	{
		return size() == 0;
	}
	
	/**
	 * Arrays.asList gives a view backed by the array: set() writes through and add() throws.
	 */
	public List<LocatedString> keys()
	{
		return Arrays.asList(names);
	}
	
	public int size()
	{
		return names.length;
	}
	
	/**
	 * Keeps name order; a name equal to an earlier one throws, e.g. names [a,a] with values [x,y]
	 * reports a, x and y.
	 */
	public LinkedHashMap<LocatedString, LocatedString> toMap() throws TypecheckException
	{
		LinkedHashMap<LocatedString, LocatedString> map = new LinkedHashMap<LocatedString, LocatedString>();
		for (int i = 0; i < names.length; i++) 
        {
			final LocatedString prev = map.put(names[i], values[i]);
        	if (prev != null)
        	{
				throw new TypecheckException(MessageFormat.format("Duplicate name \"{0}\" for values \"{1}\" and \"{2}\"", names[i], prev, values[i])); //$NON-NLS-1$ //$NON-NLS-2$
        	}
        }
		return map;
	}
	
	public List<LocatedString> values()
	{
		return Arrays.asList(values);
	}

	public List<LocatedString> auxes() 
	{
		return Arrays.asList(auxes);
	}
	
	/**
	 * Prints valueName[n1->v1,n2->v2] without the auxes; an empty map gives valueName[].
	 */
	public String toString() 
	{
		StringBuilder result = new StringBuilder();
		result.append(valueName);
		result.append("["); //$NON-NLS-1$
		for (int i = 0; i < names.length; i++) 
		{
			if (i > 0)
			{
				result.append(","); //$NON-NLS-1$
			}
			result.append(names[i]);
			result.append("->"); //$NON-NLS-1$
			result.append(values[i]);
		}
		result.append("]"); //$NON-NLS-1$
		return result.toString();
	}
	
	/**
	 * Only the names' locations are combined.
	 */
	@Override
	public Location getLocation()
	{
		return Location.superSet(names);
	}
}
