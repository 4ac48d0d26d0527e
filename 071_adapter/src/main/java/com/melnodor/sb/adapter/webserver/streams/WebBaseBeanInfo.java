/*
 * Declares no properties of its own: the descriptor method returns an empty array, and
 * WebInputBeanInfo replaces it with its own list.
 */
package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class WebBaseBeanInfo extends SBSimpleBeanInfo {

  @Override
  public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
    SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {

    };
    return p;
  }
}
