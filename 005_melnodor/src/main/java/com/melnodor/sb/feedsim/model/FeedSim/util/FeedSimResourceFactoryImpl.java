package com.melnodor.sb.feedsim.model.FeedSim.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * <!-- begin-user-doc -->
 * The <b>Resource Factory</b> associated with the package.
 * <!-- end-user-doc -->
 * @see com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimResourceImpl
 * @generated
 */
public class FeedSimResourceFactoryImpl extends ResourceFactoryImpl {
    
    public static final String copyright = "(c) 2006-2019 TIBCO Software Inc.";

	/**
	 * Creates an instance of the resource factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public Resource createResource(URI uri) {
		Resource result = new FeedSimResourceImpl(uri);
		return result;
	}

} //FeedSimResourceFactoryImpl
