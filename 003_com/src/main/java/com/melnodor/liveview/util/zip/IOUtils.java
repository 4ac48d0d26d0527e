package com.melnodor.liveview.util.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying for the zip utilities.
 */
public class IOUtils
{
    private IOUtils()
    {
    }

    /**
     * Copies the rest of the input to the output; neither is closed.
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException
    {
        return in.transferTo(out);
    }
}
