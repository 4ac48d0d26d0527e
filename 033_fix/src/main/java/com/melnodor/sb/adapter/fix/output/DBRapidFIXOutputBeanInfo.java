package com.melnodor.sb.adapter.fix.output;

/**
 * Settings for the Deutsche Bank Autobahn Rapid FIX Output adapter.
 */
public class DBRapidFIXOutputBeanInfo extends FIXOutputBaseBeanInfo {
}
