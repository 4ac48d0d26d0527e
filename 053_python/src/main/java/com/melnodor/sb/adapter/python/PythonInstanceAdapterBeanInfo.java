/*
 * Describes the StreamBase Studio properties of the Python Instance adapter: each descriptor ties
 * one of the constant property names below to PythonInstanceAdapter and gives it a label, a help
 * text and, for some, layout hints. Every property is marked optional. Descriptors are built in a
 * fixed order into one array, and any failure during construction surfaces as an unchecked
 * exception.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * StreamBase specific information about how the Python Instance adapter is configured within
 * StreamBase Studio.
 */
public class PythonInstanceAdapterBeanInfo extends SBSimpleBeanInfo {

    /**
     * Enum-backed property over PythonAdapter.InstanceType; its help text says a local type needs
     * a Python Instance adapter in the module and a global type needs an instance id.
     */
    public static final String PROP_INSTANCE_TYPE = "InstanceType";

    /**
     * Holds the id of a configured instance, read through the configuration chooser built in
     * getPropertyDescriptorsChecked.
     */
    public static final String PROP_INSTANCE_ID = "GlobalInstanceId";

    public static final String PROP_EXECUTABLE = "Executable";

    public static final String PROP_WORKING_DIR = "WorkingDir";

    /**
     * Help text ties this flag to interpreters that cannot read the main script from stdin given
     * '-'.
     */
    public static final String PROP_USE_TEMP_FILE = "UseTempFile";

    /**
     * Help text says stdout and stderr are chained to the parent process unless this is set.
     */
    public static final String PROP_CAPTURE_OUTPUT = "CaptureOutput";

    public static final String PROP_ARGUMENTS = "Arguments";
    public static final String PROP_ENV_VARIABLES = "EnvVariables";
    public static final String PROP_ENABLE_CONTROL_PORT = "EnableControlPort";
    public static final String PROP_LOG_LEVEL = "LogLevel";

    /**
     * Tab labels for the UI hints of the Arguments and Environment variables properties;
     * TAB_ARGUMENTS has the same string value as PROP_ARGUMENTS.
     */
    public static final String TAB_ARGUMENTS = "Arguments";
    public static final String TAB_ENVIRONMENT = "Environment";

    /**
     * @see SBSimpleBeanInfo#getPropertyDescriptors()
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        try
        {
            // The XPath selects the val attribute of the 'instance' setting inside a 'python'
            // section, the same setting PythonInstanceConfigLoader reads as the instance id
            // (defaulting to "default").
            ConfigurationChooserPropertyDescriptor instanceDesc = new ConfigurationChooserPropertyDescriptor(PROP_INSTANCE_ID,
                "adapter-configuration/section[@name='python']/setting[@name='instance']/@val", PythonInstanceAdapter.class);
        instanceDesc.displayName("Global Instance Id").description(
            "The instance configuration to use with this adapter.").optional();
        // Widens the text field for this property in Studio.
        instanceDesc.getUIHints().setTextWidth(UIHints.TextWidthHint.VERY_LONG);
        // Studio receives the descriptors in this array's order; the Arguments and Environment
        // variables entries get eight-line editors on their own tabs, and the environment editor
        // has the two columns Variable and Value.
        SBPropertyDescriptor[] p = {
            new JavaEnumPropertyDescriptor(PROP_INSTANCE_TYPE, PythonInstanceAdapter.class,
                    PythonAdapter.InstanceType.class).displayName(
                "Instance Type").description(
                "The instance type to use when running this adapter.  If set to local then the module must "
                    + "contain a Python Instance adapter.  If set to Global then an instance id is required.").optional(),
            instanceDesc,
            new SBPropertyDescriptor(PROP_EXECUTABLE, PythonInstanceAdapter.class).displayName("Executable").description(
                "Python executable").optional(),
            new SBPropertyDescriptor(PROP_WORKING_DIR, PythonInstanceAdapter.class).displayName("Working directory").description(
                "Directory in which the python child process is launched").optional(),
            new SBPropertyDescriptor(PROP_USE_TEMP_FILE, PythonInstanceAdapter.class).displayName("Use temp file").description(
                "In most Python implementations the interpreter accepts '-' as argument\n" +
                "and reads the main script from stdin. Some implementation do not provide\n" +
                "such behaviour. Use this flag with IronPython.\n" ).optional(),
            new SBPropertyDescriptor(PROP_CAPTURE_OUTPUT, PythonInstanceAdapter.class).displayName("Capture Output").description(
                "Modifies the stdout and stderr behaviour.\n" +
                "By default both are chained to the parent's process stdout and stderr.\n" +
                "For tests including output, it is better to capture this.\n" ).optional(),
            new SBPropertyDescriptor(PROP_ENABLE_CONTROL_PORT, PythonInstanceAdapter.class).displayName("Enable Control Port").description(
                "If enabled the control port allows you to control the python instance start and stop" ).optional(),
            new JavaEnumPropertyDescriptor(PROP_LOG_LEVEL, PythonInstanceAdapter.class, Operator.LogLevel.class).displayName("Log Level").description(
                "The log level used by the adapter. Operates independently of the top-level StreamBase log level value." ).optional(),
            new SBPropertyDescriptor(PROP_ARGUMENTS, PythonInstanceAdapter.class).displayName("Arguments").description(
                "Additional arguments to be used starting the python instance").setUIHints(UIHints.create().setNumLines(8).setTab(
                TAB_ARGUMENTS)).optional(),
            new SBPropertyDescriptor(PROP_ENV_VARIABLES, PythonInstanceAdapter.class).displayName("Environment variables").description(
                "Environment variables added to the python process context").setUIHints(UIHints.create().setNumLines(8).setTableColumnNames(new String[]{"Variable", "Value"}).setTab(
                TAB_ENVIRONMENT)).optional()
        };

        return p;
        }
        catch (RuntimeException ex)
        {
            // Unchecked exceptions pass through unchanged.
            throw ex;
        }
        catch (Exception ex)
        {
            // Any checked exception, including IntrospectionException, is wrapped, so callers only
            // see RuntimeException.
            throw new RuntimeException(ex);
        }
    }

}
