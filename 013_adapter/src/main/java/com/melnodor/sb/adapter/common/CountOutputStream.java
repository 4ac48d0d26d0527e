package com.melnodor.sb.adapter.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that counts the bytes written through it to the stream it wraps, so a writer can tell
 * how large its output has grown without asking the file.
 */
public class CountOutputStream extends FilterOutputStream {
    private long count = 0;

    public CountOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        ++count;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    /**
     * @return the number of bytes written since this stream was made
     */
    public long getCount() {
        return count;
    }
}
