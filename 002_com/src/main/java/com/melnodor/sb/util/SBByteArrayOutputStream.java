package com.melnodor.sb.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SBByteArrayOutputStream extends ByteArrayOutputStream
{
    public SBByteArrayOutputStream()
    {
    }

    /**
     * @param size the initial size of the backing array
     */
    public SBByteArrayOutputStream(int size)
    {
        super(size);
    }

    /**
     * Returns the live backing array, not a copy. It can be longer than the written count, and
     * growth replaces it with a new array.
     */
    public byte[] getInternalBytes()
    {
        return buf;
    }

    /**
     * Moving the position forward exposes whatever bytes the array holds between the old count and
     * pos. Grown space is zero-filled. Growth at least doubles: a 32-byte buffer with pos 40
     * becomes 64, and with pos 100 becomes 100.
     */
    public void setInternalPosition(int pos)
    {
        if (buf.length < pos) {
            // make sure the array is large enough
            byte[] newbuf = new byte[Math.max(buf.length << 1, pos)];
            System.arraycopy(buf, 0, newbuf, 0, buf.length);
            buf = newbuf;
        }
        // set the internal counter
        this.count = pos;
    }

    public int getInternalPosition()
    {
        return count;
    }


    /**
     * The default implementation of this method throws
     * the IOException, however, since it can never be
     * fired, create this implementation which rethrows
     * the exception as runtime exception
     */
    public void write(byte[] b)
    {
        try {
            super.write(b);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
