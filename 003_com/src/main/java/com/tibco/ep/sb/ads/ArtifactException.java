package com.tibco.ep.sb.ads;

/**
 * An artifact could not be registered for, distributed, validated or activated.
 */
public class ArtifactException extends Exception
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
