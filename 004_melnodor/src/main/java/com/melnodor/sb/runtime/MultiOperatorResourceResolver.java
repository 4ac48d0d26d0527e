/*
 * Resolves operator resources by asking each wrapped resolver in turn, in the order they were
 * passed to the constructor, and returning the first non-null answer. If none answers, it rethrows
 * one of the failures that were seen. Queries about what was resolved and where to search combine
 * the answers of all wrapped resolvers.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A StreamBase operator resource resolver that resolves operation resources by delegating to multiple
 * other resolvers.
 */
public class MultiOperatorResourceResolver
    implements OperatorResourceResolver
{
    /**
     * Consulted in array order, so earlier resolvers take precedence for any name they can supply.
     */
    private final OperatorResourceResolver[] resolvers;

    /** Build a new MultiOperatorResourceResolver based on several sub-resolvers. */
    public MultiOperatorResourceResolver(OperatorResourceResolver... resolvers)
    {
        this.resolvers = resolvers;
    }

    @Override
    public boolean isEmpty()
    {
        // A resolver set counts as empty only when each wrapped resolver reports empty, so a
        // zero-length array is empty.
        for (OperatorResourceResolver r : resolvers) {
            if(!r.isEmpty())
                return false;
        }
        return true;
    }

    @Override
    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        StreamBaseException lastSBExcSeen      = null;
        ResourceNotFoundException lastNotFoundSeen = null;

        for (OperatorResourceResolver resolver: resolvers) {
            try {
                InputStream ret = resolver.getResourceContents(name);
                // A null result means this resolver has nothing for the name, so the search moves
                // on without recording any failure.
                if(ret == null)
                    continue;

                return ret;
            } catch (ResourceNotFoundException ex) {
                lastNotFoundSeen = ex;
            } catch (StreamBaseException ex) {
                lastSBExcSeen = ex;
            }
        }

        // A not-found failure takes precedence over a general failure wherever either occurred: if
        // A throws StreamBaseException and B throws ResourceNotFoundException, the caller sees B's
        // exception.
        if (lastNotFoundSeen != null)
            throw lastNotFoundSeen;
        if (lastSBExcSeen != null)
            throw lastSBExcSeen;

        // Reached when no resolver threw and none returned a stream, for example with an empty
        // resolver array or when every resolver returned null.
        throw new StreamBaseException("THIS SHOULD NEVER HAPPEN!");
    }

    @Override
    public File getResourceFile(String name) throws ResourceNotFoundException
    {
        ResourceNotFoundException lastNotFoundSeen = null;

        for (OperatorResourceResolver resolver: resolvers) {
            try {
                File ret = resolver.getResourceFile(name);
                if(ret == null)
                    continue;

                return ret;
            } catch (ResourceNotFoundException ex) {
                lastNotFoundSeen = ex;
            }
        }

        // Same ordering as above, but only not-found failures can be seen here, and a later one
        // replaces an earlier one.
        if (lastNotFoundSeen != null)
            throw lastNotFoundSeen;

        throw new ResourceNotFoundException("THIS SHOULD NEVER HAPPEN!");
    }

    @Override
    public Set<String> resolvedResources() {
       Set<String> ret = new HashSet<String>();
       // The union of names, so a name resolved by several resolvers appears once.
       for(OperatorResourceResolver res: resolvers)
           ret.addAll(res.resolvedResources());
       return ret;
    }

    @Override
    public List<File> getOperatorResourceSearchPath() {
       List<File> ret = new LinkedList<File>();
       for(OperatorResourceResolver res: resolvers) {
           // The search paths are concatenated in resolver order and duplicates are kept, which
           // mirrors the order in which lookups are tried.
           ret.addAll(res.getOperatorResourceSearchPath());
       }
       return ret;
    }
}
