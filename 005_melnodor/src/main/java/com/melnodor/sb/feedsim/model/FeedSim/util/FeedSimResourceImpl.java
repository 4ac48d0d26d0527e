package com.melnodor.sb.feedsim.model.FeedSim.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * <!-- begin-user-doc -->
 * The <b>Resource </b> associated with the package.
 * <!-- end-user-doc -->
 * @see com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimResourceFactoryImpl
 * @generated
 */
public class FeedSimResourceImpl extends XMLResourceImpl {
    
    public static final String copyright = "(c) 2006-2019 TIBCO Software Inc.";
    
	/**
	 * Creates an instance of the resource.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param uri the URI of the new resource.
	 * @generated
	 */
	public FeedSimResourceImpl(URI uri) {
		super(uri);
	}

} //FeedSimResourceImpl
