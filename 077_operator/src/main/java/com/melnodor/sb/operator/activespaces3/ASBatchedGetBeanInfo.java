package com.melnodor.sb.operator.activespaces3;

/**
 * BeanInfo for ASBatchedGet
 * 
 * Defines the parameters to be added to the Operator's
 * property map.
 */
public class ASBatchedGetBeanInfo extends ASBatchedBeanInfo {
}
