/*
 * Declares how operators look up named resources, either as an input stream or as a file, and how
 * they report which names were resolved and which directories were searched. EMPTY_RESOLVER is a
 * ready-made resolver with no resources.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public interface OperatorResourceResolver {
    /**
     * Every lookup on this resolver throws ResourceNotFoundException with the requested name, and
     * both listings are empty, so isEmpty() is true.
     */
    public final static OperatorResourceResolver EMPTY_RESOLVER = new OperatorResourceResolver() {

        public InputStream getResourceContents(String resourceName) throws ResourceNotFoundException, StreamBaseException {
            throw new ResourceNotFoundException(resourceName);
        }

        public File getResourceFile(String resourceName) throws ResourceNotFoundException {
            throw new ResourceNotFoundException(resourceName);
        }

        public Set<String> resolvedResources() {
            return Collections.emptySet();
        }

        public List<File> getOperatorResourceSearchPath() {
            return Collections.emptyList();
        }

        public boolean isEmpty() {
            return true;
        }

    };

    public boolean isEmpty();

    public InputStream getResourceContents(String resource) throws ResourceNotFoundException, StreamBaseException;

    public File getResourceFile(String resource) throws ResourceNotFoundException;
    
    public Set<String> resolvedResources();
    
    public List<File> getOperatorResourceSearchPath();
}
