/*
 * A Serializable lookup of a server's containers, by name or for the system container, plus the
 * full collection and its count. Both single-container lookups may throw
 * NonExistentContainerException.
 */
package com.melnodor.sb.containers;

import java.io.Serializable;
import java.util.Collection;

/**
 * Resolves containers in this server
 * 
 */
public interface ContainerResolver extends Serializable {

    public Container getContainer(String container) throws NonExistentContainerException;
    public Container getSystemContainer() throws NonExistentContainerException;
    public Collection<Container> containers();
    public int getContainerCount();

}
