/*
 * Forwards each tuple from input port 0 to output port 0 unchanged. typecheck copies the input
 * schema to the output port so forwarded tuples match it, and getPortCounts fixes the operator at
 * one input and one output.
 */
package com.melnodor.sb.operator.clusteraware;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

/**
 * Cluster Aware Filter
 * Passes each input tuple unchanged to its single output port.
 */
public class ClusterStateFilter extends Operator implements Parameterizable {
  private static final long serialVersionUID = 6407717613892754816L;

  public ClusterStateFilter() {
    super();
    setPortHints(1, 1);
  }

  @Override
  public void typecheck() throws PropertyTypecheckException, TypecheckException {
    requireInputPortCount(1);
    setOutputSchema(0, getInputSchema(0));
  }

  @Override
  public PortCounts getPortCounts() throws TypecheckException {
    return new PortCounts(1, 1);
  }

  @Override
  public void processTuple(int portNum, Tuple tuple) throws StreamBaseException {
    // The port number is ignored, since the port counts allow only one input.
    sendOutput(0, tuple);
  }
}
