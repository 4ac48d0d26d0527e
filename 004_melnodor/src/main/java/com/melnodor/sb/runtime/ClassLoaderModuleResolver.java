package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds modules as resources of a class loader, under an optional resource directory (for example
 * an application shipped inside a jar).
 */
public class ClassLoaderModuleResolver implements ModuleResolver {

    private final ClassLoader loader;
    private final String prefix;
    private final Set<String> modulesFound = new LinkedHashSet<String>();

    /**
     * @param loader the class loader whose resources hold the modules
     * @param resourceDirectory resource directory of the modules, "/"-separated; null or empty for
     *            the root
     */
    public ClassLoaderModuleResolver(ClassLoader loader, String resourceDirectory) {
        this.loader = loader;
        String p = resourceDirectory == null ? "" : resourceDirectory.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (!p.isEmpty() && !p.endsWith("/")) {
            p = p + "/";
        }
        this.prefix = p;
    }

    private String resourceName(String name) {
        String n = name.replace('\\', '/');
        // a name that already carries the resource directory is used as it is
        if (!prefix.isEmpty() && n.startsWith(prefix)) {
            return n;
        }
        while (n.startsWith("/")) {
            n = n.substring(1);
        }
        return prefix + n;
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        String resource = resourceName(name);
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) {
            throw new ModuleNotFoundException(name, Location.NOWHERE);
        }
        try {
            byte[] text = in.readAllBytes();
            modulesFound.add(name);
            return new RunnableText(text, name);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        } finally {
            Util.close(in);
        }
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        URL url = loader.getResource(resourceName(name));
        if (url == null || !"file".equals(url.getProtocol())) {
            throw new ModuleNotFoundException(name, Location.NOWHERE);
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(url.getPath());
        }
    }

    @Override
    public Set<String> modulesFound() {
        return Collections.unmodifiableSet(modulesFound);
    }

    @Override
    public List<File> getModuleSearchPath() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "ClassLoaderModuleResolver: " + prefix;
    }
}
