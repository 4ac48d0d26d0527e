/*
 * Describes Once's single OutputField property to the tooling, shown as "Output field name" with
 * an empty description and marked optional.
 */
package com.melnodor.sb.adapter.once;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class OnceBeanInfo extends SBSimpleBeanInfo {

  @Override
  public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
    SBPropertyDescriptor[] p = {
      new SBPropertyDescriptor(OUTPUT_FIELD_PROPERTY_NAME, Once.class).displayName(
        "Output field name").description("").optional(), };

    return p;
  }

  /**
   * Names the property whose accessors on Once are getOutputField and setOutputField.
   */
  public static final String OUTPUT_FIELD_PROPERTY_NAME = "OutputField";
}
