package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;

import java.util.Deque;

/**
 * Treat an attributes as required, and associate an error message with a missing attribute error.
 */
public interface RequiredAttr {
	/**
	 * Provides the error message for a missing attribute.
	 * @param name Attribute name.
	 * @param visitStack Visit stack.
	 * @return String error message.
	 */
    public String getRequiredMessage(String name, Deque<IrObj> visitStack);
}
