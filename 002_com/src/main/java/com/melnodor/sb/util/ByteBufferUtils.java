package com.melnodor.sb.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helpers for NIO byte buffers.
 */
public class ByteBufferUtils {

    /** At most this many bytes are shown by {@link #dump(ByteBuffer)}. */
    private static final int DUMP_LIMIT = 64;

    private ByteBufferUtils() {
    }

    /**
     * A heap buffer in native byte order.
     */
    public static ByteBuffer allocate(int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
    }

    /**
     * A larger buffer of the same kind (direct or heap) and byte order, holding the bytes written
     * so far, with the same position and a limit at its new capacity.
     *
     * @param buffer a buffer in write mode: the bytes before its position are kept
     */
    public static ByteBuffer grow(ByteBuffer buffer, int newCapacity) {
        ByteBuffer grown = buffer.isDirect() ? ByteBuffer.allocateDirect(newCapacity) : ByteBuffer.allocate(newCapacity);
        grown.order(buffer.order());
        ByteBuffer old = buffer.duplicate();
        old.flip();
        grown.put(old);
        return grown;
    }

    /**
     * Position, limit, capacity and the first bytes between position and limit, in hex.
     */
    public static String dump(ByteBuffer buffer) {
        int n = Math.min(buffer.remaining(), DUMP_LIMIT);
        return Msg.format("[pos={0,number,#} lim={1,number,#} cap={2,number,#} {3}{4}]", buffer.position(), buffer.limit(), buffer.capacity(),
                Util.toHexString(buffer, 0, n), n < buffer.remaining() ? "..." : "");
    }
}
