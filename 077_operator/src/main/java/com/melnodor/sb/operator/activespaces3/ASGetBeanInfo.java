package com.melnodor.sb.operator.activespaces3;

/**
 * This class extracts the properties from the ASAdapter Operator
 */
public class ASGetBeanInfo extends ASCRUDBeanInfo {

}
