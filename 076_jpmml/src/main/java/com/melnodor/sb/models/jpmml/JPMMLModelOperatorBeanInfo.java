/*
 * Describes the operator's configurable properties for the design-time editor: display names,
 * descriptions, optional flags, tabs and table columns. Each property name is paired with the
 * operator's getter and setter of matching name, such as ControlPort with isControlPort and
 * setControlPort. getPropertyDescriptorsChecked assembles the full list from the constants
 * declared here.
 */
package com.melnodor.sb.models.jpmml;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class JPMMLModelOperatorBeanInfo extends SBSimpleBeanInfo {

    /**
     * Each property has three constants: the bean property name used for lookup on the operator,
     * the label shown, and the help text.
     */
    public static final String PROPERTY_CONTROL_PORT = "ControlPort";
    public static final String PROPERTY_DISPLAY_CONTROL_PORT = "Control Port";
    public static final String PROPERTY_DESCRIPTION_CONTROL_PORT = "Enable control port";

    public static final String PROPERTY_STATUS_PORT = "StatusPort";
    public static final String PROPERTY_DISPLAY_STATUS_PORT = "Status Port";
    public static final String PROPERTY_DESCRIPTION_STATUS_PORT = "Enable status port";

    public static final String PROPERTY_TIMING_INFO = "TimingInfo";
    public static final String PROPERTY_DISPLAY_TIMING_INFO = "Timing Info";
    public static final String PROPERTY_DESCRIPTION_TIMING_INFO = "Measure and report latency of processing stages";

    /**
     * Lower-case name, matching getLogLevel and setLogLevel on the operator.
     */
    public static final String PROPERTY_LOG_LEVEL = "logLevel";
    public static final String PROPERTY_DISPLAY_LOG_LEVEL = "Log Level";
    public static final String PROPERTY_DESCRIPTION_LOG_LEVEL = "The log level used by the operator. " +
    		"Operates independently of the top-level StreamBase log level value.";

    /**
     * Holds the operator's modelUrls table, shown with Model Name and Model Url columns.
     */
    public static final String PROPERTY_MODEL_URLS = "ModelUrls";
    public static final String PROPERTY_DISPLAY_MODEL_URLS = "Model URLs";
    public static final String PROPERTY_DESCRIPTION_MODEL_URLS = "URLs of initially deployed models";

    public static final String PROPERTY_SCORE_SCHEMA = "ScoreSchema";
    public static final String PROPERTY_DISPLAY_SCORE_SCHEMA = "Result Data Schema";
    public static final String PROPERTY_DESCRIPTION_SCORE_SCHEMA = "Schema for result data";

    /**
     * Matches setAmsArtifacts and getAmsArtifacts. The table columns are index 0 (model name) and
     * index 1 (path), which the operator reads as amsArtifacts[x][0] and amsArtifacts[x][1].
     */
    public static final String PROPERTY_AMS_ARTIFACTS = "amsArtifacts";
    public static final String PROPERTY_DISPLAY_AMS_ARTIFACTS = "Artifacts";
    /**
     * The operator's init splits at '@' as this text describes. A path without '@' is registered
     * with an empty version.
     */
    public static final String PROPERTY_DESCRIPTION_AMS_ARTIFACTS = "This is the list of artifacts to use from the AMS system.\nThe first value of the path is the project name followed by the full path to the artifact use a '/' separator" +
    		 " with an optional @version at the end, if @version is not specified then latest is assumed.\nExample 'project/path1/path2/artifact@1'";

    /**
     * Feeds amsRequiredOnStartup, which init applies to every artifact descriptor it registers.
     */
    public static final String PROPERTY_AMS_REQUIRED_ON_STARTUP = "amsRequiredOnStartup";
    public static final String PROPERTY_DISPLAY_AMS_REQUIRED_ON_STARTUP = "Required On Startup";
    public static final String PROPERTY_DESCRIPTION_AMS_REQUIRED_ON_STARTUP = "If enabled the artifacts listed will be requested from the AMS server at init and the system will not resume until all artifacts loaded.";

    /**
     * Groups properties into editor tabs. The model URLs table uses a literal "Models" tab instead
     * of a constant.
     */
    public static final String TAB_SCHEMAS = "Schemas";
    public static final String TAB_AMS = "AMS";

    public JPMMLModelOperatorBeanInfo() {
        super();
    }

    @Override
    public  SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException{
        SBPropertyDescriptor p[] = {
                    new SBPropertyDescriptor(PROPERTY_CONTROL_PORT, JPMMLModelOperator.class)
                            .displayName(PROPERTY_DISPLAY_CONTROL_PORT)
                            .description(PROPERTY_DESCRIPTION_CONTROL_PORT)
                            .optional(),
                    new SBPropertyDescriptor(PROPERTY_STATUS_PORT, JPMMLModelOperator.class)
                            .displayName(PROPERTY_DISPLAY_STATUS_PORT)
                            .description(PROPERTY_DESCRIPTION_STATUS_PORT)
                            .optional(),
                    new SBPropertyDescriptor(PROPERTY_TIMING_INFO, JPMMLModelOperator.class)
                            .displayName(PROPERTY_DISPLAY_TIMING_INFO)
                            .description(PROPERTY_DESCRIPTION_TIMING_INFO)
                            .optional(),
                    new JavaEnumPropertyDescriptor(PROPERTY_LOG_LEVEL,
                            JPMMLModelOperator.class, Operator.LogLevel.class)
                            .displayName(PROPERTY_DISPLAY_LOG_LEVEL)
                            .description(PROPERTY_DESCRIPTION_LOG_LEVEL),

                    new SBPropertyDescriptor(PROPERTY_MODEL_URLS, JPMMLModelOperator.class)
            		.displayName(PROPERTY_DISPLAY_MODEL_URLS)
            		.description(PROPERTY_DESCRIPTION_MODEL_URLS)
            		.setUIHints(UIHints.create()
            				.setTableColumnNames(new String[] {"Model Name", "Model Url"})
            				.setTab("Models"))
                            .optional(),
                    new SBPropertyDescriptor(PROPERTY_SCORE_SCHEMA, JPMMLModelOperator.class)
                            .displayName(PROPERTY_DISPLAY_SCORE_SCHEMA)
                            .description(PROPERTY_DESCRIPTION_SCORE_SCHEMA)
                            .setUIHints(UIHints.create()
                                        .setTab(TAB_SCHEMAS)
                            )
                            .optional(),
                    new SBPropertyDescriptor(PROPERTY_AMS_REQUIRED_ON_STARTUP, JPMMLModelOperator.class)
            		.displayName(PROPERTY_DISPLAY_AMS_REQUIRED_ON_STARTUP)
            		.description(PROPERTY_DESCRIPTION_AMS_REQUIRED_ON_STARTUP)
            		.optional()
            		.setUIHints(UIHints.create().setTab(TAB_AMS)),
                    new SBPropertyDescriptor(PROPERTY_AMS_ARTIFACTS, JPMMLModelOperator.class)
	          		.displayName(PROPERTY_DISPLAY_AMS_ARTIFACTS)
	          		.description(PROPERTY_DESCRIPTION_AMS_ARTIFACTS)
	          		.optional()
	          		.setUIHints(UIHints.create()
	          				.setTab(TAB_AMS)
	          				.setTableColumnNames(new String[] {"Model Name", "Project/Path[@version]"}))
        };
        // Returns a new array on each call.
        return p;
    }
}
