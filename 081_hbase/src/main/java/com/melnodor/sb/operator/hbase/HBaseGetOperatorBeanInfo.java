package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the row id parameter to the common read parameters for the Get operator.
 */
public class HBaseGetOperatorBeanInfo extends HBaseReadCommonOperatorBeanInfo
{
  public static final String   ROW_ID_FIELD_NAME_PARAMETER_NAME           = "rowIdFieldName";
  public static final String   ROW_ID_FIELD_NAME_DISPLAY_NAME             = "Row Id Field Name";

  /**
   * @return the property class
   */
  @Override
  protected Class<?> getPropertyClass()
  {
    return HBaseGetOperator.class;
  }

  /**
   * Defines the special ordering of the Hbase Get Operator parameters in studio
   * 
   * @return a list of the property descriptors in custom order
   * @throws IntrospectionException
   */
  @Override
  protected List<SBPropertyDescriptor> getMainProperties() throws IntrospectionException
  {
    List<SBPropertyDescriptor> propertyList = new ArrayList<SBPropertyDescriptor>();
    // Base properties go first, so the row id parameter appears after every common read parameter.
    propertyList.addAll(super.getMainProperties());

    propertyList.add(new SBPropertyDescriptor(ROW_ID_FIELD_NAME_PARAMETER_NAME, getPropertyClass()).displayName(ROW_ID_FIELD_NAME_DISPLAY_NAME)
                                                              .description("The field in the inbound schema which represents the field which contains the RowId to search for during this operation."));

    return propertyList;
  }
}
