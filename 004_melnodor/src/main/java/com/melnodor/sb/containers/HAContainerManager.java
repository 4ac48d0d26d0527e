package com.melnodor.sb.containers;

import com.melnodor.sb.sbd.HAException;
import com.melnodor.sb.sbd.StreamBaseNode;

/**
 * Adds containers for a high-availability node.
 */
public interface HAContainerManager {
    /**
     * Failures are reported as HAException.
     */
    void addContainer(StreamBaseNode guest) throws HAException; 
}
