package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BeanInfo class for {@link WitsmlInputBase}
 * 
 */
public abstract class WitsmlInputBaseBeanInfo extends WitsmlBaseBeanInfo
{
	
	/** Parameter display name value <code>{@value}</code> */
	public static final String ENABLE_METRICS_DISPLAY_NAME = "Enable Metrics";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String ENABLE_METRICS_PORT_DESCRIPTION = "If enabled the output tuple will provide a metrics field with " +
															"information about the performance of the operation.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String ENABLE_METRICS_PORT_PARAMETER_NAME = "enableMetrics";
	
	/** Parameter display name value <code>{@value}</code> */
	public static final String PASSTHRU_DISPLAY_NAME = "Add Passthrough Field";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String PASSTHRU_DESCRIPTION = "If enabled the output tuple will include a fields called 'passthrough' that " +
			"will contain the input tuple that triggered it.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String PASSTHRU_PARAMETER_NAME = "enablePassthrough";
	
	// --------------------------------------------------------------
	// Adapter Properties
	// --------------------------------------------------------------
	
	
	/**
	 * Define properties shown in property tool for this operator. This includes WITSML Version, Service URI, Login Information
	 * and Log Level.
	 * 
	 * @throws IntrospectionException if an exception happens in introspection
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// The inherited array is copied into a growable list because two descriptors are inserted
		// into the middle of it.
		List<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));
		SBPropertyDescriptor statusPort = null;
		for(SBPropertyDescriptor pd : p)
		{
			if(pd.getName().equals(ENABLE_STATUS_PORT_PARAMETER_NAME))
			{
				statusPort = pd;
				break;
			}
		}
		// This requires the status-port descriptor from WitsmlBaseBeanInfo. If it is absent,
		// indexOf(null) returns -1 and the insert throws IndexOutOfBoundsException.
		p.add(p.indexOf(statusPort), new SBPropertyDescriptor(PASSTHRU_PARAMETER_NAME, getPropertyClass())
				.displayName(PASSTHRU_DISPLAY_NAME)
				.description(PASSTHRU_DESCRIPTION)
				.optional());
		// The index is looked up again after the first insert, so the final order is passthrough,
		// metrics, then status port.
		p.add(p.indexOf(statusPort), new SBPropertyDescriptor(ENABLE_METRICS_PORT_PARAMETER_NAME, getPropertyClass())
								.displayName(ENABLE_METRICS_DISPLAY_NAME)
								.description(ENABLE_METRICS_PORT_DESCRIPTION)
								.optional());
		return p.toArray(new SBPropertyDescriptor[]{});
	}
}
