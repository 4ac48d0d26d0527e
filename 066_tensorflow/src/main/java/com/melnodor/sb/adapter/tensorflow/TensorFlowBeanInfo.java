package com.melnodor.sb.adapter.tensorflow;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * This BeanInfo is used to help customize the TensorFlow operator.
 */
public class TensorFlowBeanInfo extends SBSimpleBeanInfo {

    /** The name of the property that controls enablement of the control port. */
    public static final String PROPERTY_CONTROL_PORT = "ControlPortEnabled";
    /** The displayName of the property that controls enablement of the control port. */
    public static final String PROPERTY_DISPLAY_CONTROL_PORT = "Control Port";
    /** The description of the property that controls enablement of the control port. */
    public static final String PROPERTY_DESCRIPTION_CONTROL_PORT = "Enable control port";

    /** The name of the property that controls enablement of the status port. */
    public static final String PROPERTY_STATUS_PORT = "StatusPortEnabled";
    /** The displayName of the property that controls enablement of the status port. */
    public static final String PROPERTY_DISPLAY_STATUS_PORT = "Status Port";
    /** The description of the property that controls enablement of the status port. */
    public static final String PROPERTY_DESCRIPTION_STATUS_PORT = "Enable status port";

    /** The name of the property that controls unicode encoding. */
    public static final String PROPERTY_ENCODING = "encoding";
    /** The displayName of the property that controls unicode encoding. */
    public static final String PROPERTY_DISPLAY_ENCODING = "Unicode Encoding";
    /** The description of the property that controls unicode encoding. */
    public static final String PROPERTY_DESCRIPTION_ENCODING
        = "The Unicode Transformation Format for string tensors";

    /** The name of the property that allows debugging of the operator. */
    public static final String PROPERTY_LOG_LEVEL = "logLevel";
    /** The displayName of the property that allows debugging of the operator. */
    public static final String PROPERTY_DISPLAY_LOG_LEVEL = "Log Level";
    /** The description of the property that allows debugging of the operator. */
    public static final String PROPERTY_DESCRIPTION_LOG_LEVEL
        = "The log level used by the operator. Operates independently of the top-level StreamBase log level value.";

    /** The name of the property that controls the type of model to be used. */
    public static final String PROPERTY_MODEL_TYPE = "ModelType";
    /** The displayName of the property that controls the type of model to be used. */
    public static final String PROPERTY_DISPLAY_MODEL_TYPE = "Model Type";

    /** The name of the property that sets available models. */
    public static final String PROPERTY_MODEL_URLS = "ModelUrls";
    /** The displayName of the property that sets available models. */
    public static final String PROPERTY_DISPLAY_MODEL_URLS = "Model URLs";
    /** The description of the property that sets available models. */
    public static final String PROPERTY_DESCRIPTION_MODEL_URLS = "URLs of initially deployed models";

    /** The name of the property that names the initially deployed model. */
    public static final String PROPERTY_MODEL_NAME = "ModelName";
    /** The displayName of the property that names the initially deployed model. */
    public static final String PROPERTY_DISPLAY_MODEL_NAME = "Model Name";
    /** The description of the property that names the initially deployed model. */
    public static final String PROPERTY_DESCRIPTION_MODEL_NAME = "Name of initially deployed model";

    /** The name of the property that controls score schema. */
    public static final String PROPERTY_SCORE_SCHEMA = "ScoreSchema";
    /** The displayName of the property that controls score schema. */
    public static final String PROPERTY_DISPLAY_SCORE_SCHEMA = "Result Data Schema";
    /** The description of the property that controls score schema. */
    public static final String PROPERTY_DESCRIPTION_SCORE_SCHEMA
        = "Schema for result data";

    /** The name of the property that controls AMS artifacts. */
    public static final String PROPERTY_AMS_ARTIFACTS = "amsArtifacts";
    /** The displayName of the property that controls AMS artifacts. */
    public static final String PROPERTY_DISPLAY_AMS_ARTIFACTS = "Artifacts";
    /** The description of the property that controls AMS artifacts. */
    public static final String PROPERTY_DESCRIPTION_AMS_ARTIFACTS = "This is the list of artifacts to use from the AMS system.\nThe first value of the path is the project name followed by the full path to the artifact use a '/' separator with an optional @version at the end, if @version is not specified then latest is assumed.\nExample 'project/path1/path2/artifact@1'";

    /** The name of the property that requires AMS artifacts at startup. */
    public static final String PROPERTY_AMS_REQUIRED_ON_STARTUP = "amsRequiredOnStartup";
    /** The displayName of the property that requires AMS artifacts at startup. */
    public static final String PROPERTY_DISPLAY_AMS_REQUIRED_ON_STARTUP =  "Required On Startup";
    /** The description of the property that requires AMS artifacts at startup. */
    public static final String PROPERTY_DESCRIPTION_AMS_REQUIRED_ON_STARTUP= "If enabled the artifacts listed will be requested from the AMS server at init and the system will not resume until all artifacts loaded.";

    /** Tab for results schema. */
    public static final String TAB_SCHEMAS = "Schemas";
    /** Tab for AMS parameters. */
    public static final String TAB_AMS = "AMS";
    /** Tab for model parameters. */
    public static final String TAB_MODELS = "Models";

    /**
     * Builds the full set of descriptors for the TensorFlow operator's properties. A new property
     * needs a constant for its name, display name and description above, an entry in this array,
     * and matching accessors on TensorFlow; leaving out any of these keeps it from being described
     * here or makes the descriptor fail to build.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Each name passed here must match a bean property on TensorFlow, matched by name against
        // its getter and setter, so renaming a PROPERTY_ constant without renaming the accessors
        // makes this construction fail with IntrospectionException. Log level is the only entry
        // not marked optional, so it is the one property that must always hold a value. Log level
        // and model type draw their choices from the constants of Operator.LogLevel and
        // TensorFlow.ModelType, so adding or renaming an enum constant changes what can be
        // selected and stored. Model URLs is shown as a two-column table under the Models tab,
        // with the model name beside its URL. Score schema goes on the Schemas tab. Both AMS
        // entries go on the AMS tab. Control port, status port, encoding and log level set no tab.
        final SBPropertyDescriptor[] descriptors = {
            new SBPropertyDescriptor(PROPERTY_CONTROL_PORT, TensorFlow.class)
                .displayName(PROPERTY_DISPLAY_CONTROL_PORT)
                .description(PROPERTY_DESCRIPTION_CONTROL_PORT)
                .optional(),
            new SBPropertyDescriptor(PROPERTY_STATUS_PORT, TensorFlow.class)
                .displayName(PROPERTY_DISPLAY_STATUS_PORT)
                .description(PROPERTY_DESCRIPTION_STATUS_PORT)
                .optional(),
            new SBPropertyDescriptor(PROPERTY_ENCODING, TensorFlow.class)
                .displayName(PROPERTY_DISPLAY_ENCODING)
                .description(PROPERTY_DESCRIPTION_ENCODING)
                .optional(),
            new JavaEnumPropertyDescriptor(PROPERTY_LOG_LEVEL, TensorFlow.class, Operator.LogLevel.class)
                .displayName(PROPERTY_DISPLAY_LOG_LEVEL)
                .description(PROPERTY_DESCRIPTION_LOG_LEVEL),
            new JavaEnumPropertyDescriptor(PROPERTY_MODEL_TYPE, TensorFlow.class, TensorFlow.ModelType.class)
                .displayName(PROPERTY_DISPLAY_MODEL_TYPE)
                .setUIHints(UIHints.create().setTab(TAB_MODELS))
                .optional(),
            new SBPropertyDescriptor(PROPERTY_MODEL_URLS, TensorFlow.class)
                .displayName(PROPERTY_DISPLAY_MODEL_URLS)
                .description(PROPERTY_DESCRIPTION_MODEL_URLS)
                .setUIHints(UIHints.create()
                    .setTableColumnNames(new String[] {PROPERTY_DISPLAY_MODEL_NAME, "Model Url"})
                    .setTab(TAB_MODELS))
                .optional(),
            new SBPropertyDescriptor(PROPERTY_SCORE_SCHEMA, TensorFlow.class)
                .displayName(PROPERTY_DISPLAY_SCORE_SCHEMA)
                .description(PROPERTY_DESCRIPTION_SCORE_SCHEMA)
                .setUIHints(UIHints.create().setTab(TAB_SCHEMAS))
                .optional(),
            new SBPropertyDescriptor(PROPERTY_AMS_REQUIRED_ON_STARTUP, TensorFlow.class)
                .displayName(PROPERTY_DISPLAY_AMS_REQUIRED_ON_STARTUP)
                .description(PROPERTY_DESCRIPTION_AMS_REQUIRED_ON_STARTUP)
                .optional()
                .setUIHints(UIHints.create().setTab(TAB_AMS)),
            new SBPropertyDescriptor(PROPERTY_AMS_ARTIFACTS, TensorFlow.class)
                .displayName(PROPERTY_DISPLAY_AMS_ARTIFACTS)
                .description(PROPERTY_DESCRIPTION_AMS_ARTIFACTS)
                .optional()
                .setUIHints(UIHints.create().setTab(TAB_AMS)
                    .setTableColumnNames(new String[] {PROPERTY_DISPLAY_MODEL_NAME, "Project/Path[@version]"}))
        };
        // A new array and new descriptors are built on every call, so no state is shared between
        // callers.
        return descriptors;
    }

}
