package com.melnodor.sb.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens "jar:" URLs of resources in application archives without the JVM's jar file cache, so
 * that a temporary archive can be closed and deleted when its container is removed.
 */
public class JarStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        URLConnection c = new URL(u.toExternalForm()).openConnection();
        c.setUseCaches(false);
        return c;
    }
}
