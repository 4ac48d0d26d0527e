package com.melnodor.sbfs1.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * <!-- begin-user-doc -->
 * The <b>Resource </b> associated with the package: legacy Feed Simulation files are plain XML.
 * <!-- end-user-doc -->
 * @see com.melnodor.sbfs1.util.feedSim1ResourceFactoryImpl
 * @generated
 */
public class feedSim1ResourceImpl extends XMLResourceImpl {

	/**
	 * Creates an instance of the resource.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param uri the URI of the new resource.
	 * @generated
	 */
	public feedSim1ResourceImpl(URI uri) {
		super(uri);
	}

} //feedSim1ResourceImpl
