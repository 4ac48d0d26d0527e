/*
 * Wraps a runtime Stream so it can be listed beside other items. Both names come from the stream's
 * own name, and getImportedFrom is always null.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.runtime.Stream;

public class StreamWrapper extends AppItemWrapper implements IStreamWrapper {

    private Stream stream;

    public StreamWrapper(Stream item) {
        stream = item;
    }

    @Override
    public Stream getStream() {
        return stream;
    }

    @Override
    public String getImportedFrom() {
        return null;
    }

    @Override
    public String getName() {
        return stream.getName();
    }

    @Override
    public String getOriginalName() {
        return stream.getName();
    }

}
