/*
 * Deprecated bean info that reuses the external process property descriptors, built against
 * ExternalProcessCmdLineOperator so that they bind to that subclass.
 */
package com.melnodor.sb.operator.externalprocess;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;

@Deprecated
public class ExternalProcessCmdLineOperatorBeanInfo extends ExternalProcessOperatorBeanInfo {
  
  @Override
  public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
      throws IntrospectionException {
    return getPropertyDescriptorsChecked(ExternalProcessCmdLineOperator.class);
  }
}
