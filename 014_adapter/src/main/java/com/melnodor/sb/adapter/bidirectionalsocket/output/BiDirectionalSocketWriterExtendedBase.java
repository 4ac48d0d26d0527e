package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.adapter.bidirectionalsocket.transform.BaseDataTransformer;

/**
 * Base class for extended types of socket adapter outputs: the transformer class is fixed by the
 * subclass, and byte order and buffer size are kept in dataTransformerSettings.
 */
public abstract class BiDirectionalSocketWriterExtendedBase extends BiDirectionalSocketWriter {

	/**
	 * Only the exact stored text "little-endian" gives LITTLE_ENDIAN; any other gives BIG_ENDIAN.
	 */
	public BaseDataTransformer.ByteOrderEnum getByteOrder()
	{
		return BaseDataTransformer.BYTE_ORDER_LITTLE_ENDIAN.equals(dataTransformerSettings.get(BaseDataTransformer.BYTE_ORDER_PROPERTY_NAME)) ?
					BaseDataTransformer.ByteOrderEnum.LITTLE_ENDIAN : BaseDataTransformer.ByteOrderEnum.BIG_ENDIAN;
	}

	/**
	 * Sets the byte order used by the data transformer when converting data
	 * @param byteOrder
	 * 		Possible values are LITTLE_ENDIAN and BIG_ENDIAN
	 */
	public void setByteOrder(BaseDataTransformer.ByteOrderEnum byteOrder)
	{
		dataTransformerSettings.put(BaseDataTransformer.BYTE_ORDER_PROPERTY_NAME,
				byteOrder == BaseDataTransformer.ByteOrderEnum.LITTLE_ENDIAN ?
						BaseDataTransformer.BYTE_ORDER_LITTLE_ENDIAN : BaseDataTransformer.BYTE_ORDER_BIG_ENDIAN);
	}

	/**
	 * BufferSize is kept as a decimal string.
	 */
	public int getBufferSize()
	{
		return Integer.parseInt(dataTransformerSettings.get(BaseDataTransformer.BUFFER_SIZE_PROPERTY_NAME));
	}

	/**
	 * Sets the size of the buffer used when writing data to the socket.
	 * @param bufferSize
	 * 		Size in bytes of the buffer.
	 */
	public void setBufferSize(int bufferSize)
	{
		dataTransformerSettings.put(BaseDataTransformer.BUFFER_SIZE_PROPERTY_NAME, Integer.toString(bufferSize));
	}
}
