/*
 * Describes the producer adapter's ten parameters to the host framework. Each descriptor names a
 * property of KinesisProducerAdapter and supplies its label and help text. Stream name and region
 * are required, and the other eight are marked optional. Threading model and log level are bound
 * to enum classes, so their values come from THREAD_MODEL and Operator.LogLevel.
 */
package com.melnodor.sb.adapter.kinesis;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class KinesisProducerAdapterBeanInfo extends SBSimpleBeanInfo
{

	/**
	 * Each *_PARAMETER_NAME must match the adapter's getter and setter names; for example,
	 * streamName pairs with getStreamName and setStreamName. Renaming only one side breaks the
	 * link.
	 */
	public static final String  STREAM_NAME_PARAMETER_NAME = "streamName";
	public static final String  STREAM_NAME_DISPLAY_NAME = "Kinesis Stream";
	public static final String  STREAM_NAME_DESC 		   = "The Kinesis Stream where the data is published.";
	
	public static final String  REGION_PARAMETER_NAME = "regionName";
	public static final String  REGION_DISPLAY_NAME   = "Region";
	public static final String  REGION_DESC           = "The AWS region where the stream is present";

	/**
	 * When both this parameter and the tuple's partitionKey field are blank, the adapter picks a
	 * random partition key for each tuple.
	 */
	public static final String  PARTITION_KEY_PARAMETER_NAME = "partitionKey";
	public static final String  PARTITION_KEY_DISPLAY_NAME   = "Partition Key";
	public static final String  PARTITION_KEY_DESC           = "Determines which shard in the stream the data record is assigned to";

	/**
	 * A non-blank explictHashKey field in the tuple takes precedence over this parameter, and a
	 * blank value counts as unset.
	 */
	public static final String  HASH_KEY_PARAMETER_NAME = "explicitHashKey";
	public static final String  HASH_KEY_DISPLAY_NAME   = "Explicit Hash Key";
	public static final String  HASH_KEY_DESC           = "The hash value used to explicitly determine the shard the data record "
														  + "is assigned to by overriding the partition key hash";


	/**
	 * Chooses between one blocking put per tuple and the producer library's buffered publishing,
	 * which the adapter sets up only when this is true at init.
	 */
	public static final String  BUFFERED_PARAMETER_NAME = "buffered";
	public static final String  BUFFERED_DISPLAY_NAME   = "Enable Buffered Publish";
	public static final String  BUFFERED_DESC           = "When true, publish is a buffered publish, default: false.";

	
	
	
	public static final String  BUFFER_COUNT_PARAMETER_NAME = "bufferCount";
	/**
	 * These four display names begin with a tab character, unlike the others. They belong to the
	 * settings the adapter uses only when buffered is true.
	 */
	public static final String  BUFFER_COUNT_DISPLAY_NAME   = "\tProducer Buffer Count";
	public static final String  BUFFER_COUNT_DESC           = "The number of tuples to hold before doing a network write.";

	public static final String  INTERVAL_PARAMETER_NAME = "flushInterval";
	public static final String  INTERVAL_DISPLAY_NAME   = "\tProducer Flush Interval (ms)";
	public static final String  INTERVAL_DESC           = "The number of millisecnds to wait before doing a network write.";

	/**
	 * Only the pooled choice changes the producer configuration, and only together with a non-zero
	 * threadPoolSize.
	 */
	public static final String  THREAD_MODEL_PARAMETER_NAME = "threadingModel";
	public static final String  THREAD_MODEL_DISPLAY_NAME   = "\tThreading Model";
	public static final String  THREAD_MODEL_DESC           = "the way threads are used in the library, default to thread per request";
	
	public static final String	POOL_COUNT_PARAMETER_NAME = "threadPoolSize";
	public static final String	POOL_COUNT_DISPLAY_NAME   = "\tThread Pool Size";
	public static final String  POOL_COUNT_DESC           = "sets the maximum number of threads in the thread pool";
	
    public static final String  LOG_LEVEL_PARAMETER_NAME  = "LogLevel";
    public static final String  LOG_LEVEL_DISPLAY_NAME    = "Log Level";
    public static final String  LOG_LEVEL_DESC            = "The log level used by the adapter. " +
        "Operates independently of the top-level StreamBase log level value.";
    
	/**
	 * Builds a new array on each call, with the parameters in the order they are listed.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		
		SBPropertyDescriptor [] descriptors = {
			    new SBPropertyDescriptor(STREAM_NAME_PARAMETER_NAME,KinesisProducerAdapter.class)
                            .displayName(STREAM_NAME_DISPLAY_NAME)
                            .description(STREAM_NAME_DESC),
				new SBPropertyDescriptor(REGION_PARAMETER_NAME, KinesisProducerAdapter.class).
							    displayName(REGION_DISPLAY_NAME).description(REGION_DESC),
				new SBPropertyDescriptor(PARTITION_KEY_PARAMETER_NAME, KinesisProducerAdapter.class).
						optional().displayName(PARTITION_KEY_DISPLAY_NAME).description(PARTITION_KEY_DESC),
				new SBPropertyDescriptor(HASH_KEY_PARAMETER_NAME, KinesisProducerAdapter.class).
						optional().displayName(HASH_KEY_DISPLAY_NAME).description(HASH_KEY_DESC),
				new SBPropertyDescriptor(BUFFERED_PARAMETER_NAME, KinesisProducerAdapter.class).
						optional().displayName(BUFFERED_DISPLAY_NAME).description(BUFFERED_DESC),
				new SBPropertyDescriptor(BUFFER_COUNT_PARAMETER_NAME, KinesisProducerAdapter.class).
						optional().displayName(BUFFER_COUNT_DISPLAY_NAME).description(BUFFER_COUNT_DESC),
				new SBPropertyDescriptor(INTERVAL_PARAMETER_NAME, KinesisProducerAdapter.class).
						optional().displayName(INTERVAL_DISPLAY_NAME).description(INTERVAL_DESC),
				new JavaEnumPropertyDescriptor(THREAD_MODEL_PARAMETER_NAME, KinesisProducerAdapter.class,KinesisProducerAdapter.THREAD_MODEL.class).
						optional().displayName(THREAD_MODEL_DISPLAY_NAME).description(THREAD_MODEL_DESC),
				new SBPropertyDescriptor(POOL_COUNT_PARAMETER_NAME, KinesisProducerAdapter.class).
						optional().displayName(POOL_COUNT_DISPLAY_NAME).description(POOL_COUNT_DESC),
		        new JavaEnumPropertyDescriptor(LOG_LEVEL_PARAMETER_NAME, KinesisProducerAdapter.class, Operator.LogLevel.class).
		                displayName(LOG_LEVEL_DISPLAY_NAME).description(LOG_LEVEL_DESC).
                        optional()
		};
		return descriptors;
	}


}
