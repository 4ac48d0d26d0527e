package com.melnodor.sb.adapter.webreader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A gzip stream for reading a response line by line while it is still arriving. A plain GZIPInputStream answers
 * available() with 1 until its end, so a reader decoding it keeps reading for more compressed input, and blocks,
 * although it already holds whole lines. This one answers only what can be read without waiting.
 */
class StreamingGZIPInputStream extends GZIPInputStream {

    StreamingGZIPInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    public int available() throws IOException {
        if (super.available() == 0) {
            return 0;
        }
        return inf.needsInput() ? in.available() : 1;
    }
}
