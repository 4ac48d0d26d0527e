/*
 * Supplies bean metadata for the client input adapter: it marks the adapter as not a server and
 * names its class to the input bean-info base.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.diameter.DiameterInputBaseBeanInfo;

public class DiameterClientInputBeanInfo extends DiameterInputBaseBeanInfo {

    @Override
    protected boolean isServer() {
        return false;
    }

    @Override
    protected Class<?> getBeanInfoClass() {
        return DiameterClientInput.class;
    }

}
