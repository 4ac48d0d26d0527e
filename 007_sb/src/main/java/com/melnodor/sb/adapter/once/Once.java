package com.melnodor.sb.adapter.once;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;

/**
 * Input adapter that outputs a single tuple on each output port when the
 * application starts, and then stops.
 */
public class Once
        extends InputAdapter
        implements Parameterizable, Runnable {

  // user-friendly information
  private static final String ADAPTER_SHORT_NAME = "Once Input";
  private static final String ADAPTER_NAME = "TIBCO StreamBase Once Input Adapter";

  private static final long serialVersionUID = 467129733715195115L;

  public Once() {
    // no input ports, one output port
    setPortHints(0, 1);

    setShortDisplayName(ADAPTER_SHORT_NAME);
    setDisplayName(ADAPTER_NAME);
  }

  @Override
  public URL getIconResource(IconKind iconType) {
    switch (iconType) {
      case PALETTE_ICON_SMALL:
        return getClass().getResource("once_16x16.png");
      case PALETTE_ICON_LARGE:
        return getClass().getResource("once_32x32.png");
      case CANVAS_OVERLAY_ICON:
        return getClass().getResource("once_24x24.png");
      default:
        return null;
    }
  }

  @Override
  public void typecheck() throws TypecheckException {
    // Make sure the string properties are valid

    if ((getOutputField() == null) || (getOutputField().length() <= 0)
        || !Util.isValidIdentifier(getOutputField())) {
      // The name becomes the only field of the output schema, so a null, empty or non-identifier
      // value is rejected before the application starts.
      throw new PropertyTypecheckException(this, "OutputField",
          Msg.format("\"{0}\" is not a valid output field name", new Object[] { getOutputField() }));
    }

    // Create a single schema with only one field
    ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
    fields.add(Schema.createField(DataType.TIMESTAMP, getOutputField()));
    // Named per instance and port, so instance "Once1" gives "schema:Once1_0".
    Schema mySchema = new Schema("schema:" + getName() + "_0", fields);

    // Set mySchema as the output schema.
    setOutputSchema(0, mySchema);
  }

  @Override
  public void init() throws StreamBaseException {
    super.init();
    // Register ourselves as a runnable that will run when the container is ready.
    registerRunnable(this, false);
  }

  /**
   * Run is called when the application is up and running.
   */
  @Override
  public void run() {
    fillAndOutputTuple();
  }

  protected void fillAndOutputTuple() {
    if (shouldRun()) {
      // Send one tuple on each output port
      int portCount = getOutputPortCount();
      for (int i = 0; i < portCount; ++i) {
        Tuple tuple = getOutputSchema(i).createTuple();

        try {
          tuple.clear();
          tuple.setTimestamp(getOutputField(), Timestamp.now());
        } catch (TupleException e) {
          warn("Exception creating tuple");
          Msg.warn(e);
          e.printStackTrace();
          // A tuple that cannot be filled skips only this port, and later ports still get their
          // tuple.
          continue;
        }

        try {
          sendOutput(i, tuple);
        } catch (StreamBaseException e) {
          warn("Exception sending output");
          Msg.warn(e);
          e.printStackTrace();
          // A send failure ends the loop, so later ports get nothing and nothing is retried.
          return;
        }
      }
    }
  }

  /**
   * This default applies when the property is left unset.
   */
  private String OutputField = "time";

  public void setOutputField(String OutputField) {
    this.OutputField = OutputField;
  }

  public String getOutputField() {
    return OutputField;
  }

  private String adapterPrefix = null;

  public String getAdapterPrefix() {
    // Built on first use and then cached, so a later name change is not reflected. Instance
    // "Once1" gives "Once Input(Once1): ", and no name gives "Once Input: ".
    if (adapterPrefix == null) {
      String instance = getName();
      adapterPrefix = ADAPTER_SHORT_NAME + ((instance == null) ? ""
                                                               : ("(" + instance + ")")) + ": ";
    }
    return adapterPrefix;
  }

  public void warn(String message) {
    Msg.warn(getAdapterPrefix() + message);
  }

}
