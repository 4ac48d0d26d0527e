/*
 * Holds a name with a left and a right located string, and lets callers pick either side by
 * position, where 0 is left and 1 is right.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

public final class ParamLeftRight
{
	private final LocatedString name;
	private final LocatedString left;
	private final LocatedString right;
	
	public ParamLeftRight(LocatedString name, LocatedString left, LocatedString right)
	{
		this.name = name;
		this.left = left;
		this.right = right;
	}
	
	/**
	 * Any index other than 0 or 1, such as 2 or -1, throws IllegalArgumentException.
	 */
	public LocatedString get(int i) 
	{
		if (i == 0)
		{
			return getLeft();
		}
		else if (i == 1)
		{
			return getRight();
		}
		
		throw new IllegalArgumentException(Msg.format(com.melnodor.sb.operators.Messages.getString("JoinGenerator.IllegalArgumentInternalError"), new Integer(i))); //$NON-NLS-1$
	}

	public LocatedString getLeft() 
	{
		return this.left;
	}

	public LocatedString getName() 
	{
		return this.name;
	}
	
	public LocatedString getRight()
	{
		return this.right;
	}
}
