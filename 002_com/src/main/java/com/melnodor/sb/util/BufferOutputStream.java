package com.melnodor.sb.util;

/**
 * An in-memory output stream whose buffer and write position are open to its user, who may move
 * the position back to fill in a header once the data after it is written.
 */
public class BufferOutputStream extends SBByteArrayOutputStream {

    public BufferOutputStream() {
    }

    /**
     * @param initialSize the initial size of the buffer, which grows as needed
     */
    public BufferOutputStream(int initialSize) {
        super(initialSize);
    }

    /**
     * @return the live buffer, which holds the bytes written up to {@link #getPosition()}
     */
    public byte[] getBuffer() {
        return getInternalBytes();
    }

    /**
     * @return the number of bytes written, where the next write goes
     */
    public int getPosition() {
        return getInternalPosition();
    }

    public void setPosition(int pos) {
        setInternalPosition(pos);
    }

    /**
     * Grows the buffer, if needed, so that {@code length} bytes fit after the position, which is
     * left where it is.
     */
    public void ensureSpace(int length) {
        int pos = getInternalPosition();
        setInternalPosition(pos + length);
        setInternalPosition(pos);
    }
}
