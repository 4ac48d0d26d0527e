package com.melnodor.sb.ir.metadata;

/**
 * Provide a GUID segment.
 */
public interface GuidSegmentProvider {
    /**
     * Provides the guid segment for this node.
     * @return a GUID segment
     */
    String getGuidSegment();
}
