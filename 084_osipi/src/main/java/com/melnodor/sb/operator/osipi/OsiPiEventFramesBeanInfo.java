/*
 * Describes the event frames operator's parameters. It binds the bean info to OsiPiEventFrames and
 * adds an optional database property, shown on the Server tab, after the inherited ones.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OsiPiEventFramesBeanInfo extends OsiPiBaseBeanInfo
{
  // Module parameter names, display names, descriptions
	public static final String DATABASE_PROPERTY_NAME = "piDatabase";
	public static final String DATABASE_DISPLAY_NAME = "Database";
	public static final String DATABASE_DESCRIPTION = "Database to use. Empty string means default database.";
  
	@Override
	protected Class<?> getBeanInfoClass() {
    return OsiPiEventFrames.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean shouldAddQueryResultAsSingleTupleField() {
    return true;
  }

  @Override
  public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
    // Copied into an ArrayList because a list from Arrays.asList has a fixed size and cannot take
    // the added descriptor.
    List<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));
    // By JavaBeans naming, piDatabase resolves to getPiDatabase and setPiDatabase on the class
    // returned by getBeanInfoClass.
    p.add(new SBPropertyDescriptor(DATABASE_PROPERTY_NAME, getBeanInfoClass())
      .displayName(DATABASE_DISPLAY_NAME).description(DATABASE_DESCRIPTION)
      .setUIHints(UIHints.create().setTab("Server"))
      .optional());
    return p.toArray(new SBPropertyDescriptor[0]);
  }
}
