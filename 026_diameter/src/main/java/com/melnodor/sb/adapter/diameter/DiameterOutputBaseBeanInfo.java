/*
 * Bean info for output adapters: it marks them as non-controller adapters and adds the optional
 * outputFilledTuple property to the shared Diameter properties.
 */
package com.melnodor.sb.adapter.diameter;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.List;

public abstract class DiameterOutputBaseBeanInfo extends DiameterBaseBeanInfo {

    @Override
    protected boolean isController() {
        return false;
    }

    @Override
    protected void addPropertyDescriptors( List<SBPropertyDescriptor> properties ) throws IntrospectionException {
        super.addPropertyDescriptors( properties );

        // The property name follows the bean getter/setter pair getOutputFilledTuple and
        // setOutputFilledTuple on the adapter.
        properties.add( new SBPropertyDescriptor( "outputFilledTuple", getBeanInfoClass() ).displayName( "Output Filled Tuple" ).description( "If enabled the input tuple will be filled with header information and output after writing to the connection." ).optional() );
    }

}
