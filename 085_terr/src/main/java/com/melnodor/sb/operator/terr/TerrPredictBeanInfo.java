/*
 * Describes the configurable properties of TerrPredict. It starts from the parent's descriptors,
 * puts model file, model name and predict options at the front in that order, and appends the
 * artifact path on an "AMS" tab. Every descriptor here is optional, so any checks on these values
 * happen in TerrPredict.typecheck and typecheckArtifacts.
 */
package com.melnodor.sb.operator.terr;

import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public  class TerrPredictBeanInfo extends TerrBaseBeanInfo {
	
	/**
	 * Each parameter name matches a getter and setter pair on TerrPredict, which is how the bean
	 * property is found.
	 */
	public static final String MODEL_FILE_PARAMETER_NAME = "modelFile";
	public static final String MODEL_FILE_DISPLAY_NAME = "Model";
	public static final String MODEL_FILE_DESCRIPTION = "The model to load into each TERR instance at startup";
	
	public static final String MODEL_NAME_PARAMETER_NAME = "modelName";
	public static final String MODEL_NAME_DISPLAY_NAME = "Model Name";
	public static final String MODEL_NAME_DESCRIPTION = "This will be the R variable name set when loading this model.";
	

	public static final String PREDICT_OPTIONS_PARAMETER_NAME = "predictOptions";
	public static final String PREDICT_OPTIONS_DISPLAY_NAME = "Predict Options";
	public static final String PREDICT_OPTIONS_DESCRIPTION = "This is a comma separated list of the predict method options you want to specify";

    public static final String AMS_ARTIFACT_PARAMETER_NAME = "amsArtifact";
    public static final String AMS_ARTIFACT_DISPLAY_NAME = "RDS Artifact";
    /**
     * Tells the user about the "project/path@version" form that TerrPredict.init splits at '@'.
     */
    public static final String AMS_ARTIFACT_DESCRIPTION = 
    "This is the rds artifact to use from the AMS system.\n"
	+"The first value of the path is the project name followed by the full path to the artifact use a '/' separator with an optional @version at the end, if @version is not specificed then latest is assuemd.\n" 
    +"Example 'project/path1/path2/artifact@1'";	
    
    @Override
	protected Class<?> getTerrClass() {
    	// Used as the bean class for every descriptor below.
    	return TerrPredict.class;
   	}
    
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
	
		SBPropertyDescriptor[] parentDescriptors = super.getPropertyDescriptorsChecked();
		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
		// inserts.
		List<SBPropertyDescriptor> parentProps = Arrays.asList(parentDescriptors);
		ArrayList<SBPropertyDescriptor> descriptors = new ArrayList<SBPropertyDescriptor>(parentProps);

		// Indices 0, 1 and 2 place these three properties ahead of all inherited ones, keeping
		// this order.
		descriptors.add(0,new ResourceFilePropertyDescriptor(MODEL_FILE_PARAMETER_NAME, this.getTerrClass())
				.displayName(MODEL_FILE_DISPLAY_NAME).description(MODEL_FILE_DESCRIPTION).optional());
		
		descriptors.add(1,new SBPropertyDescriptor(MODEL_NAME_PARAMETER_NAME, this.getTerrClass())
				.displayName(MODEL_NAME_DISPLAY_NAME).description(MODEL_NAME_DESCRIPTION).optional());
		
		descriptors.add(2,new SBPropertyDescriptor(PREDICT_OPTIONS_PARAMETER_NAME, this.getTerrClass())
				.displayName(PREDICT_OPTIONS_DISPLAY_NAME).description(PREDICT_OPTIONS_DESCRIPTION).optional());
		
        // Appended after the inherited properties and shown on its own "AMS" tab.
        descriptors.add(new SBPropertyDescriptor(
                AMS_ARTIFACT_PARAMETER_NAME,
                this.getTerrClass()).displayName(
                AMS_ARTIFACT_DISPLAY_NAME).description(
                AMS_ARTIFACT_DESCRIPTION).optional().setUIHints(UIHints.create().setTab("AMS")));		
		
		return descriptors.toArray(new SBPropertyDescriptor[0]);
	}
}
