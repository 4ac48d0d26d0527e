package com.melnodor.sb.operator.activespaces3;

/**
 * This class extracts the properties from the ASAdapter Listen Operator
 */
public class ASListenBeanInfo extends ASBaseBeanInfo {

}
