/*
 * Inherits FIXInputBaseBeanInfo and sets the inherited _bIsSenderSubIDOverloaded flag to true.
 */
package com.melnodor.sb.adapter.fix.input;

public class SuperSonicFIXInputBeanInfo extends FIXInputBaseBeanInfo {

    public SuperSonicFIXInputBeanInfo() {
        _bIsSenderSubIDOverloaded = true;
    }
}
