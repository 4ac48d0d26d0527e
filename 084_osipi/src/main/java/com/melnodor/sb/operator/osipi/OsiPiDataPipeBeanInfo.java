/*
 * Describes the two DataPipe properties on top of those inherited from OsiPiBaseServerBeanInfo.
 * getPropertyDescriptorsChecked copies the superclass descriptors and inserts the event type and
 * polling interval at the front, so both come before every inherited descriptor.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BeanInfo for the OSIPI DataPipe Operator
 *
 * @see com.melnodor.sb.operator.osipi.OsiPiBaseServerBeanInfo
 */
public class OsiPiDataPipeBeanInfo extends OsiPiBaseServerBeanInfo {
	public static final String EVT_TYPE_PROPERTY_NAME = "eventType";
	public static final String EVT_TYPE_DISPLAY_NAME = "Event Type";
	public static final String EVT_TYPE_DESCRIPTION = "Type of event updates requested";
	public static final String POLLING_INTERVAL_PROPERTY_NAME = "pollingInterval";
	public static final String POLLING_INTERVAL_DISPLAY_NAME = "Polling Interval";
	public static final String POLLING_INTERVAL_DESCRIPTION = "Number of milliseconds between data pipe queries.";

	@Override
	protected Class<?> getBeanInfoClass() {
		return OsiPiDataPipe.class;
	}
	
    /**
     * @see com.melnodor.sb.operator.BaseOperatorBeanInfo#getPropertyDescriptorsChecked()
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, so the
        // add calls below would throw on it.
        List<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));
        
        p.add(0, new SBPropertyDescriptor(OsiPiDataPipeBeanInfo.POLLING_INTERVAL_PROPERTY_NAME, getBeanInfoClass())
				.displayName(OsiPiDataPipeBeanInfo.POLLING_INTERVAL_DISPLAY_NAME)
				.description(OsiPiDataPipeBeanInfo.POLLING_INTERVAL_DESCRIPTION)
				.optional());

		// Also inserted at index 0, after the polling interval, so the final order is eventType,
		// pollingInterval, then the inherited descriptors. It is given the EventType enum, whose
		// constants are Snapshot, Archive and TimeSeries.
		p.add(0, new JavaEnumPropertyDescriptor(OsiPiDataPipeBeanInfo.EVT_TYPE_PROPERTY_NAME, 
        		getBeanInfoClass(), OsiPiDataPipe.EventType.class)
                .displayName(OsiPiDataPipeBeanInfo.EVT_TYPE_DISPLAY_NAME)
                .description(OsiPiDataPipeBeanInfo.EVT_TYPE_DESCRIPTION));
        
        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
