package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;

/** Base class for feedsim distributions.  Defines functions common to
 * all distributions and provides hooks for generating field values. */
public abstract class Distribution {
    /**
     * Settings come from this field unless a conditional case is set. If it is null,
     * fCompleteDataType must be set.
     */
    private SimSchemaField fField;          // schema field
    private SimCompleteDataType fCompleteDataType;
    private ConditionalFieldCase fConditionalFieldCase;
    
    /** This is where the major work in a distribution happens.  This abstract
     * method is implemented by the concrete subtypes that extend this class.
     * These methods have _almost_ everything they need to generate values for a
     * field in a tuple, and this function is where the simulator generates
     * the value.
     * 
     * @param topLevelTuple Tuple for which this value is being generated.
     * @param ctxt State for the current generation job.  Useful things like
     * the random number generator can be found there.
     * @return Value that belongs in the tuple for this field.
     */
    public abstract Object generateFieldValue(Tuple topLevelTuple, FeedSimCmdLineGenerationContext ctxt);
    
    /**
     * The default does nothing. Subclasses override it to read their settings from the model.
     */
    public void initializeContext(FeedSimCmdLineGenerationContext ctxt) {}  

    public void setField(SimSchemaField model) {
        fField = model;
    }
    
    public void setCompleteDataType(SimCompleteDataType completeDataType) {
        fCompleteDataType = completeDataType;
    }
    
    public SimSchemaField getField() {
        return fField;
    }

    public SimCompleteDataType getCompleteDataType() {
        return fCompleteDataType;
    }

    /**
     * A set conditional case takes precedence, then the schema field, then the complete data type.
     * With assertions off, having neither field nor data type throws NullPointerException.
     */
    protected FieldDistribution getDistribution() {
        if (fConditionalFieldCase != null)
            return fConditionalFieldCase.getDistribution();
        assert(fField != null || fCompleteDataType != null);
        return (fField != null) ?
                fField.getDistribution() :
                fCompleteDataType.getDistribution();
    }
    
    /**
     * The conditional case is not consulted here. The type always comes from the field or the data
     * type.
     */
    protected SimDataTypeName getDataTypeName() {
        assert(fField != null || fCompleteDataType != null);
        return (fField != null) ?
                fField.getDataTypeName() :
                fCompleteDataType.getDataTypeName();
    }

    /**
     * Once this is set, getDistribution reads settings from this case instead of the field.
     */
    public void setConditionalFieldCase(ConditionalFieldCase cfc) {
        fConditionalFieldCase = cfc;
    }

    public ConditionalFieldCase getConditionalFieldCase() {
        return fConditionalFieldCase;
    }
}
