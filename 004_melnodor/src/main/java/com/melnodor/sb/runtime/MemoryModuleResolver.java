/*
 * Serves a single module whose source text is held in memory. findModule returns that text as a
 * RunnableText only for the matching name and throws ModuleNotFoundException otherwise; there is
 * no search path or backing file, so findModuleFile is unsupported and modulesFound reports just
 * that one name.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Location;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * module resolver that loads one module out of memory
 */
public class MemoryModuleResolver implements ModuleResolver
{
    private final String appName;
    private final CharSequence appText;
    
    
    public MemoryModuleResolver(String appName, CharSequence appText)
    {
        this.appName = appName;
        this.appText = appText;
    }
    

    @Override
    public List<File> getModuleSearchPath()
    {
        return Collections.emptyList();
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException
    {
        throw new UnsupportedOperationException();
    }
    

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException,
            StreamBaseException
    {
        // The match is case-sensitive, and a null name falls through to the not-found exception.
        if (appName.equals(name))
        {
            return new RunnableText(appText, appName);
        }

        throw new ModuleNotFoundException(name, Location.NOWHERE);
    }
    

    @Override
    public String toString()
    {
        return MessageFormat.format("MemoryModuleResolver of {0}", appName);
    }


    @Override
    public Set<String> modulesFound()
    {
        // A new mutable set is built on each call, so callers may change it without affecting this
        // resolver.
        Set<String> ret = new HashSet<>();
        ret.add(appName);
        return ret;
    }

}
