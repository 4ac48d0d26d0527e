/*
 * Finds modules by trying a named, ordered chain of module resolvers and returning the first
 * success. Whenever a module is found, it records where that module came from, so that callers and
 * enclosing resolvers can later ask for its URI. Failures from every resolver are collected, and
 * the kind of exception thrown depends on whether any failure was more than a plain not-found.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A RunnableText resolver finds modules using some other mechanism, such
 * as looking up the module in a well known place. This resolver
 * encapsulates a list of other resolvers, and tries them in order.
 */

public class MultipleModuleResolver implements ModuleResolver {

    /**
     * Keyed by name so that append can reject duplicates, and linked so that lookups follow
     * insertion order, with "default" first when one was given.
     */
    private final LinkedHashMap<String, ModuleResolver> resolvers
        = new LinkedHashMap<String, ModuleResolver>();

    /**
     * Filled by successful findModule calls; a later find of the same name overwrites the earlier
     * location.
     */
    private final Map<String, URI> moduleLocations = new HashMap<String, URI>();

    /**
     *
     * @param firstResolver primary module resolver
     */
    public MultipleModuleResolver(ModuleResolver firstResolver) {
        // A null primary resolver is skipped, which leaves the chain empty until append is called.
        if (firstResolver != null) {
            resolvers.put("default", firstResolver);
        }
    }

    public MultipleModuleResolver(ModuleResolver first, ModuleResolver ... others) {
        this(first);

        // Extra resolvers are keyed "1", "2" and so on by position; the counter advances even when
        // append skips a null, so (a, null, b) gets the keys "1" and "3".
        int i=0;
        for (ModuleResolver mr : others) {
            i++;
            append(Integer.toString(i),mr);
        }
    }


    public RunnableText findModule(String name, LocatedItem loc) throws ModuleNotFoundException, StreamBaseException {
        List<StreamBaseException> exceptions = null;

        boolean sbexception = false;

        for (ModuleResolver r : resolvers.values()) {
            try {
                RunnableText mod = r.findModule(name);
                // Only resolvers that can report a location feed moduleLocations; a nested
                // MultipleModuleResolver passes on what it recorded during its own findModule call
                // just above, which may be null.
                if(r instanceof ModuleLocator) {
                    moduleLocations.put(name, ((ModuleLocator) r).locateModule(name));
                } else if(r instanceof MultipleModuleResolver) {
                	moduleLocations.put(name, ((MultipleModuleResolver) r).locatePreviouslyFoundModule(name));
                }
                return mod;
            } catch (ModuleNotFoundException e) {
            	exceptions = addException(exceptions, e);
            } catch (StreamBaseException e) {
                sbexception = true;
                exceptions = addException(exceptions, e);
            }
        }

        // One real error in any resolver turns the result into a list exception carrying every
        // collected failure in chain order, including the plain not-found ones; only if all
        // resolvers said not found is a simple ModuleNotFoundException with the caller's location
        // thrown.
        if (sbexception)
            throw new StreamBaseListException(Msg.format("Unable to resolve module {0}", name), exceptions);

        Msg.debug2("Resolvers: {0}", resolvers);
        throw new ModuleNotFoundException(name, loc);
    }

    private static List<StreamBaseException> addException(List<StreamBaseException> exceptions, StreamBaseException e) {
        // The list is created lazily, so it stays null when no resolver failed.
        if(exceptions == null)
            exceptions = new ArrayList<StreamBaseException>();
         exceptions.add(e);
         return exceptions;
    }

    /**
     * Adds this resolver to the list of resolvers to be used
     * Assumes it will be used only to resolve RunnableText
     * requests for which no modules have been found by the initial
     * resolver in the constructor.
     */
    public boolean append(String name, ModuleResolver lastResolver) {
        // Returns false for a null resolver or an already used name, leaving the existing entry in
        // place; the name "default" is taken when the constructor received a primary resolver.
        if (lastResolver != null) {
            if (!resolvers.containsKey(name)) {
                resolvers.put(name, lastResolver);
                return true;
            }
        }
        return false;
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        // Delegates with Location.NOWHERE as the location to report if the module is not found.
        return findModule(name, Location.NOWHERE);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MultipleModuleResolver: ").append(resolvers);
        return sb.toString();
    }

    @Override
    public Set<String> modulesFound() {
        // The union of every resolver's found modules, with duplicates collapsed.
        Set<String> ret = new HashSet<String>();
        for (ModuleResolver res : resolvers.values()) {
            ret.addAll(res.modulesFound());
        }
        return ret;
    }

    public URI locatePreviouslyFoundModule(String name) {
        // Returns null for names never found through findModule, or found by a resolver that
        // cannot report a location.
        return moduleLocations.get(name);
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        List<StreamBaseException> exceptions =
            new ArrayList<StreamBaseException>();
        for (ModuleResolver r : resolvers.values()) {
            try {
                // Unlike findModule, this returns the first resolver's result directly, even if it
                // is null, and records no location.
                return r.findModuleFile(name);
            } catch (ModuleNotFoundException e) {
                if(exceptions == null)
                    exceptions = new ArrayList<StreamBaseException>();
                exceptions.add(e);
            } catch (StreamBaseException e) {
                exceptions = addException(exceptions, e);
            }
        }
        // All failures, of either kind, travel inside a single ModuleNotFoundException; with no
        // resolvers the list is empty.
        throw new ModuleNotFoundException(name, exceptions);
    }

    @Override
    public List<File> getModuleSearchPath() {
        // The paths are concatenated in chain order and duplicates are kept.
        List<File> ret = new ArrayList<File>();
        for (ModuleResolver r : resolvers.values()) {
            ret.addAll(r.getModuleSearchPath());
        }
        return ret;
    }
}
