package com.melnodor.sb.operator.internal;

import com.melnodor.sb.operator.TypecheckException;

/**
 * Thrown when a dynamic property of an operator cannot be resolved, either
 * because its name does not match a property or because its value cannot be
 * substituted.
 */
public class PropertyAssignmentException extends TypecheckException{
	private String prop;
	/**
	 * Stored as given; no constructor checks it against the TYPE_ constants.
	 */
	private byte type;
	
	public static final byte TYPE_NAME = 1;
	public static final byte TYPE_VALUE = 2; 
	/**
	 * Bit flags: 1 | 2 is 3, so (type & TYPE_NAME) != 0 holds for both TYPE_NAME and TYPE_BOTH.
	 */
	public static final byte TYPE_BOTH =  TYPE_NAME | TYPE_VALUE;
	
	/**
	 * @param message 
	 * @param prop the dynamic property that failed to be successfully typechecked. 
	 * @param type the type of assignment. must be one of {@link PropertyAssignmentException#TYPE_NAME TYPE_NAME} - the property provided on Component 'prop' was not matched to any existing user-defined property, or {@link PropertyAssignmentException#TYPE_VALUE TYPE_VALUE}, one of the dynamic properties could NOT be substituted with some actual value.
	 */
	public PropertyAssignmentException(String message, String prop, byte type){
		super(message);
		this.prop = prop;
		this.type = type;
	}
	
	public PropertyAssignmentException(String message, String prop){
		// Constructors without a type default to TYPE_BOTH.
		this(message, prop, PropertyAssignmentException.TYPE_BOTH);
	}

	/**
	 * @param message
	 * @param cause
	 * @param prop the dynamic property that failed to be successfully typechecked. 
	 * @param type the type of assignment. must be one of {@link PropertyAssignmentException#TYPE_NAME TYPE_NAME} - the property provided on Component 'prop' was not matched to any existing user-defined property, or {@link PropertyAssignmentException#TYPE_VALUE TYPE_VALUE}, one of the dynamic properties could NOT be substituted with some actual value.
	 */
	public PropertyAssignmentException(String message, Throwable cause, String prop, byte type){
		super(message, cause);
		this.prop = prop;
		this.type = type;
	}

	public PropertyAssignmentException(String message, Throwable cause, String prop){
		this(message, cause, prop, PropertyAssignmentException.TYPE_BOTH);
	}	
	
	/**
	 * @param cause
	 * @param prop the dynamic property that failed to be successfully typechecked. 
	 * @param type the type of assignment. must be one of {@link PropertyAssignmentException#TYPE_NAME TYPE_NAME} - the property provided on Component 'prop' was not matched to any existing user-defined property, or {@link PropertyAssignmentException#TYPE_VALUE TYPE_VALUE}, one of the dynamic properties could NOT be substituted with some actual value.
	 */
	public PropertyAssignmentException(Throwable cause, String prop, byte type){
		super(cause);
		this.prop = prop;
		this.type = type;
	}

	public PropertyAssignmentException(Throwable cause, String prop){
		this(cause, prop, PropertyAssignmentException.TYPE_BOTH);
	}	
	
	/** 
	 * Wraps a PropertyAssignmentException with an added calling context message, keeping its property and failure type.
	 */
	public PropertyAssignmentException(String message, PropertyAssignmentException cause){
		// Copies the property and failure type from cause and keeps cause as the underlying
		// Throwable. A null cause throws NullPointerException here.
		this(message, cause, cause.getProperty(), cause.getPropertyAssignmentFailureType());
	}

	public String getProperty(){
		return this.prop;
	}
	
	public byte getPropertyAssignmentFailureType(){
		return this.type;
	}
}
