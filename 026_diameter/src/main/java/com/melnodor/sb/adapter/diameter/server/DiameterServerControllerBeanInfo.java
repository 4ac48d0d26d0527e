package com.melnodor.sb.adapter.diameter.server;

import com.melnodor.sb.adapter.diameter.DiameterControllerBaseBeanInfo;

/**
 * BeanInfo for the Diameter Server Controller adapter
 */
public class DiameterServerControllerBeanInfo extends DiameterControllerBaseBeanInfo {

    /**
     * Ties this BeanInfo to the server controller adapter class.
     */
    @Override
    protected Class<?> getBeanInfoClass() {
        return DiameterServerController.class;
    }

}
