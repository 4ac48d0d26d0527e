package com.melnodor.sb.adapter.fix.input;

/**
 * The BeanInfo class for the LimeFIX adapter. All bean information comes
 * from the FIXInputBaseBeanInfo class.
 */
public class LimeFIXInputBeanInfo extends FIXInputBaseBeanInfo {

}
