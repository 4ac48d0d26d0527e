/*
 * An extension point that holds a map of named extensions and passes every lifecycle phase on to
 * them through ValidateableNamedConfigMapUtils, using its own ID plus '.' as the name prefix. Each
 * of the three validate methods gathers errors into a buffer and throws once through
 * throwIfErrors. The on* methods only check their arguments and delegate, so an extension point
 * carries no state of its own beyond the map.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

final class ExtensionPoint extends Configuration implements ValidateableNamedConfig {

    /**
     * Extensions keyed by name; each one's full name is the extension point ID, a dot, and its
     * key.
     */
    Map<Extension> extensions;

    /**
     * Errors from all extensions are gathered first, so one exception lists every failure.
     */
    @Override
    public void runtimeValidateActivate(String extPointID, ValidationContext vc, DTMConfigDesc activating) throws ConfigurationException {
        BasicUtils.assertNotNull("extPointID", extPointID);
        BasicUtils.assertNotNull("validationContext", vc);
        BasicUtils.assertNotNull("activating", activating);

        StringBuilder errorBuffer = new StringBuilder();

        // Semantic validate extensions
        ValidateableNamedConfigMapUtils.runtimeValidateActivate(extensions, extPointID + '.', vc, activating, errorBuffer);

        // Throw if errors
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }
    
    @Override
    public void runtimeValidateReplace(String extPointID, Configuration prev, ValidationContext vc, DTMConfigDesc deactivating, DTMConfigDesc activating) throws ConfigurationException {
        BasicUtils.assertNotNull("extPointID", extPointID);
        BasicUtils.assertNotNull("prev", prev);
        BasicUtils.assertNotNull("validationContext", vc);
        BasicUtils.assertNotNull("deactivating", deactivating);
        BasicUtils.assertNotNull("activating", activating);

        // The cast requires prev to be an ExtensionPoint; the old and new maps are handed over as
        // a pair so the utility can match extensions by key.
        ExtensionPoint prevExtensionPoint = (ExtensionPoint)prev;
        StringBuilder errorBuffer = new StringBuilder();

        // Semantic validate extensions
        ValidateableNamedConfigMapUtils.runtimeValidateReplace(prevExtensionPoint.extensions, extensions,
                                                                extPointID + '.', vc, deactivating, activating, errorBuffer);

        // Throw if errors
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }

    /**
     * Unlike Container's deactivate validation, this one checks every extension that is going
     * away.
     */
    @Override
    public void runtimeValidateDeactivate(String extPointID, ValidationContext vc, DTMConfigDesc deactivating) throws ConfigurationException {
        BasicUtils.assertNotNull("extPointID", extPointID);
        BasicUtils.assertNotNull("validationContext", vc);
        BasicUtils.assertNotNull("deactivating", deactivating);

        StringBuilder errorBuffer = new StringBuilder();

        // Semantic validate extensions
        ValidateableNamedConfigMapUtils.runtimeValidateDeactivate(extensions, extPointID + '.', vc, deactivating, errorBuffer);

        // Throw if errors
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }

    @Override
    public void onActivate(String extPointID, DTMConfigDesc activated) {
        BasicUtils.assertNotNull("extPointID", extPointID);
        BasicUtils.assertNotNull("activated", activated);
        ValidateableNamedConfigMapUtils.onActivate(extensions, extPointID + '.', activated);
    }

    /**
     * Passes the previous and new maps together, so extensions are matched by key during the
     * replace.
     */
    @Override
    public void onReplace(String extPointID, Configuration prev, DTMConfigDesc deactivated, DTMConfigDesc activated) {
        BasicUtils.assertNotNull("extPointID", extPointID);
        BasicUtils.assertNotNull("prev", prev);
        BasicUtils.assertNotNull("deactivated", deactivated);
        BasicUtils.assertNotNull("activated", activated);

        ExtensionPoint prevExtensionPoint = (ExtensionPoint)prev;

        ValidateableNamedConfigMapUtils.onReplace(prevExtensionPoint.extensions, extensions, extPointID + '.', deactivated, activated);
    }

    @Override
    public void onDeactivate(String extPointID, DTMConfigDesc deactivated) {
        BasicUtils.assertNotNull("extPointID", extPointID);
        BasicUtils.assertNotNull("activated", deactivated);
        ValidateableNamedConfigMapUtils.onDeactivate(extensions, extPointID + '.', deactivated);
    }
}
