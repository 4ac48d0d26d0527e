package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Distribution Switch</b></em>': a marker class of the model with no settings of its own.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getDistributionSwitch()
 * @model
 * @generated
 */
public interface DistributionSwitch extends EObject {
} // DistributionSwitch
