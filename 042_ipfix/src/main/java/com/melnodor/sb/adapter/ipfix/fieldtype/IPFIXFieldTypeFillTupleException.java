/*
 * Carries the field name and field type of a failed decode and builds its message from them when
 * asked.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.util.Msg;

public class IPFIXFieldTypeFillTupleException extends Exception {
	private static final long serialVersionUID = 8340670621051887904L;
	
	private String fieldName;
	private IPFIXFieldType ipfixFieldType;
	
	public IPFIXFieldTypeFillTupleException(String fieldName, IPFIXFieldType ipfixFieldType) {
		this.fieldName = fieldName;
		this.ipfixFieldType = ipfixFieldType;
	}
	
	public String toString() {
		return Msg.format("Fill Tuple Exception on field {0} with data type {1}", fieldName, ipfixFieldType.getName());
	}

	/**
	 * No message is passed to the superclass, so getMessage is overridden to return the formatted
	 * text instead of null.
	 */
	public String getMessage() {
		return toString();
	}
	
}
