/*
 * Describes ClusterPub's six configurable properties with display names and help text, and adds
 * them to the descriptors inherited from ClusterPubSubBaseBeanInfo. Each property name matches a
 * getter and setter pair on ClusterPub, whose typecheck and init enforce the limits these texts
 * describe. The new descriptors are placed just ahead of the inherited logging group.
 */
package com.melnodor.sb.adapter.clusterpubsub;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Comments on the ClusterPub adapter properties
 */
@Deprecated()
public class ClusterPubBeanInfo extends ClusterPubSubBaseBeanInfo {
    
    /** HistorySize **/
    public static final String HISTORYSIZE_PROPERTY_NAME = "historySize";
    public static final String HISTORYSIZE_DISPLAY_NAME = "Max Number of Tuples in History";
    public static final String HISTORYSIZE_DESC = "The maximum nuber of tuples to keep in the topic's history. Once that limit is reached, older tuples are removed as new ones are added";
    
    public static final String HISTORY_THRESHOLD_PERCENT_PROPERTY_NAME = "historyThresholdPercent";
    public static final String HISTORY_THRESHOLD_PERCENT_DISPLAY_NAME = "History Threshold Percent";
    /**
     * ClusterPub.typecheck enforces the stated 0 to 100 range.
     */
    public static final String HISTORY_THRESHOLD_PERCENT_DESC = "The percentage over the history size to wait before performing a flush. Valid values are 0 to 100, if 0 a flush of each tuple or batch of tuples is done per tuple or batch that gets published.";
    
    /** BufferSize **/
    public static final String BUFFERSIZE_PROPERTY_NAME = "bufferSize";
    public static final String BUFFERSIZE_DISPLAY_NAME = "Publisher Buffer Size";
    /**
     * The same number is also the capacity of ClusterPub's publishQueue, and twice it bounds the
     * batch backlog.
     */
    public static final String BUFFERSIZE_DESC = "The number of tuples to hold before doing a network write.";
    
    /** FlushInterval **/
    public static final String FLUSHINTERVAL_PROPERTY_NAME = "flushInterval";
    public static final String FLUSHINTERVAL_DISPLAY_NAME = "Publisher Flush Interval (ms)";
    /**
     * ClusterPub.isLowLatency also treats negative values as low latency.
     */
    public static final String FLUSHINTERVAL_DESC = "The number of milliseconds to hold tuples before doing a network write. 0 means use a Low latency connection.";

    /** Async Publish **/
    public static final String ASYNCHRONOUS_PUBLISH_PROPERTY_NAME = "asynchronousPublish";
    public static final String ASYNCHRONOUS_PUBLISH_DISPLAY_NAME = "Asynchronous Publish";
    public static final String ASYNCHRONOUS_PUBLISH_DESC = "If enabled all publish calls to subscribers will be done Asynchronously.";

    /** Publish Complete Port **/
    public static final String ENABLE_PUBLISH_COMPLETE_PROPERTY_NAME = "enablePublishCompletePort";
    public static final String ENABLE_PUBLISH_COMPLETE_DISPLAY_NAME = "Enable Publish Complete Port";
    /**
     * The complete port emits tuples in the augmented payload schema, only after their publish
     * succeeds.
     */
    public static final String ENABLE_PUBLISH_COMPLETE_DESC = "If enabled an output port will be enable which will output all tuples which have successfully been published.";

    @Override
    protected Class<?> getBeanClass() {
        return ClusterPub.class;
    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Copies the inherited descriptors into a mutable list so entries can be inserted in the
        // middle.
        ArrayList<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));

        // Most descriptors are inserted in the list before the Logging Group, so get this index.
        int logIndex = getLogLevelPropertyIndex(p);
        
        // Each add at the same index pushes earlier insertions down. The final order is therefore
        // the reverse of the code: publish complete, asynchronous publish, flush interval, buffer
        // size, history size, history threshold, then the logging group.
        p.add(logIndex,
              new SBPropertyDescriptor(HISTORY_THRESHOLD_PERCENT_PROPERTY_NAME, this.getBeanClass())
                  .displayName(HISTORY_THRESHOLD_PERCENT_DISPLAY_NAME)
                  .description(HISTORY_THRESHOLD_PERCENT_DESC));
        
        p.add(logIndex,
              new SBPropertyDescriptor(HISTORYSIZE_PROPERTY_NAME, this.getBeanClass())
                  .displayName(HISTORYSIZE_DISPLAY_NAME)
                  .description(HISTORYSIZE_DESC));
        
        p.add(logIndex,
              new SBPropertyDescriptor(BUFFERSIZE_PROPERTY_NAME, this.getBeanClass())
                  .displayName(BUFFERSIZE_DISPLAY_NAME)
                  .description(BUFFERSIZE_DESC));
        
        p.add(logIndex,
              new SBPropertyDescriptor(FLUSHINTERVAL_PROPERTY_NAME, this.getBeanClass())
                  .displayName(FLUSHINTERVAL_DISPLAY_NAME)
                  .description(FLUSHINTERVAL_DESC));

        p.add(logIndex,
              new SBPropertyDescriptor(ASYNCHRONOUS_PUBLISH_PROPERTY_NAME, this.getBeanClass())
                  .displayName(ASYNCHRONOUS_PUBLISH_DISPLAY_NAME)
                  .description(ASYNCHRONOUS_PUBLISH_DESC));
        
        p.add(logIndex,
              new SBPropertyDescriptor(ENABLE_PUBLISH_COMPLETE_PROPERTY_NAME, this.getBeanClass())
                  .displayName(ENABLE_PUBLISH_COMPLETE_DISPLAY_NAME)
                  .description(ENABLE_PUBLISH_COMPLETE_DESC));

        // The array keeps the order built above, which sets the order in which the properties are
        // shown.
        return p.toArray(new SBPropertyDescriptor[p.size()]);
    }

}
