package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.highavailability.Partition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Told when a partition of the replicated artifacts changes state, for instance when another node
 * takes over the artifact types of a partition; the change is logged.
 */
class PartitionNotifier extends com.kabira.platform.highavailability.PartitionNotifier {

    private static final Logger m_logger = LoggerFactory.getLogger(PartitionNotifier.class);

    @Override
    protected void stateChange(Partition oldPartition, Partition newPartition) {
        m_logger.info("Artifact partition {} changed from {} on node {} to {} on node {}",
                newPartition.getName(), oldPartition.getCurrentState(), oldPartition.getActiveNode(),
                newPartition.getCurrentState(), newPartition.getActiveNode());
    }
}
