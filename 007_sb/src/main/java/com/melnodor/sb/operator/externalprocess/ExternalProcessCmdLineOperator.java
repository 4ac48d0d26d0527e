/*
 * Deprecated variant of the external process operator that only passes its own display names to
 * the shared constructor.
 */
package com.melnodor.sb.operator.externalprocess;

@Deprecated
public class ExternalProcessCmdLineOperator extends ExternalProcessOperator {
  private static String OPERATOR_SHORT_NAME = "External Process Command Line";
  private static String OPERATOR_NAME	= "TIBCO StreamBase External Process Command Line Operator";
	
	
  public ExternalProcessCmdLineOperator() {
    super(OPERATOR_SHORT_NAME, OPERATOR_NAME);
  }
}
