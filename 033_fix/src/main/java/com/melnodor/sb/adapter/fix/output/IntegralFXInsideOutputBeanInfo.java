/*
 * Declares no members; all bean properties come unchanged from FIXOutputBaseBeanInfo.
 */
package com.melnodor.sb.adapter.fix.output;

public class IntegralFXInsideOutputBeanInfo extends FIXOutputBaseBeanInfo 
{
   
}
