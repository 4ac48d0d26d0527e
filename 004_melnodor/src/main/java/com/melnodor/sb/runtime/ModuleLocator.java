package com.melnodor.sb.runtime;

import java.net.URI;

/**
 * Some {@link ModuleResolver}s are capable of actually locating a module.
 */
public interface ModuleLocator extends ModuleResolver {

    /**
     * Locate a module and return its URI.
     * @param name is the name of a module
     * @return the URI of the module.
     * @throws ModuleNotFoundException when the module cannot be found.
     */
    public URI locateModule(String name) throws ModuleNotFoundException;

}
