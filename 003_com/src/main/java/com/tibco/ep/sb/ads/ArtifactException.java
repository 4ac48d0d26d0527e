package com.tibco.ep.sb.ads;

import com.melnodor.sb.StreamBaseException;

/**
 * An artifact could not be registered for, distributed, validated or activated.
 */
public class ArtifactException extends StreamBaseException
{
    private static final long serialVersionUID = 1L;

    public ArtifactException(String message)
    {
        super(message);
    }

    public ArtifactException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
