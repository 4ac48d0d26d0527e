/*
 * Forwards each tuple from its single input port to output port 0 unchanged, while typecheck
 * declares whatever schema was set through the outputSchema property. The declared output can
 * therefore differ from the input while the application is being designed. init compares the
 * runtime input and output schemas and stops startup if they differ, so tuples forwarded without
 * conversion match the schema of their output port.
 */
package com.melnodor.sb.operator.cast;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;
import java.text.MessageFormat;

public class RuntimeCastOperator extends Operator implements Parameterizable {
    
    private String displayName = "TIBCO StreamBase Runtime Schema Cast Operator";
    private String shortDisplayName = "Runtime Schema Cast";
    /**
     * Stays null until the property is set; typecheck passes it to the output port as it is.
     */
    private Schema outputSchema = null;

    public RuntimeCastOperator() {
        setPortHints(1, 1);
        setDisplayName(displayName);    
        setShortDisplayName(shortDisplayName);
    }

    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        setOutputSchema(0, outputSchema);
    }
    
    @Override
    public void init() throws StreamBaseException {
      super.init();
      Schema runtimeInputSchema = getRuntimeInputSchema(0);
      Schema runtimeOutputSchema = getRuntimeOutputSchema(0);
      // Any difference between the two schemas fails init, and the message shows both schemas in
      // readable form.
      if (!runtimeOutputSchema.equals(runtimeInputSchema)) {
        throw new StreamBaseException(MessageFormat.format("The runtime output schema for operator {0} is incompatible with its input schema.\nInput: {1}\nOutput: {2}", getName(), runtimeInputSchema.toHumanString(), runtimeOutputSchema.toHumanString()));
      }
    }

    public void processTuple(int inputPort, Tuple inputTuple) throws StreamBaseException {
        // The input tuple itself is sent with no copy or conversion; the check in init is what
        // makes this valid.
        sendOutput(0, inputTuple);
    }
    
    public Schema getOutputSchema() {
        return outputSchema;
    }

    public void setOutputSchema(Schema outputSchema) {
        this.outputSchema = outputSchema;
    }

    @Override
    public URL getIconResource(Operator.IconKind iconType) {
      switch (iconType) {
        case CANVAS_OVERLAY_ICON: return getClass().getResource("runtimecast-48.png");
        case PALETTE_ICON_LARGE: return getClass().getResource("runtimecast-32.png");
        case PALETTE_ICON_SMALL: return getClass().getResource("runtimecast-16.png");
        // Any other icon kind has no image.
        default: return null;
      }
    }

}
