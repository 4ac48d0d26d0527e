/*
 * Sets up XML loading for the feedSim1 model on the global package registry, routing xml and
 * wildcard extensions to its resource factory.
 */
package com.melnodor.sbfs1.util;

import com.melnodor.sbfs1.feedSim1Package;

import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.xmi.util.XMLProcessor;

public class feedSim1XMLProcessor extends XMLProcessor {
    public static final String copyright = "(c) 2006-2019 TIBCO Software Inc."; 
	
	public feedSim1XMLProcessor() {
		super((EPackage.Registry.INSTANCE));
		// Forces the package to initialize and register itself before any loading.
		feedSim1Package.eINSTANCE.eClass();
	}
	
	protected Map getRegistrations() {
		if (registrations == null) {
			// Superclass fills the map first, so these puts replace its entries.
			super.getRegistrations();
			registrations.put(XML_EXTENSION, new feedSim1ResourceFactoryImpl());
			registrations.put(STAR_EXTENSION, new feedSim1ResourceFactoryImpl());
		}
		return registrations;
	}

}
