package com.melnodor.sb.util;

import java.nio.ByteOrder;

/**
 * Constants to explicitly define the byte order of all StreamBase storage.
 */
public final class SBByteOrder
{
    private SBByteOrder()
    {
        // Donot construct me
    }

    /**
     * Returns the StreamBase byte code for the specified java.nio.ByteOrder

     * @param order a java.nio.ByteOrder enum
     * @return The corresponding StreamBase Byte ordering enum
     */
    public static int getOrder(ByteOrder order)
    {
        // Any order other than LITTLE_ENDIAN, including null, maps to BIG_ENDIAN.
        return order == ByteOrder.LITTLE_ENDIAN ? SBByteOrder.LITTLE_ENDIAN : SBByteOrder.BIG_ENDIAN;
    }

    /**
     * Returns the java.nio.ByteOrder for the given byte order
     *
     * @param order a byte code representing the byte order
     * @return the ByteOrder enum that corresponds to the given byte order value
     */
    public static ByteOrder getOrder(int order)
    {
        // With assertions disabled, any code other than LITTLE_ENDIAN yields big-endian rather
        // than failing.
        assert order == SBByteOrder.LITTLE_ENDIAN || order == SBByteOrder.BIG_ENDIAN;
        return order == SBByteOrder.LITTLE_ENDIAN ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    /**
     * Represents bytes written in little endian order
     */
    public final static int LITTLE_ENDIAN = 0;
    /**
     * Represents byte written in big endian order.
     */
    public final static int BIG_ENDIAN = 1;
}
