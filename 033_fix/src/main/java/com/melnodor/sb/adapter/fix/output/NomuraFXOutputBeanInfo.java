package com.melnodor.sb.adapter.fix.output;

/**
 * Adapter pattern. Note additional PropertyDescriptors 
 * may be added here.
 */
public class 
NomuraFXOutputBeanInfo 
   extends FIXOutputBaseBeanInfo
{
}
