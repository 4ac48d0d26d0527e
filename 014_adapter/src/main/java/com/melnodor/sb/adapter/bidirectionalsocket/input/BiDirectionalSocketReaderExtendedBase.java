package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.adapter.bidirectionalsocket.transform.BaseDataTransformer;

/**
 * Base class for extended types of socket adapter inputs.
 */
public abstract class BiDirectionalSocketReaderExtendedBase extends BiDirectionalSocketReader {

	/**
	 * ByteOrder is kept as text in dataTransformerSettings. Only the exact value "little-endian"
	 * gives LITTLE_ENDIAN; any other stored text gives BIG_ENDIAN.
	 */
	public BaseDataTransformer.ByteOrderEnum getByteOrder()
	{
		return dataTransformerSettings.get("ByteOrder").equals("little-endian") ? 
					BaseDataTransformer.ByteOrderEnum.LITTLE_ENDIAN : BaseDataTransformer.ByteOrderEnum.BIG_ENDIAN;
	}
	
	/**
	 * Sets the byte order used by the data transformer when converting data
	 * @param byteOrder
	 * 		Possible values are LITTLE_ENDIAN and BIG_ENDIAN
	 */
	public void setByteOrder(BaseDataTransformer.ByteOrderEnum byteOrder)
	{
		dataTransformerSettings.put("ByteOrder", 
				byteOrder.equals(BaseDataTransformer.ByteOrderEnum.LITTLE_ENDIAN) ?
						"little-endian" : "big-endian");
	}
	
	/**
	 * BufferSize is kept as a decimal string. A value that does not parse as an int throws
	 * NumberFormatException here.
	 */
	public int getBufferSize()
	{
		return new Integer(dataTransformerSettings.get("BufferSize"));
	}	
	
	/**
	 * Sets the size of the buffer used when reading or writing
	 * data to the socket.
	 * @param bufferSize
	 * 		Size in bytes of the buffer.
	 */
	public void setBufferSize(int bufferSize)
	{
		dataTransformerSettings.put("BufferSize", new Integer(bufferSize).toString());
	}	
}
