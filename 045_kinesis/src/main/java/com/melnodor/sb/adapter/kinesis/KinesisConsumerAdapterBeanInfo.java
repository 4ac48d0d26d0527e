/*
 * Describes the KinesisConsumerAdapter's six settings to the StreamBase property framework, giving
 * each a parameter name, display name, description and, where set, an optional flag. Each
 * parameter name goes with the adapter's accessor pair of that property, and the two enum-valued
 * settings use JavaEnumPropertyDescriptor so their choices come from the enum constants.
 */
package com.melnodor.sb.adapter.kinesis;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class KinesisConsumerAdapterBeanInfo extends SBSimpleBeanInfo {
    /**
     * Matches the adapter's getStreamName/setStreamName pair, as each PARAMETER_NAME below matches
     * the getter and setter of its property.
     */
    public static final String STREAM_NAME_PARAMETER_NAME = "streamName";
    public static final String STREAM_NAME_DISPLAY_NAME = "Kinesis Stream";
    public static final String STREAM_NAME_DESC = "The Kinesis Stream where the data is published.";

    public static final String REGION_PARAMETER_NAME = "regionName";
    public static final String REGION_DISPLAY_NAME = "Region";
    public static final String REGION_DESC = "The AWS region where the stream is present";

    /**
     * When left empty, the adapter uses the stream name in its place when building the Scheduler.
     */
    public static final String CONSUMER_NAME_PARAMETER_NAME = "consumerName";
    public static final String CONSUMER_NAME_DISPLAY_NAME = "Consumer Name";
    public static final String CONSUMER_NAME_DESC = "The name of the enhanced fan out consumer to use when fetching records from Kinesis.";

    public static final String DATA_FETCH_POLICY_PARAMETER_NAME = "dataFetchPolicy";
    public static final String DATA_FETCH_POLICY_DISPLAY_NAME = "Data Fetch Policy";
    public static final String DATA_FETCH_POLICY_DESC = "The policy to use when fetching the records from AWS Kinesis.";

    /**
     * Goes with the adapter's shouldEnableTimestamp, which is true only for AT_TIMESTAMP.
     */
    public static final String TIME_STAMP_PARAMETER_NAME = "timestamp";
    public static final String TIME_STAMP_DISPLAY_NAME = "Timestamp";
    public static final String TIME_STAMP_DESC = "Used only when the 'Data fetch policy' is 'AT_TIMESTAMP' in the above property.";

    public static final String LOG_LEVEL_PARAMETER_NAME = "LogLevel";
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_DESC = "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
      // Stream name and region are the only descriptors not marked optional; all the rest call
      // optional().
      SBPropertyDescriptor[] descriptions = { new SBPropertyDescriptor(
              STREAM_NAME_PARAMETER_NAME, KinesisConsumerAdapter.class)
              .displayName(STREAM_NAME_DISPLAY_NAME).description(
                      STREAM_NAME_DESC),
              new SBPropertyDescriptor(REGION_PARAMETER_NAME,
                      KinesisConsumerAdapter.class)
                      .displayName(REGION_DISPLAY_NAME).description(
                              REGION_DESC),
              new SBPropertyDescriptor(
                      CONSUMER_NAME_PARAMETER_NAME,
                      KinesisConsumerAdapter.class).optional()
                      .displayName(CONSUMER_NAME_DISPLAY_NAME).description(
                              CONSUMER_NAME_DESC),
               new JavaEnumPropertyDescriptor(
                      DATA_FETCH_POLICY_PARAMETER_NAME,
                      KinesisConsumerAdapter.class,
                      KinesisConsumerAdapter.DATA_FETCH_POLICY.class)
                      .optional().displayName(DATA_FETCH_POLICY_DISPLAY_NAME)
                      .description(DATA_FETCH_POLICY_DESC),
               new SBPropertyDescriptor(
                      TIME_STAMP_PARAMETER_NAME,
                      KinesisConsumerAdapter.class).optional()
                      .displayName(TIME_STAMP_DISPLAY_NAME)
                      .description(TIME_STAMP_DESC),

               new JavaEnumPropertyDescriptor(LOG_LEVEL_PARAMETER_NAME,
                      KinesisConsumerAdapter.class, Operator.LogLevel.class)
                      .displayName(LOG_LEVEL_DISPLAY_NAME)
                      .description(LOG_LEVEL_DESC).optional()

           };
        return descriptions;
    }
}
