/*
 * Holds the tuning settings for parallel region queues. Each field starts from a named constant or
 * a literal default, and the class has no logic of its own.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class ParallelRegionQueues extends Configuration {

    static final int DEFAULT_EXPANSION_DELAY_MILLISECONDS = 1000;
    static final int DEFAULT_EXPANSION_TIMEOUT_REPORT_THRESHOLD_MILLISECONDS = 1000;
    static final int DEFAULT_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT = 1;

    static final int DEFAULT_INITIAL_BUFFER_SIZE = 16;
    /**
     * 1024 * 1024 * 1024 = 1,073,741,824, which still fits in an int, whose maximum is
     * 2,147,483,647.
     */
    static final int DEFAULT_MAX_BUFFER_SIZE = 1024 * 1024 * 1024;

    static final int DEFAULT_MAX_OUTSTANDING_TUPLES = 0;
    static final int DEFAULT_MAX_PROCESSING_BATCH_SIZE = 0;
    
    enum WaitStrategy {
        BLOCKING,
        BUSY_SPIN,
        SLEEPING,
        YIELDING
    }
    /**
     * Queues use the BLOCKING strategy unless another is configured.
     */
    static final WaitStrategy DEFAULT_WAIT_STRATEGY = WaitStrategy.BLOCKING;
    
    enum StorageMethod {
        HEAP,
        TRANSACTIONAL_MEMORY
    }
    /**
     * Queue storage defaults to HEAP.
     */
    static final StorageMethod DEFAULT_STORAGE_METHOD = StorageMethod.HEAP;

    /**
     * Has no default, so it stays null unless the configuration sets it.
     */
    String defaultDataDistributionPolicy;

    int defaultInitialBufferSize = DEFAULT_INITIAL_BUFFER_SIZE;
    int defaultMaxBufferSize = DEFAULT_MAX_BUFFER_SIZE;

    int defaultMaxOutstandingTuples = DEFAULT_MAX_OUTSTANDING_TUPLES;
    int defaultMaxProcessingBatchSize = DEFAULT_MAX_PROCESSING_BATCH_SIZE;

    StorageMethod defaultStorageMethod = DEFAULT_STORAGE_METHOD;
    WaitStrategy defaultWaitStrategy = DEFAULT_WAIT_STRATEGY;

    /**
     * Defaults to true.
     */
    boolean drainBeforeShutdown = true;

    int expansionDelayMilliseconds = DEFAULT_EXPANSION_DELAY_MILLISECONDS;
    int expansionDelayReportThresholdMilliseconds = DEFAULT_EXPANSION_TIMEOUT_REPORT_THRESHOLD_MILLISECONDS;

    /**
     * Defaults to 1, through DEFAULT_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT.
     */
    int perQueueHeapMemoryThresholdPercent = DEFAULT_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT;
}
