package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

import java.io.File;
import java.io.InputStream;

/**
 * Allows an {@link Operator} implementation to access resources from the Studio project
 * that contains the operator instance. 
 */
public interface IResourceReader {

    
    /**
     * Return a new InputStream from the contents of a Studio project
     * resource. The resource is specified by project-nested path.
     * Required jars and other resources can be contained in a StreamBase Studio
     * project, and the runtime operator implementation can access them
     * directly, without using hard-coded component- or machine-specific
     * paths.
     * 
     * @param path  Portable path relative to the base directory of the Studio
     *              project that contains the running operator.
     * @return an InputStream containing the resource contents.
     * @throws ResourceNotFoundException if the specified path does not exist.
     * @throws StreamBaseException if any other error.
     */
    InputStream getResourceContents(String path)
            throws ResourceNotFoundException, StreamBaseException;
    
    
    /**
     * Return a new java File that refers to the contents of a Studio project resource.
     * 
     * @param path  Portable path relative to the base directory of the Studio
     *              project that contains the running operator.
     * @return the {@link File} of the resource.
     * @throws ResourceNotFoundException if the specified path does not exist.
     * @throws StreamBaseException if any other error.
     */
    File getResourceFile(String path)
            throws ResourceNotFoundException, StreamBaseException;

}
