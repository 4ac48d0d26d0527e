package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides storage of any number of output schemas to be used with operators.
 */
public class OutputSchemaContainer {

    /**
     * This starts empty, so getOutputSchema(0) on a container built with no schema throws
     * IndexOutOfBoundsException.
     */
    private List<Schema> outputSchemas = new ArrayList<Schema>();

    /** Creates an output schema container with no set schema */
    public OutputSchemaContainer() {
    }

    /** Creates an output schema container with a single schema */
    public OutputSchemaContainer(Schema outputSchema) {
        setOutputSchema(outputSchema);
    }

    /** Creates an output schema container with a list of schemas */
    public OutputSchemaContainer(List<Schema> outputSchemas) {
        setOutputSchemas(outputSchemas);
    }

    /** Creates an output schema container with an array of schemas */
    public OutputSchemaContainer(Schema[] outputSchemas) {
        setOutputSchemas(outputSchemas);
    }

    // /////////////////////////////////////////////////////////
    /** Add a new output schema built from the given fields. */
    public void setOutputSchema(Schema.Field[] outputFields) {
        // This appends a schema rather than replacing one.
        setOutputSchema(new Schema(null, outputFields));
    }

    /** Add a new output schema. */
    public void setOutputSchema(Schema outputSchema) {
        // Each call adds another output port, so calling it twice gives two schemas.
        outputSchemas.add(outputSchema);
    }

    /** Sets the output schemas to an array of N schemas */
    public void setOutputSchemas(Schema[] outputSchemas) {
        setOutputSchemas(Arrays.asList(outputSchemas));
    }

    /** Sets the output schemas to a list of N schemas */
    public void setOutputSchemas(List<Schema> outputSchemas) {
        // The list is copied, so later changes to the caller's list or array do not reach the
        // container.
        this.outputSchemas = new ArrayList<Schema>(outputSchemas);
    }

    // /////////////////////////////////////////////////////////
    /** Get one of the output schemas from the container */
    public Schema getOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    /** Retrieve the list of output schemas */
    public Schema[] getOutputSchemas() {
        // A new array is returned on each call.
        return outputSchemas.toArray(new Schema[outputSchemas.size()]);
    }

    /** Retrieve the current number of output schemas */
    public int getOutputCount() {
        return outputSchemas.size();
    }

}
