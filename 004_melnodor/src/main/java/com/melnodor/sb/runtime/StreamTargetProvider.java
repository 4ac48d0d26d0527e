package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.util.Path;

/**
 * This class is how the module asks to get a target to which compiled queries can post query results.
 */
public interface StreamTargetProvider {

    /**
     * Create a StreamTarget that will write the results of compiled queries
     * to a physical stream.
     */
    public StreamTarget newStreamTarget(String squery, boolean queued, FieldTransformer fieldTransformer, CaptureTransformStrategy transformStrategy);

    /**
     * Register a queued stream target backed by the given CallQueueTarget.
     */
    public Path registerQueuedStreamTarget(String squery, boolean queued, FieldTransformer fieldTransformer, 
    			CallQueueTarget callQueueTarget, String qstreamVerb);

    /**
     * Create a StreamTarget for a queued stream
     */
    public StreamTarget newQueuedStreamTarget(Path path, StorageMethod storageMethod);
    /**
     * The queued stream name alone; the overload above also takes a StorageMethod.
     */
    public StreamTarget newQueuedStreamTarget(Path queueStreamName);

    /**
     * Adds this provider's statistics to the given snapshot; may fail with TupleException.
     */
    public void createStatSnapshot(StatSnapshot stats)
    		throws TupleException;
}
