/*
 * Supplies bean metadata for the client output adapter by naming its class to the output bean-info
 * base.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.diameter.DiameterOutputBaseBeanInfo;

public class DiameterClientOutputBeanInfo extends
        DiameterOutputBaseBeanInfo {

    @Override
    protected Class<?> getBeanInfoClass() {
        return DiameterClientOutput.class;
    }

}
