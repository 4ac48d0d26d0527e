package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * Class representing the StreamBase specific DTM configuration properties.
 * These properties control settings and features specific to StreamBase.
 *
 */
public final class StreamBaseSpecific extends Configuration {

    /**
     * Relative to the directory in the com.tibco.ep.dtm.engine.data.area system property;
     * getDataAreaPath resolves it.
     */
    public static final String DEFAULT_DATA_AREA_PATH = "engine-data-area";
    
    /**
     * 20 seconds. onDeactivate puts this value back, so the active setting never outlives the
     * configuration that set it.
     */
    static final int DEFAULT_ARTIFACT_WAIT_MILLISECONDS = 20000;
    
    /**
     * Choices for nowImplementation. Each constant carries its configuration string, which
     * getValue returns.
     */
    static public enum TimeType {

        /**
         * Use System Time (designed for normal execution of EventFlow SQL)
         */
        SYSTEM("system"),
        /**
         * Use Thread Time
         */
        THREAD("thread");

        private final String value;

        /**
         * Create a TimeType
         */
        private TimeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }

    /**
     * Path to the Data Area for each engine using this configuration.
     * Relative paths are relative to the directory given by the
     * <code>com.tibco.ep.dtm.engine.data.area</code> system property.
     * If the path is absolute then it is used as is.
     */
    String dataAreaPath = DEFAULT_DATA_AREA_PATH;

    /**
     * Map of operator parameters, from name to value. Values may be
     * encrypted and are checked for decryptability during validation.
     */
    Map<String> operatorParameters;

    /**
     * This flag controls the way the engine handles captures that are not
     * bound in the EventFlow before capture scoping.
     */
    boolean ignoreUnboundCaptures = false;

    /**
     * Force use of a high resolution timer
     */
    boolean forceHighResolutionTimer = false;

    /**
     * Schema maximum size.
     */
    long schemaMaxSize = 1000 * 1000;

    /**
     * Choose time stamp implementation
     */
    TimeType nowImplementation = TimeType.SYSTEM;

    /**
     * Operator State Change Timeout in Milliseconds
     */
    int operatorStateChangeTimeoutMilliseconds = 10000;

    /**
     * Expanded Engine Monitor Configuration
     */
    EngineMonitor engineMonitor;
    
    /**
     * How the Engine and downstream apps get wall-time and virtual-time
     */
    TimeService timeService;

    /**
     * EngineExtensionClass
     */
    @Deprecated
    PluginFunctions pluginFunctions;

    /**
     * Error Handler configuration
     */
    ErrorHandler errorHandler;

    /**
     * Constants to be overwritten
     */
    Map<String> constantsOverwrite;
    
    /**
     * Artifact Wait Timeout in Milliseconds
     */
    int artifactWaitTimeoutMilliseconds = DEFAULT_ARTIFACT_WAIT_MILLISECONDS;
    
    /**
     * Parallel region queue configuration. 
     */
    ParallelRegionQueues parallelRegionQueues;
    
    
    /**
     * Runtime validate a change in the activate direction that includes this 
     * configuration object in the activated state.
     * <p>
     * This is always a full validation.
     * 
     * @param validationContext Context for the activation
     * @param activating activating DTM configuration
     * @throws ConfigurationException upon validation failure
     */
    void runtimeValidateActivate(ValidationContext validationContext, DTMConfigDesc activating) throws ConfigurationException {
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("activating", activating);
        
        // Every check appends to this one buffer, so a single exception reports all problems
        // instead of only the first.
        StringBuilder errorBuffer = new StringBuilder();
        // The common checks run before the plugin checks, so their messages come first in the
        // combined error.
        commonRuntimeValidate(errorBuffer);
        if (pluginFunctions != null) {
            pluginFunctions.runtimeValidateActivate(validationContext, activating, errorBuffer);
        }
                
        // Throws only if some check appended a fragment; otherwise activation validation passes.
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }
    
    /**
     * Runtime validate a change in the replace direction that includes this 
     * configuration object in the activated state.
     * <p>
     * This is always a full validation.
     * 
     * @param prevStreamBaseSpecific previous, in the deactivating state
     * @param validationContext Context for the replace
     * @param deactivating deactivating DTM configuration
     * @param activating newly activating DTM configuration
     * @throws ConfigurationException upon validation failure
     */
    void runtimeValidateReplace(StreamBaseSpecific prevStreamBaseSpecific, ValidationContext validationContext, DTMConfigDesc deactivating, DTMConfigDesc activating) throws ConfigurationException {
        BasicUtils.assertNotNull("prevStreamBaseSpecific", prevStreamBaseSpecific);
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("deactivating", deactivating);
        BasicUtils.assertNotNull("activating", activating);
        
        StringBuilder errorBuffer = new StringBuilder();
        commonRuntimeValidate(errorBuffer);
        if (pluginFunctions != null) {
            // The previous configuration's pluginFunctions may be null when it had none; the
            // plugin receives it as is.
            pluginFunctions.runtimeValidateReplace(prevStreamBaseSpecific.pluginFunctions, validationContext, deactivating, activating, errorBuffer);
        }
                
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }
    
    /**
     * Runtime validate a change in the deactivate direction that includes this 
     * established object.
     * 
     * @param validationContext Context for the deactivation
     * @param deactivating deactivating DTM configuration
     */
    void runtimeValidateDeactivate(ValidationContext validationContext, DTMConfigDesc deactivating) {
        // Deactivation only checks its arguments. It collects no errors and never rejects the
        // change.
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("deactivating", deactivating);
    }

    /**
     * Checks that every operator parameter and constant override can be decrypted, then audits the
     * data area. Each value is used as a string. A failure records only the entry's key, never its
     * value.
     */
    private void commonRuntimeValidate(StringBuilder errorBuffer) {
        if (operatorParameters != null) {
            for(java.util.Map.Entry<String,Object> ent : operatorParameters.entrySet()) { 
                try {
                    // The decrypted result is discarded. Only whether decryption succeeds matters
                    // here.
                    MasterSecretManager.getInstance().decryptIfNeeded((String)ent.getValue());
                } catch (SecurityRuntimeException e) {
                    errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.SB_SPECIFIC_BAD_PARAM_ENCRYPTION, ent.getKey()));
                    errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
                }
            }
        }
        if (constantsOverwrite != null) {
            for(java.util.Map.Entry<String,Object> ent : constantsOverwrite.entrySet()) { 
                try {
                    MasterSecretManager.getInstance().decryptIfNeeded((String)ent.getValue());
                } catch (SecurityRuntimeException e) {
                    errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.SB_SPECIFIC_BAD_CONSTANT_ENCRYPTION, ent.getKey()));
                    errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
                }
            }
        }
        // Runs whether or not decryption errors were found, so one pass reports both kinds.
        auditDataAreaPath(errorBuffer);
    }

    private void auditDataAreaPath(StringBuilder errorBuffer) {
        // The resolved path, which may depend on the engine data area system property.
        Path path = getDataAreaPath();

        // A missing data area is checked by trying to create it;
        // an existing one has its type and permissions checked
        if( ! path.toFile().exists() )
        {
            try {
                // Proves the directory can be created by creating it now. onActivate creates it
                // for real later.
                Files.createDirectories(path);
                // Don't leave the probe directory in place during validation
                Files.delete(path);

            } catch (IOException e) {
                // Reports the configured string, not the resolved path, together with the
                // IOException.
                errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.SB_SPECIFIC_DATA_AREA_CREATE_ERROR, dataAreaPath, e));
                errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
            }
        }
        else
        {
            // The checks are independent, so a path failing several of them yields one fragment
            // each. For a directory, execute permission is what allows entering it.
            if( ! Files.isDirectory(path) )
            {
                errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.SB_SPECIFIC_DATA_AREA_NOT_DIRECTORY, dataAreaPath));
                errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
            }
            if( ! Files.isReadable(path) )
            {
                errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.SB_SPECIFIC_DATA_AREA_NO_READ, dataAreaPath));
                errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
            }
            if( ! Files.isWritable(path) )
            {
                errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.SB_SPECIFIC_DATA_AREA_NO_WRITE, dataAreaPath));
                errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
            }
            if( ! Files.isExecutable(path) )
            {
                errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.SB_SPECIFIC_DATA_AREA_NO_EXECUTE, dataAreaPath));
                errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
            }
        }
    }

    /**
     * React to activation: set up the data area and the artifact wait time
     * @param activated the activated DTM configuration
     */
    void onActivate(DTMConfigDesc activated)
    {
        // The data area is set up before the wait time and the plugin hook, so the plugin runs
        // with the data area path already published.
        BasicUtils.assertNotNull("activated", activated);
        
        activateDataArea();
        
        // A process-wide setting. The last activated or replaced configuration wins.
        StreamBaseEngineConfigurationNotifier.setArtifactServiceWaitTime(artifactWaitTimeoutMilliseconds);
        
        if (pluginFunctions != null) {
            pluginFunctions.onActivate(activated);
        }
    }
    
    /**
     * React to replacement: set up the data area and the artifact wait time
     * @param prevStreamBaseSpecific the previous configuration
     * @param deactivated the deactivated DTM configuration
     * @param activated the activated DTM configuration
     */
    void onReplace(StreamBaseSpecific prevStreamBaseSpecific, DTMConfigDesc deactivated, DTMConfigDesc activated)
    {
        BasicUtils.assertNotNull("prevStreamBaseSpecific", prevStreamBaseSpecific);
        BasicUtils.assertNotNull("deactivated", deactivated);
        BasicUtils.assertNotNull("activated", activated);
        
        activateDataArea();
        
        StreamBaseEngineConfigurationNotifier.setArtifactServiceWaitTime(artifactWaitTimeoutMilliseconds);
        
        if (pluginFunctions != null) {
            pluginFunctions.onReplace(prevStreamBaseSpecific.pluginFunctions, deactivated, activated);
        }
    }
    
    /**
     * Only the artifact wait time is restored. The data area path and its directory are left as
     * they are.
     */
    void onDeactivate(DTMConfigDesc deactivated)
    {
        BasicUtils.assertNotNull("deactivated", deactivated);
        
        // restore the default artifact wait time
        StreamBaseEngineConfigurationNotifier.setArtifactServiceWaitTime(DEFAULT_ARTIFACT_WAIT_MILLISECONDS);
        
        if (pluginFunctions != null) {
            pluginFunctions.onDeactivate(deactivated);
        }
    }
    
    /**
     * Get the effective data area path for the engine
     * (either absolute already, or relative to the engine data area directory)
     * @return the effective data area path
     */
    Path getDataAreaPath()
    {
        // Example: dataAreaPath "engine-data-area" with the property set to "/a/b" gives
        // "/a/b/engine-data-area". An absolute dataAreaPath ignores the property.
        Path path = Paths.get(dataAreaPath);
        if( !path.isAbsolute() )
        {
            String engineDataArea = System.getProperty("com.tibco.ep.dtm.engine.data.area");
            // A relative path needs the property to be set. This is checked only when assertions
            // are enabled.
            assert engineDataArea != null: "com.tibco.ep.dtm.engine.data.area";
            path = Paths.get(engineDataArea, dataAreaPath);
        }
        return path;
    }
    
    /**
     * The path is published first, then created if missing. A creation failure surfaces only
     * through the assertion.
     */
    private void activateDataArea() {
        Path path = getDataAreaPath();
        StreamBaseEngineConfigurationNotifier.setEngineDataAreaPath(path);

        if( !Files.exists(path) ) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                // Interesting failure case; can't create the directory that must be there.
                assert false: MessageFormat.format(SBEngineMessageBundle.SB_SPECIFIC_DATA_AREA_INTERNAL_CREATE_ERROR, path, e);
            }

        }
    }
}
