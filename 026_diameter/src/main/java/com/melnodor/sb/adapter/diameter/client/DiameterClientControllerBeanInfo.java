/*
 * Supplies bean metadata for the client controller adapter by naming its class to the controller
 * bean-info base.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.diameter.DiameterControllerBaseBeanInfo;

public class DiameterClientControllerBeanInfo extends
        DiameterControllerBaseBeanInfo {

    @Override
    protected Class<?> getBeanInfoClass() {
        return DiameterClientController.class;
    }

}
