package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Finds the text of a module (an EventFlow or StreamSQL application) by name.
 */
public interface ModuleResolver {

    /**
     * @param name the module name, as written in a module reference (for example "sub.sbapp")
     * @return the module text
     * @throws ModuleNotFoundException when this resolver has no module of that name
     */
    RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException;

    /**
     * @return the file holding the named module
     * @throws ModuleNotFoundException when this resolver has no module of that name
     */
    File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException;

    /** Names of the modules this resolver has found so far. */
    Set<String> modulesFound();

    /** The directories this resolver searches, in search order. */
    List<File> getModuleSearchPath();
}
