/*
 * Builds an XML processor over the global package registry that loads and saves FeedSim models
 * with FeedSimResourceFactoryImpl, whatever the file extension.
 */
package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;

import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.util.XMLProcessor;

public class FeedSimXMLProcessor extends XMLProcessor {

    public static final String copyright = "(c) 2006-2019 TIBCO Software Inc.";

    public FeedSimXMLProcessor() {
        super((EPackage.Registry.INSTANCE));
        // Touching eINSTANCE makes sure the FeedSim package is initialized and registered before
        // any load.
        FeedSimPackage.eINSTANCE.eClass();
    }
    
    @Override
    protected Map<String, Resource.Factory> getRegistrations() {
        // Built only once: the superclass fills the inherited map first, then later calls return
        // that same map.
        if (registrations == null) {
            super.getRegistrations();
            registrations.put("xml", new FeedSimResourceFactoryImpl());

            // Any other extension is handled by the same factory
            registrations.put("*", new FeedSimResourceFactoryImpl());
        }
        return registrations;
    }

}
