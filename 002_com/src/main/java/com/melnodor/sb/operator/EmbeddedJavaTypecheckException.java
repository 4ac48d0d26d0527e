package com.melnodor.sb.operator;

/**
 * A TypecheckException that indicates the exception was thrown by implementer supplied Java code, which
 * may be embedded within code supplied by StreamBase.
 * <p>
 * You can specify the detail location to be shown to the user by calling {@link #setDetailLocation(String)}.
 * If this detail location is null, the location of the element is undetermined, though the location
 * may be provided elsewhere.
 */
public class EmbeddedJavaTypecheckException extends TypecheckException
{
	/**
	 * Null until setDetailLocation is called. Null means the location is not determined by this
	 * exception.
	 */
	private String detailLocation;

	/**
	 * There is only a message-and-cause constructor, so the exception raised by the implementer's
	 * code is always kept as the cause.
	 */
	public EmbeddedJavaTypecheckException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Returns a string that describes the location of this element.
	 * The location may be null, if unknown.
	 * 
	 * @return The detail location.
	 */
	public String getDetailLocation()
	{
		return detailLocation;
	}

	/**
	 * Sets a string that describes the location of this element.
	 * The location may be null, if unknown.
	 * 
	 * @param detailLocation The detail location.
	 */
	public void setDetailLocation(String detailLocation)
	{
		this.detailLocation = detailLocation;
	}
}
