package com.melnodor.sb.adapter.regexreader;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.InputStream;

/**
 * Any code that wants to read a resource needs to implement this interface.
 * The DE interface must implement the method 
 * 
 * InputStream getResourceContents(String relativeFileName)
 * 
 * in order to support the RegexReader's readAsResource property.
 */
public interface IRegexReaderResource { 
    /**
     * Implementations resolve relativeFileName themselves. The caller owns the returned stream and
     * must close it, as typecheckFile does.
     */
    InputStream getResourceContents (String relativeFileName) throws ResourceNotFoundException, StreamBaseException;
}
