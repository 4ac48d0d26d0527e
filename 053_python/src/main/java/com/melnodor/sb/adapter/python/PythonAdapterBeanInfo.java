/*
 * Describes the Python operator's settings to the design tools: for each setting it gives the
 * property name, label, help text and the tab it appears on. The PROP_ strings are the property
 * names, and each is passed to its descriptor together with PythonAdapter.class. The TAB_ strings
 * group settings onto Output, Script and AMS tabs through UIHints. getPropertyDescriptorsChecked
 * builds the whole list on each call and returns it in the order the settings are listed.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class PythonAdapterBeanInfo extends SBSimpleBeanInfo {

    /**
     * Other classes can use these public names to refer to the same settings. Each string is used
     * exactly as written, including its case, so a change here changes the property name itself.
     */
    public static final String PROP_INSTANCE_TYPE = "InstanceType";
    public static final String PROP_INSTANCE_ID = "GlobalInstanceId";
    public static final String PROP_LOCAL_INSTANCE_ID = "LocalInstanceId";
    public static final String PROP_ASYNCHRONOUS = "Asynchronous";
    public static final String PROP_ENABLE_CONTROL_PORT = "enableControlPort"; 
    public static final String PROP_SCRIPT_SOURCE = "ScriptSource";
    public static final String PROP_SCRIPT_FILE = "ScriptFile"; 
    public static final String PROP_SCRIPT = "Script";
    public static final String PROP_OUTPUT_VARS_SCHEMA = "OutputVarsSchema";
    public static final String PROP_LOG_LEVEL = "LogLevel";

    /**
     * The three artifact settings all go on the AMS tab, while the instance settings above them
     * are given no tab at all.
     */
    public static final String PROP_AMS_REQUIRED_ON_STARTUP = "amsRequiredOnStartup";
    public static final String PROP_AMS_NAME = "artifactName";
    public static final String PROP_AMS_VERSION = "artifactVersion";
    
    /**
     * Labels passed to UIHints.setTab. A descriptor created without a tab hint is not placed on
     * any of these three tabs.
     */
    public static final String TAB_OUTPUT = "Output";
    public static final String TAB_SCRIPT = "Script";
    public static final String TAB_AMS = "AMS";
    
    public PythonAdapterBeanInfo() {
    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        try {
            // This descriptor is built on its own because its hints object is adjusted in a
            // separate statement after the chained calls. The second argument is a path into the
            // adapter configuration, pointing to the val attribute of the instance setting in the
            // python section.
            ConfigurationChooserPropertyDescriptor instanceIdDesc = new ConfigurationChooserPropertyDescriptor(PROP_INSTANCE_ID, "adapter-configuration/section[@name='python']/setting[@name='instance']/@val", PythonAdapter.class);
            instanceIdDesc.displayName("Global Instance Id").description("The instance configuration to use with this adapter.").optional();
            instanceIdDesc.getUIHints().setTextWidth(UIHints.TextWidthHint.VERY_LONG);
                    
            // Instance Type decides which of Local Instance Id and Global Instance Id is read at
            // run time, as getInstanceId in PythonAdapterRuntimeImpl shows.
            SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
                new JavaEnumPropertyDescriptor(PROP_INSTANCE_TYPE, PythonAdapter.class, PythonAdapter.InstanceType.class).displayName("Instance Type").description("The instance type to use when running this adapter.  If set to local then the module must contain a Python Instance adapter.  If set to Global then an instance id is required.").optional(),
                new SBPropertyDescriptor(PROP_LOCAL_INSTANCE_ID, PythonAdapter.class).displayName("Local Instance Id").description("If the instance type is set to local you must supply the name of the local Python Instance operator in this module to use").optional(),
                instanceIdDesc,
                new SBPropertyDescriptor(PROP_ASYNCHRONOUS, PythonAdapter.class).displayName("Asynchronous").description("Should the call be made asynchronously").optional(),
                new JavaEnumPropertyDescriptor(PROP_LOG_LEVEL, PythonAdapter.class, Operator.LogLevel.class).displayName("Log Level").description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.").optional(),
                
                new SBPropertyDescriptor(PROP_ENABLE_CONTROL_PORT, PythonAdapter.class)
                    .displayName("Enable control port")
                    .description("enable control port, user could execute script as an input tuple")
                    .setUIHints(UIHints.create().setTab(TAB_SCRIPT))
                    .optional(),
                new JavaEnumPropertyDescriptor(PROP_SCRIPT_SOURCE, PythonAdapter.class, PythonAdapter.ScriptSource.class)
                    .displayName("Script source")
                    .setUIHints(UIHints.create().setTab(TAB_SCRIPT))
                    .optional(),
                    
                new ResourceFilePropertyDescriptor(PROP_SCRIPT_FILE, PythonAdapter.class)
                    .displayName("Script file")
                    .description("Script file to be executed")
                    .setUIHints(UIHints.create().setTab(TAB_SCRIPT))
                    .optional(), 
                new SBPropertyDescriptor(PROP_SCRIPT, PythonAdapter.class).displayName("Script").description("Script to be executed")
                    .setUIHints(UIHints.create().setNumLines(10).setTab(TAB_SCRIPT).setTextFont(UIHints.TextFontHint.FIXED_WIDTH))
                    .optional(),
                new SBPropertyDescriptor(PROP_OUTPUT_VARS_SCHEMA, PythonAdapter.class)
                    .displayName("Output Variables")
                    .description("Schema for output variables")
                    .setUIHints(UIHints.create().setTab(TAB_OUTPUT))
                    .optional(),

                new SBPropertyDescriptor(PROP_AMS_REQUIRED_ON_STARTUP, PythonAdapter.class).displayName("Required On Startup")
                .description("If enabled the artifact provided will be requested from the AMS server at init " +
                    "and the system will not resume until the artifact loaded.")
                .setUIHints(UIHints.create().setTab(TAB_AMS)).optional(),

                new SBPropertyDescriptor(PROP_AMS_NAME, PythonAdapter.class).displayName("Artifact's Name")
                .description("The first value of the path is the project name followed by the full path to " +
                    "the artifact.\nExample 'project/path1/path2/artifact").setUIHints(UIHints.create().setTab(TAB_AMS))
                .optional(),

                new SBPropertyDescriptor(PROP_AMS_VERSION, PythonAdapter.class).displayName("Artifact's Version")
                .description("If version is not specified then latest is assumed.")
                .setUIHints(UIHints.create().setTab(TAB_AMS)).optional()
            };
            return p;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
