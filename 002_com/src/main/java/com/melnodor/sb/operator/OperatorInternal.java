package com.melnodor.sb.operator;

import com.melnodor.sb.operator.internal.OperatorCaretaker;

/**
 * This class exists only so Operator can hide internal methods but still expose them to classes that should see them.
 */
public final class OperatorInternal {

	/**
	 * Forwards to package-private members so internal code outside this package can reach them.
	 */
	public static void setCaretaker(Operator op, OperatorCaretaker oc)
	{
		op.setCaretaker(oc);
	}

	public static int getState(Operator op) {
		return op.getState();
	}
	
}
