/*
 * An exception with a formatted "Container X not started" message and an optional cause.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.util.Msg;

/**
 * Thrown when a container is not started.
 */
public class ContainerNotStartedException extends ContainerException {
    ContainerNotStartedException(String containerName) {
        this(containerName, null);
    }

    ContainerNotStartedException(String containerName, Throwable cause) {
        super(Msg.format("Container {0} not started", containerName), cause);
        // Both constructors end here, so every instance gets the same code.
        setCode("SB-CT-0000");
    }
}
