/*
 * Validates and applies the lifecycle of one named container in an engine, in four phases:
 * validate, activate, replace and deactivate. Each phase is handed on to the two optional
 * ParameterSettings objects under names formatted from the container name, and to the
 * extensionPoints map with containerName + '.' as the prefix. The validate methods catch failures
 * from those parts and append them to a shared buffer, each followed by ", ", then throw once at
 * the end through throwIfErrors. onActivate registers the container in ContainerNameRegistry under
 * the engine name, onReplace swaps the registered contents, and onDeactivate deletes the entry;
 * validation reads that registry to reject a name that another configuration owns.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;

class Container extends Configuration implements ValidateableNamedConfig {

    /**
     * Module names may end in either of these suffixes; convertToResourceNames strips a suffix
     * before turning dots into slashes and then puts it back.
     */
    static final String SBAPP_FILE_TYPE = ".sbapp";
    static final String SSQL_FILE_TYPE = ".ssql";

    /**
     * Each constant stores its own name as its value string, so getValue() returns the same text
     * as name().
     */
    public enum StartupBehavior {
        DISABLED("DISABLED"),
        DROP_TUPLES("DROP_TUPLES"),
        ENABLED("ENABLED");

        private final String value;

        StartupBehavior(String v) {
            value = v;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Parameters to apply to this container.
     */
    ParameterSettings containerParameterSettings;
    /**
     * Parameters for the module, kept separate from containerParameterSettings and handled under
     * its own formatted name in every phase.
     */
    ParameterSettings moduleParameterSettings;

    /**
     * Reference to an application module.
     */
    String moduleName;
    
    /**
     * Dequeue behavior of the container at startup.
     */
    StartupBehavior dequeue = StartupBehavior.ENABLED;
    
    /**
     * Enqueue behavior of the container at startup.
     */
    StartupBehavior enqueue = StartupBehavior.ENABLED;
    
    /**
     * Whether the container is suspended.
     */
    boolean suspend = false;
    
    /**
     * Custom module parameters.
     */
    @Deprecated
    Map<String> moduleParameters;
    
    /**
     * Checked in commonRuntimeValidate; null entries are skipped but still counted, so error
     * numbers match positions in the array.
     */
    Trace[] trace;

    /**
     * Extension points keyed by name; each is handled with containerName + '.' as its prefix.
     */
    Map<ExtensionPoint> extensionPoints;

    /*
     * Semantic validate
     */
    
    @Override
    public void runtimeValidateActivate(String containerName, ValidationContext vc, DTMConfigDesc activating) throws ConfigurationException {
        // Failures from either parameter settings object are caught and buffered, not thrown, so
        // one exception at the end can report every problem in the container.
        BasicUtils.assertNotNull("containerName", containerName);
        BasicUtils.assertNotNull("validationContext", vc);
        BasicUtils.assertNotNull("activating", activating);
        
        // Collects error messages; each message is followed by ", ".
        StringBuilder errorBuffer = new StringBuilder();
        
        if (containerParameterSettings != null) {
            try {
                containerParameterSettings.runtimeValidateActivate(makeAnonymousContainerParameterSettingsName(containerName), vc, activating);
            }
            catch (ConfigurationException ce) {
                errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.CONTAINER_CONTAINER_PARAMETER_VALIDATION_ERROR, ce.getMessage()));
                errorBuffer.append(", ");
            }
        }
        
        if (moduleParameterSettings != null) {
            try {
                moduleParameterSettings.runtimeValidateActivate(makeAnonymousModuleParameterSettingsName(containerName), vc, activating);
            }
            catch (ConfigurationException ce) {
                errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.CONTAINER_MODULE_PARAMETER_VALIDATION_ERROR, ce.getMessage()));
                errorBuffer.append(", ");
            }
        }
        
        // Semantic validate extension points
        ValidateableNamedConfigMapUtils.runtimeValidateActivate(extensionPoints, containerName + '.', vc, activating, errorBuffer);
        
        // The registry, trace and parameter checks run last and append to the same buffer.
        commonRuntimeValidate(containerName, activating, errorBuffer);

        // Throw if errors
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }
    
    /**
     * For each parameter settings field, only one of three paths runs: both present means replace,
     * only the new one means activate, only the old one means deactivate; nothing happens when
     * neither is set.
     */
    @Override
    public void runtimeValidateReplace(String containerName, Configuration prev, ValidationContext vc, DTMConfigDesc deactivating, DTMConfigDesc activating) throws ConfigurationException {
        BasicUtils.assertNotNull("containerName", containerName);
        BasicUtils.assertNotNull("prev", prev);
        BasicUtils.assertNotNull("validationContext", vc);
        BasicUtils.assertNotNull("activating", activating);
        BasicUtils.assertNotNull("deactivating", deactivating);

        StringBuilder errorBuffer = new StringBuilder();
        // The cast requires prev to be a Container, or it throws ClassCastException.
        Container prevContainer = (Container)prev;

        // All three paths share one try block, so at most one container-parameter message is added
        // per call.
        try {
            if (prevContainer.containerParameterSettings != null && containerParameterSettings != null) {
                containerParameterSettings.runtimeValidateReplace(makeAnonymousContainerParameterSettingsName(containerName), prevContainer.containerParameterSettings, vc, deactivating, activating);
            }
            else if (containerParameterSettings != null) {
                containerParameterSettings.runtimeValidateActivate(makeAnonymousContainerParameterSettingsName(containerName), vc, activating);
            }
            else if (prevContainer.containerParameterSettings != null) {
                prevContainer.containerParameterSettings.runtimeValidateDeactivate(makeAnonymousContainerParameterSettingsName(containerName), vc, deactivating);
            }
        }
        catch (ConfigurationException ce) {
            errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.CONTAINER_CONTAINER_PARAMETER_VALIDATION_ERROR, ce.getMessage()));
            errorBuffer.append(", ");
        }

        try {
            if (prevContainer.moduleParameterSettings != null && moduleParameterSettings != null) {
                moduleParameterSettings.runtimeValidateReplace(makeAnonymousModuleParameterSettingsName(containerName), prevContainer.moduleParameterSettings, vc, deactivating, activating);
            }
            else if (moduleParameterSettings != null) {
                moduleParameterSettings.runtimeValidateActivate(makeAnonymousModuleParameterSettingsName(containerName), vc, activating);
            }
            else if (prevContainer.moduleParameterSettings != null) { 
                prevContainer.moduleParameterSettings.runtimeValidateDeactivate(makeAnonymousModuleParameterSettingsName(containerName), vc, deactivating);
            }
        }
        catch (ConfigurationException ce) {
            errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.CONTAINER_MODULE_PARAMETER_VALIDATION_ERROR, ce.getMessage()));
            errorBuffer.append(", ");
        }

        // Semantic validate extensions
        ValidateableNamedConfigMapUtils.runtimeValidateReplace(prevContainer.extensionPoints, extensionPoints,
                                                                containerName + '.', vc, deactivating, activating, errorBuffer);
        
        // During a replace from the same configuration, the registered owner matches the
        // activating name and type, so the existing entry does not count as a duplicate.
        commonRuntimeValidate(containerName, activating, errorBuffer);

        // Throw if errors
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }

    /**
     * Deactivation checks nothing here, so the outgoing parameter settings and extension points
     * are not validated in this phase.
     */
    @Override
    public void runtimeValidateDeactivate(String containerName, ValidationContext vc, DTMConfigDesc deactivating) throws ConfigurationException {
        // nothing to do
    }

    /**
     * Appends errors to sb instead of throwing. For example, if container "c" in this engine is
     * owned by configuration A and configuration B now defines "c", CONTAINER_ALREADY_EXISTS is
     * appended naming A's descriptor.
     */
    private void commonRuntimeValidate(String containerName, DTMConfigDesc activating, StringBuilder sb) {
        ConfigurationObjectReferences ref = ContainerNameRegistry.getInstance().getReferenceable(getEngineName(), containerName);
        if (ref != null) {
            // a container of this name owned by a different config is an error
            if (!activating.getName().equals(ref.getOwningConfigName()) ||
                   !activating.getType().equals(ref.getOwningConfigType())) {
                sb.append(MessageFormat.format(SBEngineMessageBundle.CONTAINER_ALREADY_EXISTS,
                                               containerName,
                                               ref.getOwningConfigDesc()));
                sb.append(", ");
            }
        }

        // moduleName must be set by this point; the check runs only when JVM assertions are
        // enabled.
        assert moduleName != null;

        // Semantic validate the traces
        if (trace != null) {
            // n is 1-based and counts every slot: for trace [t0, null, t2], a failure in t2 is
            // reported as number 3.
            int n = 0;
            for (Trace oneTrace : trace) {
                n++;
                if (oneTrace != null) {
                    try {
                        oneTrace.runtimeValidate();
                    }
                    catch (ConfigurationException ce) {
                        sb.append(MessageFormat.format(SBEngineMessageBundle.CONTAINER_TRACE_VALIDATION_ERROR, n, ce.getMessage()));
                        sb.append(", ");
                    }
                }
            }
        }
        
        // Validate parameters
        ParameterSettings.validateParameters(moduleParameters, sb);
    }
    
    /**
     * Returns as soon as the class loader finds any candidate resource. Otherwise it throws with
     * every candidate quoted and separated by commas.
     */
    static void validateModuleReference(String moduleName, ClassLoader classLoader)
            throws ConfigurationException {
        BasicUtils.assertNotNull("moduleName", moduleName);
        BasicUtils.assertNotNull("classLoader", classLoader);
        
        String[] resourceNames = convertToResourceNames(moduleName);
        
        for (String resourceName : resourceNames) {
            if (classLoader.getResource(resourceName) != null) {
                return;  // resource is here, we are ok
            }
        }
        
        StringBuilder sb = new StringBuilder();
        for (String resourceName : resourceNames) {
            sb.append('\"');
            sb.append(resourceName);
            sb.append("\", ");
        }
        // Drops the trailing ", ". There is always at least one candidate, so the buffer is never
        // shorter than two characters.
        sb.setLength(sb.length() - 2);
        
        throw new ConfigurationException(MessageFormat.format(
                SBEngineMessageBundle.CONTAINER_NO_SUCH_MODULE,
                getEngineName(),
                moduleName,
                sb.toString()));
    }
    
    /**
     * Examples: "a.b.App" gives ["a/b/App.sbapp", "a/b/App.ssql"]; "a.b.App.ssql" gives only
     * ["a/b/App.ssql"].
     */
    private static String[] convertToResourceNames(String moduleReference) {
        // Turn a dotted module reference into resource paths; without a file type, both types are tried
        int len = moduleReference.length();
        String stem;
        String suffix;
        
        if (moduleReference.endsWith(SBAPP_FILE_TYPE)) {
            stem = moduleReference.substring(0, len - SBAPP_FILE_TYPE.length());
            suffix = SBAPP_FILE_TYPE;
        } else if (moduleReference.endsWith(SSQL_FILE_TYPE)) {
            stem = moduleReference.substring(0, len - SSQL_FILE_TYPE.length());
            suffix = SSQL_FILE_TYPE;
        }
        else {
            stem = moduleReference;
            suffix = null;
        }
        
        // replaceAll takes a regex, so the dot is escaped. Stripping the suffix first stops its
        // dot from turning into a slash.
        String translatedReference = stem.replaceAll("\\.", "/");
        if (suffix == null) {
            return new String[] {translatedReference + SBAPP_FILE_TYPE, translatedReference + SSQL_FILE_TYPE};
        }
        else {
            return new String[] {translatedReference + suffix};
        }
    }

    /*
     * onActivate
     */
    
    @Override
    public void onActivate(String containerName, DTMConfigDesc activated) {
        // Parameter settings and extension points are activated first; the container is registered
        // only after them.
        BasicUtils.assertNotNull("containerName", containerName);
        BasicUtils.assertNotNull("activated", activated);
        
        if (containerParameterSettings != null) {
            containerParameterSettings.onActivate(makeAnonymousContainerParameterSettingsName(containerName), activated);
        }
        
        if (moduleParameterSettings != null) {
            moduleParameterSettings.onActivate(makeAnonymousModuleParameterSettingsName(containerName), activated);
        }
        
        // Load extension points
        ValidateableNamedConfigMapUtils.onActivate(extensionPoints, containerName + '.', activated);

        // This registry entry is what onReplace later looks up and onDeactivate deletes.
        ContainerNameRegistry.getInstance().createReferenceable(getEngineName(), containerName, this);
    }
    
    @Override
    public void onReplace(String containerName, Configuration prev, DTMConfigDesc deactivated, DTMConfigDesc activated) {
        // Uses the same three-way choice as runtimeValidateReplace (replace, activate or
        // deactivate), applied to each parameter settings field.
        BasicUtils.assertNotNull("containerName", containerName);
        BasicUtils.assertNotNull("prev", prev);
        BasicUtils.assertNotNull("deactivated", deactivated);
        BasicUtils.assertNotNull("activated", activated);
        
        Container prevContainer  = (Container)prev;

        if (prevContainer.containerParameterSettings != null && containerParameterSettings != null) {
            containerParameterSettings.onReplace(makeAnonymousContainerParameterSettingsName(containerName), prevContainer.containerParameterSettings, deactivated, activated);
        }
        else if (containerParameterSettings != null) {
            containerParameterSettings.onActivate(makeAnonymousContainerParameterSettingsName(containerName), activated);
        }
        else if (prevContainer.containerParameterSettings != null) {
            prevContainer.containerParameterSettings.onDeactivate(makeAnonymousContainerParameterSettingsName(containerName), deactivated);
        }

        if (prevContainer.moduleParameterSettings != null && moduleParameterSettings != null) {
            moduleParameterSettings.onReplace(makeAnonymousModuleParameterSettingsName(containerName), prevContainer.moduleParameterSettings, deactivated, activated);
        }
        else if (moduleParameterSettings != null) {
            moduleParameterSettings.onActivate(makeAnonymousModuleParameterSettingsName(containerName), activated);
        }
        else if (prevContainer.moduleParameterSettings != null) {
            prevContainer.moduleParameterSettings.onDeactivate(makeAnonymousModuleParameterSettingsName(containerName), deactivated);
        }

        ValidateableNamedConfigMapUtils.onReplace(prevContainer.extensionPoints, extensionPoints, containerName + '.', deactivated, activated);

        // For our registry, we replace the contents but the reference that the registry can hand out remains valid.
        ConfigurationObjectReferences ref = ContainerNameRegistry.getInstance().getReferenceable(getEngineName(), containerName);
        // The entry created by onActivate must already exist; this is checked only when assertions
        // are enabled.
        assert ref != null;
        ref.objectContents = this;
    }
    
    /*
     * onDeactivate
     */
    
    @Override
    public void onDeactivate(String containerName, DTMConfigDesc deactivated) {
        // Tears down the same parts as onActivate, then deletes the registry entry so a later
        // activation of the same name passes the ownership check.
        BasicUtils.assertNotNull("containerName", containerName);
        BasicUtils.assertNotNull("deactivated", deactivated);
        
        if (containerParameterSettings != null) {
            containerParameterSettings.onDeactivate(makeAnonymousContainerParameterSettingsName(containerName), deactivated);
        }

        if (moduleParameterSettings != null) {
            moduleParameterSettings.onDeactivate(makeAnonymousModuleParameterSettingsName(containerName), deactivated);
        }
        
        ValidateableNamedConfigMapUtils.onDeactivate(extensionPoints, containerName + '.', deactivated);

        ContainerNameRegistry.getInstance().deleteReferenceable(getEngineName(), containerName);
    }
     
    /**
     * The same formatted name must be used in every phase, so the parameter settings can match up
     * their activate, replace and deactivate calls.
     */
    private String makeAnonymousContainerParameterSettingsName(String containerName) {
        return MessageFormat.format(SBEngineMessageBundle.CONTAINER_ANONYMOUS_CONTAINER_PARAMETER_SETTINGS_NAME, containerName);
    }

    private String makeAnonymousModuleParameterSettingsName(String containerName) {
        return MessageFormat.format(SBEngineMessageBundle.CONTAINER_ANONYMOUS_MODULE_PARAMETER_SETTINGS_NAME, containerName);
    }

    /**
     * Reads the engine name from a system property and falls back to CONTAINER_NONE when it is
     * unset. The result keys the registry and appears in the missing-module error.
     */
    static String getEngineName() {
        return System.getProperty("com.kabira.platform.engine.name", SBEngineMessageBundle.CONTAINER_NONE);
    }

}
