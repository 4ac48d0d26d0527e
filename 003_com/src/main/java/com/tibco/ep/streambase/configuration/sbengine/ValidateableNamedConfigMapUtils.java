package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Validation utilities.
 */
public final class ValidateableNamedConfigMapUtils {
    
    /**
     * Goes after each error fragment. throwIfErrors strips one from the end by its length (2
     * characters).
     */
    static final String ERROR_SEPARATOR = ", "; 
    /**
     * Goes after each named object's error. When it ends the buffer, throwIfErrors strips 2 of its
     * 3 characters: "x: msg.  " becomes "x: msg.".
     */
    private static final String ERROR_GROUP_SEPARATOR = ".  ";

    /**
     * Runtime validate an activating change of all specified named objects.
     * 
     * @param <T> sub-type of ValidateableNamedConfig to be active
     * @param activatingMap optional map of activating objects
     * @param namePrefix optional prefix for each name in the map 
     * @param validationContext validation context for the transaction
     * @param activatingDTMConfig DTM configuration being activated
     * @param errorBuffer for appending error message fragments
     */
    public static <T extends ValidateableNamedConfig> void runtimeValidateActivate(Map<T> activatingMap, String namePrefix, ValidationContext validationContext, DTMConfigDesc activatingDTMConfig, StringBuilder errorBuffer) {
        // The map and the prefix may be null; a null map means nothing to validate. The context,
        // configuration and buffer must not be null.
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("activatingDTMConfig", activatingDTMConfig);
        BasicUtils.assertNotNull("errorBuffer", errorBuffer);
        
        if (activatingMap != null) {
            for(java.util.Map.Entry<String,Object> ent : activatingMap.entrySet()) { 
                // The prefix is joined with no separator: prefix "a." and key "b" give "a.b".
                String entName = namePrefix == null ? ent.getKey() : namePrefix + ent.getKey();
                try {
                    ((T)ent.getValue()).runtimeValidateActivate(entName, validationContext, activatingDTMConfig);
                } catch (ConfigurationException e) {
                    // A failing object is recorded and the loop goes on, so all of them are
                    // validated.
                    errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.VALIDATEABLE_NAMED_CONFIG_UTIL_VALIDATION_ERROR, entName, e.getMessage()));
                    errorBuffer.append(ERROR_GROUP_SEPARATOR);
                }
            }
        }
    }
    
    /**
     * Runtime validate a replacing change of all specified named objects.
     * 
     * @param <T> sub-type of ValidateableNamedConfig to be active
     * @param deactivatingMap optional map of deactivating objects
     * @param activatingMap optional map of activating objects
     * @param namePrefix optional prefix for each name in the map 
     * @param validationContext validation context for the transaction
     * @param deactivatingDTMConfig DTM configuration being deactivated
     * @param activatingDTMConfig DTM configuration being activated
     * @param errorBuffer for appending error message fragments
     */
    public static <T extends ValidateableNamedConfig> void runtimeValidateReplace(Map<T> deactivatingMap, Map<T> activatingMap, String namePrefix, ValidationContext validationContext, DTMConfigDesc deactivatingDTMConfig, DTMConfigDesc activatingDTMConfig, StringBuilder errorBuffer) {
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("deactivatingDTMConfig", deactivatingDTMConfig);
        BasicUtils.assertNotNull("activatingDTMConfig", activatingDTMConfig);
        BasicUtils.assertNotNull("errorBuffer", errorBuffer);

        // Splits names by presence. Old only is deactivated, new only is activated, and both is
        // replaced. Example: old {a,b}, new {b,c} gives a deactivated, c activated and b replaced.
        java.util.Map<String,T> activatingObjectsMap = new HashMap<String, T>();
        java.util.Map<String,T> deactivatingObjectsMap = new HashMap<String, T>();
        java.util.Map<String,Object[]> replacingObjectsMap = new HashMap<String, Object[]>();
        
        if (activatingMap != null) {
            for(java.util.Map.Entry<String,Object> ent : activatingMap.entrySet()) {
                // This working copy lets matched names be removed without touching the caller's
                // map.
                activatingObjectsMap.put(ent.getKey(), (T)ent.getValue());
            }
        }
        if (deactivatingMap != null) {
            for(java.util.Map.Entry<String,Object> ent : deactivatingMap.entrySet()) {
                String deactivatingObjectName = ent.getKey();
                T deactivatingObject = (T)ent.getValue();
                T activatingObject = activatingObjectsMap.get(deactivatingObjectName);
                if (activatingObject == null) {
                    deactivatingObjectsMap.put(deactivatingObjectName, deactivatingObject);    
                } else {
                    activatingObjectsMap.remove(deactivatingObjectName);
                    // Stored as {old, new}. The new object (index 1) is called with the old one as
                    // argument.
                    replacingObjectsMap.put(deactivatingObjectName, new Object[] { deactivatingObject, activatingObject });
                }
            }
        }
        
        // Deactivations are validated first, then activations, then replacements. HashMap
        // iteration leaves the order within each group unspecified.
        for(java.util.Map.Entry<String,T> ent : deactivatingObjectsMap.entrySet()) {
            String entName = namePrefix == null ? ent.getKey() : namePrefix + ent.getKey();
            try {
                ent.getValue().runtimeValidateDeactivate(entName, validationContext, deactivatingDTMConfig);
            } catch (ConfigurationException e) {
                errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.VALIDATEABLE_NAMED_CONFIG_UTIL_VALIDATION_ERROR, entName, e.getMessage()));
                errorBuffer.append(ERROR_GROUP_SEPARATOR);
            }
        }
        for(java.util.Map.Entry<String,T> ent : activatingObjectsMap.entrySet()) {
            String entName = namePrefix == null ? ent.getKey() : namePrefix + ent.getKey();
            try {
                ent.getValue().runtimeValidateActivate(entName, validationContext, activatingDTMConfig);
            } catch (ConfigurationException e) {
                errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.VALIDATEABLE_NAMED_CONFIG_UTIL_VALIDATION_ERROR, entName, e.getMessage()));
                errorBuffer.append(ERROR_GROUP_SEPARATOR);
            }
        }
        // The old object is cast to Configuration only for the call, so T must be a Configuration.
        for(java.util.Map.Entry<String,Object[]> ent : replacingObjectsMap.entrySet()) {
            String entName = namePrefix == null ? ent.getKey() : namePrefix + ent.getKey();
            try {
                ((T)ent.getValue()[1]).runtimeValidateReplace(entName, (Configuration)ent.getValue()[0], validationContext, deactivatingDTMConfig, activatingDTMConfig);
            } catch (ConfigurationException e) {
                errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.VALIDATEABLE_NAMED_CONFIG_UTIL_VALIDATION_ERROR, entName, e.getMessage()));
                errorBuffer.append(ERROR_GROUP_SEPARATOR);
            }
        }
    }
    
    /**
     * Runtime validate a deactivating change of all specified named objects.
     * 
     * @param <T> sub-type of ValidateableNamedConfig to be active
     * @param deactivatingMap optional map of deactivating objects
     * @param namePrefix optional prefix for each name in the map 
     * @param validationContext validation context for the transaction
     * @param deactivatingDTMConfig DTM configuration being deactivated
     * @param errorBuffer for appending error message fragments
     */
    public static <T extends ValidateableNamedConfig> void runtimeValidateDeactivate(Map<T> deactivatingMap, String namePrefix, ValidationContext validationContext, DTMConfigDesc deactivatingDTMConfig, StringBuilder errorBuffer) {
        // A null map means nothing is deactivating and nothing is appended.
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("deactivatingDTMConfig", deactivatingDTMConfig);
        BasicUtils.assertNotNull("errorBuffer", errorBuffer);
        
        if (deactivatingMap != null) {
            for(java.util.Map.Entry<String,Object> ent : deactivatingMap.entrySet()) {
                T val = (T)ent.getValue();
                String entName = namePrefix == null ? ent.getKey() : namePrefix + ent.getKey();
                try {
                    val.runtimeValidateDeactivate(entName, validationContext, deactivatingDTMConfig);
                } catch (ConfigurationException e) {
                    errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.VALIDATEABLE_NAMED_CONFIG_UTIL_VALIDATION_ERROR, entName, e.getMessage()));
                    errorBuffer.append(ERROR_GROUP_SEPARATOR);
                }
            }
        }
    }
    
    
    /**
     * Invoke lifecycle hook of all specified named objects.
     * 
     * @param <T> sub-type of ValidateableNamedConfig to be active
     * @param activatedMap optional map of activating objects
     * @param namePrefix optional prefix for each name in the map 
     * @param activatedDTMConfig DTM configuration being activated
     */
    public static<T extends ValidateableNamedConfig> void onActivate(Map<T> activatedMap, String namePrefix, DTMConfigDesc activatedDTMConfig) {
        // No exception handling. An exception from one object's hook stops the objects after it.
        BasicUtils.assertNotNull("activatedDTMConfig", activatedDTMConfig);

        if (activatedMap != null) {
            for(java.util.Map.Entry<String,Object> ent : activatedMap.entrySet()) {
                T val = (T)ent.getValue();
                String entName = namePrefix == null ? ent.getKey() : namePrefix + ent.getKey();
                val.onActivate(entName, activatedDTMConfig);
            }
         }
    }
    
    /**
     * Invoke lifecycle hook of all specified named objects.
     * @param <T> sub-type of ValidateableNamedConfig to be active
     * @param deactivatedMap optional map of deactivating objects
     * @param activatedMap optional map of activating objects
     * @param namePrefix optional prefix for each name in the maps 
     * @param deactivatedDTMConfig DTM configuration being deactivated
     * @param activatedDTMConfig DTM configuration being activated
     */
    public static <T extends ValidateableNamedConfig> void onReplace(Map<T> deactivatedMap, Map<T> activatedMap, String namePrefix, DTMConfigDesc deactivatedDTMConfig, DTMConfigDesc activatedDTMConfig) {
        // Must partition exactly as runtimeValidateReplace does, so each object gets the same kind
        // of hook it was validated for.
        BasicUtils.assertNotNull("deactivatedDTMConfig", deactivatedDTMConfig);
        BasicUtils.assertNotNull("activatedDTMConfig", activatedDTMConfig);

        // Working copy; removing matched names leaves activatedMap unchanged.
        java.util.Map<String,T> activatedObjectsMap = new HashMap<String, T>();
        java.util.Map<String,T> deactivatedObjectsMap = new HashMap<String, T>();
        java.util.Map<String,Object[]> replacedObjectsMap = new HashMap<String, Object[]>();
        
        if (activatedMap != null) {
            for(java.util.Map.Entry<String,Object> ent : activatedMap.entrySet()) {
                activatedObjectsMap.put(ent.getKey(), (T)ent.getValue());
            }
        }
        if (deactivatedMap != null) {
            for(java.util.Map.Entry<String,Object> ent : deactivatedMap.entrySet()) {
                String deactivatedObjectName = ent.getKey();
                T deactivatedObject = (T)ent.getValue();
                T activatedObject = activatedObjectsMap.get(deactivatedObjectName);
                if (activatedObject == null) {
                    deactivatedObjectsMap.put(deactivatedObjectName, deactivatedObject);    
                } else {
                    activatedObjectsMap.remove(deactivatedObjectName);
                    replacedObjectsMap.put(deactivatedObjectName, new Object[] { deactivatedObject, activatedObject });
                }
            }
        }
        
        // Old-only objects are shut down before new-only ones start, and replacements come last.
        // The order within each group is unspecified.
        for(java.util.Map.Entry<String,T> ent : deactivatedObjectsMap.entrySet()) {
            String entName = namePrefix == null ? ent.getKey() : namePrefix + ent.getKey();
            ent.getValue().onDeactivate(entName, deactivatedDTMConfig);
        }
        for(java.util.Map.Entry<String,T> ent : activatedObjectsMap.entrySet()) {
            String entName = namePrefix == null ? ent.getKey() : namePrefix + ent.getKey();
            ent.getValue().onActivate(entName, activatedDTMConfig);
        }
        for(java.util.Map.Entry<String,Object[]> ent : replacedObjectsMap.entrySet()) {
            String entName = namePrefix == null ? ent.getKey() : namePrefix + ent.getKey();
            ((T)ent.getValue()[1]).onReplace(entName, (Configuration)ent.getValue()[0], deactivatedDTMConfig, activatedDTMConfig);
        }
    }
    
    /**
     * Invoke lifecycle hook of all specified named objects.
     * 
     * @param <T> sub-type of ValidateableNamedConfig to be active
     * @param deactivatedMap optional map of deactivating objects
     * @param namePrefix optional prefix for each name in the maps 
     * @param deactivatedDTMConfig DTM configuration being deactivated
     */
    public static <T extends ValidateableNamedConfig> void onDeactivate(Map<T> deactivatedMap, String namePrefix, DTMConfigDesc deactivatedDTMConfig) {
        // A null map means no hooks run.
        BasicUtils.assertNotNull("deactivatedDTMConfig", deactivatedDTMConfig);

        if (deactivatedMap != null) {
            for(java.util.Map.Entry<String,Object> ent : deactivatedMap.entrySet()) {
                T val = (T)ent.getValue();
                String entName = namePrefix == null ? ent.getKey() : namePrefix + ent.getKey();
                val.onDeactivate(entName, deactivatedDTMConfig);
            }
         }
    }
    
    /**
     * Throw consolidated exception if any errors have been recorded
     */
    static void throwIfErrors(StringBuilder errorBuffer) throws ConfigurationException {
        BasicUtils.assertNotNull("errorBuffer", errorBuffer);

        // A buffer no longer than one separator counts as empty. Example: "p bad, q bad, " becomes
        // "p bad, q bad".
        if (errorBuffer.length() > ERROR_SEPARATOR.length()) {
            errorBuffer.setLength(errorBuffer.length() - ERROR_SEPARATOR.length());
            // All collected fragments go into one exception message.
            throw new ConfigurationException(errorBuffer.toString());
        }
    }

}
