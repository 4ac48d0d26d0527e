package com.melnodor.sb.adapter.fix.output;

/**
 * The BeanInfo class for the LimeFIX adapter. All bean information comes
 * from the FIXOutputBaseBeanInfo class.
 * 
 */
public class LimeFIXOutputBeanInfo extends FIXOutputBaseBeanInfo {

}
