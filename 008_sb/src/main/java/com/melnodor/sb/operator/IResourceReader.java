package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * Interface for classes that can read application resources.
 *
 */
public interface IResourceReader {

    /**
     * Finds and returns the contents of the specified StreamBase resource.
     * @param resName Relative or absolute path to the EventFlow or EventFlowLib resource.
     * @return A steam representing the contents of the resource
     * @throws ResourceNotFoundException
     */
    public InputStream getResourceContents(final String resName) throws ResourceNotFoundException, StreamBaseException;
    
    /**
     * Finds and returns the file of the specified StreamBase resource.
     * @param resName Relative or absolute path to the EventFlow or EventFlowLib resource.
     * @return A file representing the resource
     * @throws ResourceNotFoundException
     */
    public File getResourceFile(final String resName) throws ResourceNotFoundException, StreamBaseException;
    
    /**
     * Returns a filesystem path where resources may be read and persisted.
     * This directory is unique for each operator in the application.
     *
     * the directory will exist and be writable, regardless of whether any of the resource storage
     * options is enabled.
     * @return an absolute path to where resources may be persisted.
     */
    public Path getDataDirectory() throws IOException;
}
