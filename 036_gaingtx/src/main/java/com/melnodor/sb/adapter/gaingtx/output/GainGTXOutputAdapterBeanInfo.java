/*
 * Describes the four configurable properties of the Gain GTX output adapter for StreamBase Studio:
 * the name of the input adapter whose connection it shares, plus log level and profiling settings
 * grouped on a Logging tab. Each descriptor binds a property name to accessors on
 * GainGTXOutputAdapter, so this class only assembles and returns the array.
 */
package com.melnodor.sb.adapter.gaingtx.output;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * This class provides descriptions of the adapter's properties,
 * which are shown in StreamBase Studio.
 */
public class GainGTXOutputAdapterBeanInfo extends SBSimpleBeanInfo {
	/**
	 * Bean introspection pairs this name with getInputAdapterName/setInputAdapterName; resume()
	 * appends the value to the module path and a dot to look up the SessionManager, and a mismatch
	 * leaves the adapter disabled.
	 */
	public static final String INPUT_ADAPTER_NAME_PROPERTY_NAME = "inputAdapterName";

	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	/**
	 * Resolves to getIsReportingProfilingData/setIsReportingProfilingData, because the property
	 * name itself begins with "is".
	 */
	public static final String IS_REPORTING_PROFILING_DATA_PROPERTY_NAME = "isReportingProfilingData";
    public static final String PROFILING_DATA_REPORTING_INTERVAL_PROPERTY_NAME = "profilingDataReportingInterval";

    @Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException 
    {
    	// One hints object is shared by the three logging descriptors, so they all land on the
    	// same tab, while the input adapter name stays on the default tab.
    	final UIHints loggingTab = UIHints.create().setTab("Logging");

		// Only the input adapter name is left non-optional; the other three keep the defaults the
		// adapter constructor sets: INFO, profiling off, interval 10000.
		SBPropertyDescriptor[] p = {
				new SBPropertyDescriptor(INPUT_ADAPTER_NAME_PROPERTY_NAME, GainGTXOutputAdapter.class)
					.displayName("Share A Connection With The GAIN GTX Input Adapter Named")
					.description("Exact name of the GAIN GTX Input adapter with which to link and share a connection. Spelling and case are important!"),

					new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, GainGTXOutputAdapter.class, Operator.LogLevel.class)
						.setUIHints(loggingTab).displayName("Log Level")
						.description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
						.optional(),
					new SBPropertyDescriptor(IS_REPORTING_PROFILING_DATA_PROPERTY_NAME, GainGTXOutputAdapter.class)
						.setUIHints(loggingTab).displayName("Report Profiling Data")
						.description("Enables logging of GAIN GTX message average/min/max processing times to the console.")
						.optional(),
                    new SBPropertyDescriptor(PROFILING_DATA_REPORTING_INTERVAL_PROPERTY_NAME, GainGTXOutputAdapter.class)
                    	.setUIHints(loggingTab).displayName("    Reporting Interval (in # of messages)")
                    	.description("Number of messages after which to report average/min/max processing times.")
                    	.optional()
                };

		return p;
    }
}
