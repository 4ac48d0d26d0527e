package com.melnodor.sb.operator.dotnet;

import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

/**
 * <p>
 * The .NET Operator gives access to a Microsoft .NET assembly from StreamBase.
 * This .NET class must extend the StreambaseOperator class (defined in the .NET API), and implement
 * appropriate handling for tuples delivered to each of its input ports. Use of this operator requires that .NET
 * <i>and</i> the Visual C++ Redistributable are both installed locally. The scope of the .NET operator
 * is the JVM and the Data Transfer Mechanism.
 * </p>
 * 
 * <p>
 * In order to use this operator, you must
 * <ul>
 * <li>Ensure that the Microsoft .NET framework and the Microsoft Visual C++ Redistributable
 * are installed locally.
 *     <li>Obtain the dll file named "StreamBase.SB.Client.dll" and import it into a StreamBase project (via
 *     "File -> Import -> General File "). As a convenience, include also the runtime libraries
 *     (e.g. "concrt140.dll").</li>
 * </ul>
 * </p>
 * 
 * <p>
 * When you drop this operator onto a module canvas the property page for the
 * operator looks like this:<br/>
 * <br/>
 * <img src="doc-files/dotnet_operator_details.png" /></em> <br/>
 * <br/>
 * You will need to configure this operator properly before it can be
 * successfully validated or deployed.
 * </p>
 * 
 * 
 * <p>
 * The .NET operator requires at minimum that you enter the location of the
 * .NET assembly (a .dll file) and the name of the fully-qualified class within
 * that assembly that implements handling for the various supported callbacks.
 * These are the only required properties that do not have a defaults. In
 * addition, you must also specify the number of input and output ports
 * supported by the operator (if you keep these specifications in the range [0,
 * 10], the operator will automatically configure itself with the appropriate
 * number of typed output schema properties). You will need to specify the
 * output schemas for the various output ports, using the standard mechanism
 * used by other adapters. Use of the Schema Mapping Editor to map fields from
 * the incoming tuple to the resulting outgoing tuple is recommended.
 * </p>
 * 
 * <p>
 * Other properties on the operator property page have sensible defaults and
 * should not have to be modified unless special circumstances require it.
 * </p>
 *
 */
public class DotNET extends DotNETBase implements Parameterizable {
    
    /** The OPERATOR_SHORT_NAME is a constant that is used
     * to set the short display name of the operator. This name is shown in the Palette. */
    private static final String OPERATOR_SHORT_NAME = "Microsoft .NET";
    
    /** The OPERATOR_NAME is a constant that is used
     * to set the display name of the operator. This name is shown in the panel when editing the properties for the Java class. */
    private static final String OPERATOR_NAME = "TIBCO StreamBase Microsoft .NET Operator";

    /** The maximum allowable number of input ports for this operator */
    static final int MAX_INPUT_PORTS = 10;

    /** The maximum allowable number of output ports for this operator */
    static final int MAX_OUTPUT_PORTS = 10;

    // Input schemas and the output schemas configured via the GUI.
    // The remaining property values are stored in DotNETBase.java
    private Schema[] inSchemas = new Schema[MAX_INPUT_PORTS];

    /**
     * Both arrays are sized to the maximum port count; typecheck rejects larger counts, so the
     * loops there never index past slot 9.
     */
    private Schema[] outSchemas = new Schema[MAX_OUTPUT_PORTS];

    /**
     * Shows one input and one output port on the canvas before the port-count properties are
     * applied.
     */
    public DotNET() { 
        setPortHints(1, 1); // Sets the initial number of ports on the Canvas Overlay
        setShortDisplayName(OPERATOR_SHORT_NAME);
        setDisplayName(OPERATOR_NAME);
    }
    
    /**
     * Checks the number of input and output ports, collects the input schemas
     * and sets the configured output schema of each output port.
     * 
     * For notes on implementing your typecheck, see {@link com.melnodor.sb.operator.Operator#typecheck Operator.typecheck}.
     */
    @Override
    public void typecheck() throws TypecheckException
    {
        // These bounds checks must run before the loops below, which index the fixed-size arrays.
        // A count of 11 would otherwise fail with an array index error instead of a property
        // error.
        if (getNumInputPorts() < 0 || getNumInputPorts() > MAX_INPUT_PORTS){
            throw new PropertyTypecheckException(this, "numInputPorts", String.format(
                    "The number of input ports must be a number between 0 and %d inclusively", MAX_INPUT_PORTS));
        }
        if (getNumOutputPorts() < 0 || getNumOutputPorts() > MAX_OUTPUT_PORTS){
            throw new PropertyTypecheckException(this, "numOutputPorts", String.format(
                    "The number of output ports must be a number between 0 and %d inclusively", MAX_OUTPUT_PORTS));
        }
        
        // retrieve input schemas for all input-ports
        for (int i = 0; i < getNumInputPorts(); i++)
            try {
                // If an input schema cannot be read, the exception is ignored and the slot keeps
                // whatever it held from an earlier typecheck.
                inSchemas[i] = this.getInputSchema(i);
            }
            catch (Exception e) {}
 
        // copy previously assigned output schema to the current schema objects
        for (int i = 0; i < getNumOutputPorts(); i++) 
            outSchemas[i] = this.setOutputSchema(i, outSchemas[i]);
    }

    // These are getters/setters for the output schemas, which are visible as properties
    // on the Properties page for the operator.

    public Schema getOutSchema0() { return outSchemas[0]; }
    /**
     * The accessor names outSchema0..outSchema9 must match OUTSCHEMAS_PROPERTY_NAME plus the index
     * in DotNETBeanInfo, or the property will not bind.
     */
    public void setOutSchema0(Schema sch) {outSchemas[0] = sch; }
    /**
     * Enables the property only for ports that exist. For example, with 3 output ports
     * outSchema0..2 are enabled and outSchema3..9 are disabled.
     */
    public boolean shouldEnableOutSchema0() { return getNumOutputPorts() > 0; }

    public Schema getOutSchema1() { return outSchemas[1]; }
    public void setOutSchema1(Schema sch) {outSchemas[1] = sch; }
    public boolean shouldEnableOutSchema1() { return getNumOutputPorts() > 1; }

    public Schema getOutSchema2() { return outSchemas[2]; }
    public void setOutSchema2(Schema sch) {outSchemas[2] = sch; }
    public boolean shouldEnableOutSchema2() { return getNumOutputPorts() > 2; }

    public Schema getOutSchema3() { return outSchemas[3]; }
    public void setOutSchema3(Schema sch) {outSchemas[3] = sch; }
    public boolean shouldEnableOutSchema3() { return getNumOutputPorts() > 3; }

    public Schema getOutSchema4() { return outSchemas[4]; }
    public void setOutSchema4(Schema sch) {outSchemas[4] = sch; }
    public boolean shouldEnableOutSchema4() { return getNumOutputPorts() > 4; }

    public Schema getOutSchema5() { return outSchemas[5]; }
    public void setOutSchema5(Schema sch) {outSchemas[5] = sch; }
    public boolean shouldEnableOutSchema5() { return getNumOutputPorts() > 5; }

    public Schema getOutSchema6() { return outSchemas[6]; }
    public void setOutSchema6(Schema sch) {outSchemas[6] = sch; }
    public boolean shouldEnableOutSchema6() { return getNumOutputPorts() > 6; }

    public Schema getOutSchema7() { return outSchemas[7]; }
    public void setOutSchema7(Schema sch) {outSchemas[7] = sch; }
    public boolean shouldEnableOutSchema7() { return getNumOutputPorts() > 7; }

    public Schema getOutSchema8() { return outSchemas[8]; }
    public void setOutSchema8(Schema sch) {outSchemas[8] = sch; }
    public boolean shouldEnableOutSchema8() { return getNumOutputPorts() > 8; }

    public Schema getOutSchema9() { return outSchemas[9]; }
    public void setOutSchema9(Schema sch) {outSchemas[9] = sch; }
    public boolean shouldEnableOutSchema9() { return getNumOutputPorts() > 9; }
    
}
