/*
 * Describes the configurable properties of the controller operators: it reports them as
 * controllers and adds two optional properties to the list it is handed, one switching the control
 * port on and one setting a per-operator log level.
 */
package com.melnodor.sb.adapter.diameter;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.List;

public abstract class DiameterControllerBaseBeanInfo extends DiameterBaseBeanInfo {

  @Override
  protected boolean isController() {
    return true;
  }

  @Override
  protected void addPropertyDescriptors(List<SBPropertyDescriptor> p) throws IntrospectionException {
      
      // Being optional and false by default, leaving this unset keeps the controller at zero input
      // ports.
      p.add(new SBPropertyDescriptor("enableControlPort", getBeanInfoClass())
              .displayName("Enable Control Port")
              .description("If enabled a control port will allow commands to be sent to the operator to perform actions during runtime.")
              .optional());
            
      p.add(new JavaEnumPropertyDescriptor("logLevel", getBeanInfoClass(), Operator.LogLevel.class).displayName("Log Level").description(
              "Log level used by the operator. Operates independently of the top-level StreamBase log level value").optional());

    }
}
