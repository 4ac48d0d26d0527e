/*
 * Implements ModuleResolver so that every lookup fails: both find methods throw
 * ModuleNotFoundException with no source location, and the listing methods return empty immutable
 * collections.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Location;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A module resolver that resolves nothing.
 */
public class EmptyModuleResolver implements ModuleResolver
{

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException,
            StreamBaseException
    {
        // Location.NOWHERE is passed because the failure has no place in a source file to point
        // to.
        throw new ModuleNotFoundException(name, Location.NOWHERE);
    }

    @Override
    public String toString()
    {
        return "EmptyModuleResolver";
    }

    @Override
    public Set<String> modulesFound()
    {
        return Collections.<String>emptySet();
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException,
            StreamBaseException
    {
        throw new ModuleNotFoundException(name, Location.NOWHERE);
    }

    @Override
    public List<File> getModuleSearchPath()
    {
        return Collections.emptyList();
    }

}
