/*
 * Adds nothing; all bean property metadata comes from FIXInputBaseBeanInfo.
 */
package com.melnodor.sb.adapter.fix.input;

public class NomuraFXInputBeanInfo extends FIXInputBaseBeanInfo {

}
