package com.melnodor.sb.operator;

/**
 * An exception to note a duplicated field during type-check.
 */
public class DuplicateFieldException extends TypecheckException {

	/**
	 * A TypecheckException subclass, so handlers that catch type-check failures also catch
	 * duplicated fields.
	 */
	public DuplicateFieldException(String a_message) {
		super(a_message);
	}

	public DuplicateFieldException(String a_message, Throwable a_cause) {
		super(a_message, a_cause);
	}

	public DuplicateFieldException(Throwable a_cause) {
		super(a_cause);
	}

}
