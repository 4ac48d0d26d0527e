package com.melnodor.sbfs1.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * <!-- begin-user-doc -->
 * The <b>Resource Factory</b> associated with the package.
 * <!-- end-user-doc -->
 * @see com.melnodor.sbfs1.util.feedSim1ResourceImpl
 * @generated
 */
public class feedSim1ResourceFactoryImpl extends ResourceFactoryImpl {

	/**
	 * Creates an instance of the resource.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Resource createResource(URI uri) {
		Resource result = new feedSim1ResourceImpl(uri);
		return result;
	}

} //feedSim1ResourceFactoryImpl
