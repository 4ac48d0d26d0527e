/*
 * Describes the H2OModelOperator's configurable parameters to the StreamBase tooling. Each
 * parameter has three string constants: the property name handed to a descriptor together with
 * H2OModelOperator.class, the label shown to users, and a longer description.
 * getPropertyDescriptorsChecked turns these into descriptors. Enum-valued parameters use
 * JavaEnumPropertyDescriptor with their enum class. Some parameters are placed on the Models,
 * Schemas or AMS tab through UIHints, and the two list-valued ones also declare table column
 * names. Every descriptor is marked optional except the log level.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Bean information, including property descriptors, for the H2OModelOperator
 */
public class H2OModelOperatorBeanInfo extends SBSimpleBeanInfo {
    // Parameter tabs
    public static final String TAB_MODELS = "Models";
    /**
     * Tab for the UseSchema and ScoreSchema descriptors, so the schema choice and the custom
     * schema it may select appear together.
     */
    public static final String TAB_SCHEMAS = "Schemas";
    /**
     * Tab for the two AMS descriptors, amsRequiredOnStartup and amsArtifacts.
     */
    public static final String TAB_AMS = "AMS";

    // Basic properties
    public static final String PROPERTY_CONTROL_PORT = "ControlPort";
    /**
     * Label paired with PROPERTY_CONTROL_PORT; the operator property name and the label are
     * separate constants, so the label can change without touching the property binding.
     */
    public static final String PROPERTY_DISPLAY_CONTROL_PORT = "Control Port";
    public static final String PROPERTY_DESCRIPTION_CONTROL_PORT = "Enable control port";

    /**
     * Bound to H2OModelOperator like every name here, so it has to keep matching that operator's
     * property or building the descriptor fails with IntrospectionException.
     */
    public static final String PROPERTY_STATUS_PORT = "StatusPort";
    public static final String PROPERTY_DISPLAY_STATUS_PORT = "Status Port";
    public static final String PROPERTY_DESCRIPTION_STATUS_PORT = "Enable status port";

    /**
     * Has no tab hint, like the two port switches and the log level above it.
     */
    public static final String PROPERTY_TIMING_INFO = "TimingInfo";
    public static final String PROPERTY_DISPLAY_TIMING_INFO = "Timing Info";
    public static final String PROPERTY_DESCRIPTION_TIMING_INFO = "Measure and report latency of processing stages";

    /**
     * Backed by Operator.LogLevel. Unlike the other names it starts in lower case, and it is used
     * exactly as written because it must match the operator's property.
     */
    public static final String PROPERTY_LOG_LEVEL = "logLevel";
    public static final String PROPERTY_DISPLAY_LOG_LEVEL = "Log Level";
    /**
     * The two literals are concatenated at compile time into one description.
     */
    public static final String PROPERTY_DESCRIPTION_LOG_LEVEL = "The log level used by the operator. Operates "
            + "independently of the top-level StreamBase log level value.";

    /**
     * Backed by H2OModelFactory.ModelTypeEnum and shown on the Models tab.
     */
    public static final String PROPERTY_MODEL_TYPE = "ModelType";
    public static final String PROPERTY_DISPLAY_MODEL_TYPE = "Model type";
    public static final String PROPERTY_DESCRIPTION_MODEL_TYPE = "Model serialization type";

    /**
     * Edited as a two-column table headed "Model Name" and "Model Url" on the Models tab, so each
     * row holds one name and one URL.
     */
    public static final String PROPERTY_MODEL_URLS = "modelUrls";
    public static final String PROPERTY_DISPLAY_MODEL_URLS = "Model URLs";
    public static final String PROPERTY_DESCRIPTION_MODEL_URLS = "URLs of initially deployed models";

    /**
     * Backed by H2OModelOperator.SchemaSourceEnum and shown on the Schemas tab next to
     * ScoreSchema.
     */
    public static final String PROPERTY_USE_SCHEMA = "UseSchema";
    public static final String PROPERTY_DISPLAY_USE_SCHEMA = "Schema to use for result";
    public static final String PROPERTY_DESCRIPTION_USE_SCHEMA = "Use the default generic schema or a custom schema.";

    /**
     * Holds the custom result schema. It sits on the same tab as UseSchema and is optional, so it
     * can be left empty.
     */
    public static final String PROPERTY_SCORE_SCHEMA = "ScoreSchema";
    public static final String PROPERTY_DISPLAY_SCORE_SCHEMA = "Result Data Schema";
    public static final String PROPERTY_DESCRIPTION_SCORE_SCHEMA = "Schema for result data";
    
    public static final String PROPERTY_AMS_ARTIFACTS = "amsArtifacts";
    public static final String PROPERTY_DISPLAY_AMS_ARTIFACTS = "Artifacts";
    public static final String PROPERTY_DESCRIPTION_AMS_ARTIFACTS = "This is the list of artifacts to use from the AMS system.\n"
            + "The first value of the path is the project name followed by the full path to the artifact use a '/' separator with an optional @version at the end, if @version is not specified then latest is assumed.\n"
            + "Example 'project/path1/path2/artifact@1'";
    
    /**
     * Paired with amsArtifacts on the AMS tab. Per its description, enabling it makes
     * initialization wait until every listed artifact has loaded from the AMS server.
     */
    public static final String PROPERTY_AMS_REQUIRED_ON_STARTUP = "amsRequiredOnStartup";
    public static final String PROPERTY_DISPLAY_AMS_REQUIRED_ON_STARTUP = "Required On Startup";
    public static final String PROPERTY_DESCRIPTION_AMS_REQUIRED_ON_STARTUP = "If enabled the artifacts listed "
            + "will be requested from the AMS server at init and the system will not resume until all "
            + "artifacts loaded.";

    /**
     * Returns the property descriptors for the operator's parameters.
     * @return Property descriptors to use with this {@code BeanInfo}.
     * @throws IntrospectionException when the {@code BeanInfo} cannot be created successfully.
     */
    @SuppressWarnings("boxing")
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Basic properties
        SBPropertyDescriptor[] propDescs = {
                new SBPropertyDescriptor(PROPERTY_CONTROL_PORT, H2OModelOperator.class).displayName(H2OModelOperatorBeanInfo.PROPERTY_DISPLAY_CONTROL_PORT)
                        .description(H2OModelOperatorBeanInfo.PROPERTY_DESCRIPTION_CONTROL_PORT).optional(),
                new SBPropertyDescriptor(PROPERTY_STATUS_PORT, H2OModelOperator.class).displayName(H2OModelOperatorBeanInfo.PROPERTY_DISPLAY_STATUS_PORT)
                        .description(H2OModelOperatorBeanInfo.PROPERTY_DESCRIPTION_STATUS_PORT).optional(),
                new SBPropertyDescriptor(PROPERTY_TIMING_INFO, H2OModelOperator.class).displayName(H2OModelOperatorBeanInfo.PROPERTY_DISPLAY_TIMING_INFO)
                        .description(H2OModelOperatorBeanInfo.PROPERTY_DESCRIPTION_TIMING_INFO).optional(),
                new JavaEnumPropertyDescriptor(PROPERTY_LOG_LEVEL, H2OModelOperator.class, Operator.LogLevel.class).displayName(H2OModelOperatorBeanInfo.PROPERTY_DISPLAY_LOG_LEVEL)
                        .description(H2OModelOperatorBeanInfo.PROPERTY_DESCRIPTION_LOG_LEVEL),
                new JavaEnumPropertyDescriptor(PROPERTY_MODEL_TYPE, H2OModelOperator.class, H2OModelFactory.ModelTypeEnum.class).displayName(H2OModelOperatorBeanInfo.PROPERTY_DISPLAY_MODEL_TYPE)
                        .description(H2OModelOperatorBeanInfo.PROPERTY_DESCRIPTION_MODEL_TYPE)
                        .setUIHints(UIHints.create().setTab(TAB_MODELS)).optional(),
                new SBPropertyDescriptor(PROPERTY_MODEL_URLS, H2OModelOperator.class).displayName(H2OModelOperatorBeanInfo.PROPERTY_DISPLAY_MODEL_URLS)
                        .description(H2OModelOperatorBeanInfo.PROPERTY_DESCRIPTION_MODEL_URLS)
                        .setUIHints(UIHints.create().setTableColumnNames(new String[] { "Model Name", "Model Url" }).setTab(TAB_MODELS))
                        .optional(),
                new JavaEnumPropertyDescriptor(PROPERTY_USE_SCHEMA, H2OModelOperator.class, H2OModelOperator.SchemaSourceEnum.class).displayName(H2OModelOperatorBeanInfo.PROPERTY_DISPLAY_USE_SCHEMA)
                        .description(H2OModelOperatorBeanInfo.PROPERTY_DESCRIPTION_USE_SCHEMA)
                        .setUIHints(UIHints.create().setTab(TAB_SCHEMAS)).optional(),
                new SBPropertyDescriptor(PROPERTY_SCORE_SCHEMA, H2OModelOperator.class).displayName(H2OModelOperatorBeanInfo.PROPERTY_DISPLAY_SCORE_SCHEMA)
                        .description(H2OModelOperatorBeanInfo.PROPERTY_DESCRIPTION_SCORE_SCHEMA)
                        .setUIHints(UIHints.create().setTab(TAB_SCHEMAS)).optional(),                
                
                //AMS properties
                new SBPropertyDescriptor(PROPERTY_AMS_REQUIRED_ON_STARTUP, H2OModelOperator.class).displayName(PROPERTY_DISPLAY_AMS_REQUIRED_ON_STARTUP)
                    .description(PROPERTY_DESCRIPTION_AMS_REQUIRED_ON_STARTUP).optional().setUIHints(UIHints.create().setTab(TAB_AMS)),
                new SBPropertyDescriptor(PROPERTY_AMS_ARTIFACTS, H2OModelOperator.class).displayName(PROPERTY_DISPLAY_AMS_ARTIFACTS)
                    .description(PROPERTY_DESCRIPTION_AMS_ARTIFACTS).optional()
                    .setUIHints(UIHints.create().setTab(TAB_AMS).setTableColumnNames(new String[]{ "Model Name", "Project/Path[@version]" }))
        };
        // Descriptors are returned in the order they are listed: untabbed basics first, then the
        // Models, Schemas and AMS entries.
        return propDescs;
    }   
}
