package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;

/**
 * Produces a string of uppercase letters with a fixed or random length.
 */
public class RandomByteDistribution extends Distribution {
    /**
     * If false, always return maxSize.
     * If true, return random number from minSize to maxSize.
     */
    private boolean useRandomLength = false;
    private int maxSize = 4;
    private int minSize = 1;


    /**
     * Reads the size settings from the model.
     * 
     * @param ctxt Context that this distribution is being initialized in
     */
    @Override
    public void initializeContext(FeedSimCmdLineGenerationContext ctxt) {
        FieldDistribution distribution = getDistribution();

        // True only when the field explicitly carries the old field-length attribute. Any failure
        // during the check counts as not set.
        boolean legacy_length_used = false;

        // in order to support older feedsim files that use the old format for length, we still check if the field has the 'old style' fieldLength attribute.
        if (ctxt != null) {
            try {
                legacy_length_used = getField().eIsSet(
                        FeedSimFactory.eINSTANCE.getFeedSimPackage().getSimSchemaField_FieldLength());
            }
            catch (Throwable t) {
                legacy_length_used = false;
            }
        }
        // When the old attribute is set, the schema field's length replaces the blob size. A
        // distribution without a schema field still uses the blob size.
        if (legacy_length_used && getField() != null) {
            maxSize = getField().getFieldLength();
        }
        else {
        maxSize = distribution.getBlobSize();             

        }
        minSize = distribution.getBlobMinSize();
        useRandomLength = distribution.isUseRandomSize();
    }


    /**
     * This is where the major work in a distribution happens. Subclasses
     * have almost everything they need to generate values for a field in a
     * tuple, and this function is where the simulator generates the value.
     * 
     * @param topLevelTuple Top Level Tuple for which this value is being
     *        generated.
     * @param ctxt Configuration information and state shared by all
     *        distributions.
     * @return A string of random characters
     */
    @Override
    public Object generateFieldValue(Tuple topLevelTuple, FeedSimCmdLineGenerationContext ctxt) {
        int size;
        // The range is inclusive. For example, min 2 and max 5 give random(4)+2, so 2 to 5.
        if (this.useRandomLength && minSize < maxSize) {
            size = ctxt.random(maxSize - minSize + 1) + minSize;
        }
        else {
            size = maxSize;
        }
        char ch[] = new char[size];
        // Each character takes its own draw from the shared generator, so longer strings advance
        // the shared sequence further.
        for (int i = 0; i < ch.length; i++) {
            // ASCII 'A' to 'Z'
            ch[i] = (char) ('A' + ctxt.random(26));
        }

        return new String(ch);
    }
}
