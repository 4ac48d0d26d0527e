/*
 * Describes the adapter's configurable properties for the operator's property editor. Each
 * descriptor pairs a property name with the adapter's matching get and set methods by bean naming.
 * For example, isReportingProfilingData maps to getIsReportingProfilingData and
 * setIsReportingProfilingData. Descriptors also carry a display name, description, tab placement,
 * string masking, and enum choices where the type is an enum. Every property is marked optional
 * here, so the rules on required values are enforced only by the adapter's typecheck.
 */
package com.melnodor.sb.adapter.gaingtx.input;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class GainGTXInputAdapterBeanInfo extends SBSimpleBeanInfo {
    /**
     * Each constant must match the adapter's accessor names exactly. Renaming one without renaming
     * the getter and setter breaks the property binding.
     */
    public static final String SERVER_URL_PROPERTY_NAME = "serverURL";
    public static final String USER_NAME_PROPERTY_NAME = "userName";
    public static final String PASSWORD_PROPERTY_NAME = "password";
    public static final String APP_NAME_PROPERTY_NAME = "appName";
    public static final String CONFIG_FILE_PROPERTY_NAME = "configFile";
    public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "connectOnStartup";
    public static final String RECONNECT_RETRIES_PROPERTY_NAME = "reconnectRetries";
    public static final String RECONNECT_INTERVAL_PROPERTY_NAME = "reconnectInterval";
    public static final String USE_PROXY_PROPERTY_NAME = "useProxy";
    public static final String PROXY_HOST_NAME_PROPERTY_NAME = "proxyHostName";
    public static final String PROXY_HOST_PORT_PROPERTY_NAME = "proxyHostPort";
    public static final String PROXY_TYPE_PROPERTY_NAME = "proxyType";
    public static final String PROXY_USER_NAME_PROPERTY_NAME = "proxyUserName";
    public static final String PROXY_PASSPHRASE_PROPERTY_NAME = "proxyPassphrase";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    public static final String IS_REPORTING_PROFILING_DATA_PROPERTY_NAME = "isReportingProfilingData";
    public static final String PROFILING_DATA_REPORTING_INTERVAL_PROPERTY_NAME = "profilingDataReportingInterval";

    /**
     * Builds a new descriptor array on each call. The array order is the order in which the
     * properties are listed.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Define the positioning of the parameters in the properties editor
        UIHints loggingTab = UIHints.create().setTab("Logging");
        UIHints proxyTab = UIHints.create().setTab("Proxy");

        // Masks the displayed string for password-type values. It is shared by the password and
        // proxy passphrase entries.
        UIHints passwordHints = UIHints.create().setMaskStringDisplay(true);

        // Display names with leading spaces belong to properties whose adapter has a matching
        // shouldEnable method: the reconnect interval, the proxy fields and the profiling
        // interval. Proxy Type and Log Level use the enum descriptor, so their choices come from
        // the enum constants.
        SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] {
                new SBPropertyDescriptor(SERVER_URL_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("Server URL")
                        .description(
                                "URL of the GAIN GTX server to which to connect")
                        .optional(),
                new SBPropertyDescriptor(USER_NAME_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("User Name")
                        .description(
                                "The user name to use when connecting to the GAIN GTX server")
                        .optional(),
                new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .setUIHints(passwordHints)
                        .displayName("Password")
                        .description(
                                "The password to use when conencting to the GAIN GTX server")
                        .optional(),
                new SBPropertyDescriptor(APP_NAME_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("Application Name")
                        .description(
                                "The name which identifies this connection to the GAIN GTX server, e.g. 'Acme Corp. Trading App'.")
                        .optional(),
                new ResourceFilePropertyDescriptor(CONFIG_FILE_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("Configuration Properties File")
                        .description(
                                "Name of the properties file to use to configure the connections to GAIN GTX.")
                        .optional(),
                new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("Connect On Startup")
                        .description(
                                "When checked, the adapter will try to connect to the GAIN GTX server on startup")
                        .optional(),
                new SBPropertyDescriptor(RECONNECT_RETRIES_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("Reconnect Retries")
                        .description(
                                "The number of times the adapter will try to reconnect if a connection attempt fails")
                        .optional(),
                new SBPropertyDescriptor(RECONNECT_INTERVAL_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("    Reconnect Interval (in seconds)")
                        .description(
                                "The number of seconds to wait between reconnection attempts")
                        .optional(),
                new SBPropertyDescriptor(USE_PROXY_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("Use Proxy")
                        .description(
                                "Use the following proxy settings when connecting to the GAIN GTX server")
                        .setUIHints(proxyTab).optional(),
                new SBPropertyDescriptor(PROXY_HOST_NAME_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("    Proxy Host Name")
                        .description("Name of the proxy server through which to connect")
                        .setUIHints(proxyTab).optional(),
                new SBPropertyDescriptor(PROXY_HOST_PORT_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("    Proxy Port")
                        .description("Port number to which to connect on the proxy server")
                        .setUIHints(proxyTab).optional(),
                  new JavaEnumPropertyDescriptor(PROXY_TYPE_PROPERTY_NAME, GainGTXInputAdapter.class, GainGTXInputAdapter.ProxyType.class).displayName("    Proxy Type").description("Type of proxy to use").setUIHints(proxyTab).optional(),
                new SBPropertyDescriptor(PROXY_USER_NAME_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("    Proxy User Name")
                        .description(
                                "The user name to use when connecting to the proxy server")
                        .setUIHints(proxyTab).optional(),
                new SBPropertyDescriptor(PROXY_PASSPHRASE_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .setUIHints(passwordHints)
                        .displayName("    Proxy Passphrase")
                        .description(
                                "The passphrase to use when conencting to the proxy server")
                        .setUIHints(UIHints.create().setTab("Proxy").setMaskStringDisplay(true)).optional(),
                  new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, GainGTXInputAdapter.class, Operator.LogLevel.class)
                        .displayName("Log Level")
                        .description(
                                "Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
                        .setUIHints(loggingTab).optional(),
                new SBPropertyDescriptor(IS_REPORTING_PROFILING_DATA_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("Report Profiling Data")
                        .description(
                                "Enables logging of GAIN GTX message average/min/max processing times to the console.")
                        .setUIHints(loggingTab).optional(),
                new SBPropertyDescriptor(PROFILING_DATA_REPORTING_INTERVAL_PROPERTY_NAME, GainGTXInputAdapter.class)
                        .displayName("    Reporting Interval (in # of messages)")
                        .description(
                                "Number of messages after which to report average/min/max processing times.")
                        .setUIHints(loggingTab).optional()
                };
        // The caller gets all descriptors at once. Any property left out of this array is not
        // described to the editor.
        return descriptors;
    }
}
