/*
 * Builds the property descriptor list for the OsiPiAf operator. It takes every descriptor the base
 * bean info returns and appends seven optional ones: a database choice on the "Server" tab and six
 * query settings on the "Query" tab. Each descriptor is bound to the class that getBeanInfoClass
 * returns, so all seven refer to OsiPiAf properties.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class OsiPiAfBeanInfo extends OsiPiBaseBeanInfo {
	
    /**
     * Each group of three constants defines one property: its bean property name, the label shown
     * in the editor, and its help text. QUERY_TAB_NAME is the tab shared by the six query
     * properties.
     */
    public static final String
	DATABASE_PROPERTY_NAME = "piDatabase",
	DATABASE_DISPLAY_NAME  = "Database",
	DATABASE_DESCRIPTION   = "Database to use. Empty string means default database.",

	QUERY_TAB_NAME            = "Query",
	QUERY_PROPERTY_NAME       = "piQuery",
	QUERY_DISPLAY_NAME        = "Query base",
	QUERY_DESCRIPTION         = "Hierarchy point at which to start the search.",
	FILTER_PROPERTY_NAME      = "piFilter",
	FILTER_DISPLAY_NAME       = "Filter",
	FILTER_DESCRIPTION        = "String to filter results on",
	LEVEL_PROPERTY_NAME       = "piLevels",
	LEVEL_ONLY_DISPLAY_NAME   = "Query depth",
	LEVEL_ONLY_DESCRIPTION    = "How many levels to descend during the query.",
	LEAVES_ONLY_PROPERTY_NAME = "piLeaves",
	LEAVES_ONLY_DISPLAY_NAME  = "Data at leaves only",
	LEAVES_ONLY_DESCRIPTION   = "Return data from the bottommost level only.",
	PAGESIZE_PROPERTY_NAME    = "piPagesize",
	PAGESIZE_DISPLAY_NAME     = "Pagesize",
	PAGESIZE_DESCRIPTION      = "How many items to retrieve at a time.",
	PRELOAD_PROPERTY_NAME     = "piPreload",
	PRELOAD_DISPLAY_NAME      = "Preload Data",
	PRELOAD_DESCRIPTION       = "Preload all data when query is made rather than as needed."
	;
	
    @Override
	protected Class<?> getBeanInfoClass() {
		return OsiPiAf.class;
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()	throws IntrospectionException {
		// Arrays.asList alone is fixed-size and would throw on add, so the base descriptors are
		// copied into an ArrayList. They stay first in the list, and the additions below follow in
		// the order they are added.
		List<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));
		
		// The database property goes on a "Server" tab written as a literal rather than a
		// constant. The remaining six share QUERY_TAB_NAME, and every one of the seven is marked
		// optional.
		p.add(new SBPropertyDescriptor(DATABASE_PROPERTY_NAME, getBeanInfoClass())
        				.displayName(         DATABASE_DISPLAY_NAME)
        				.description(         DATABASE_DESCRIPTION)
        				.setUIHints(UIHints.create().setTab("Server"))
        				.optional());
		p.add(new SBPropertyDescriptor(QUERY_PROPERTY_NAME, getBeanInfoClass())
				.displayName(QUERY_DISPLAY_NAME)
				.description(QUERY_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(QUERY_TAB_NAME))
				.optional());
		p.add(new SBPropertyDescriptor(FILTER_PROPERTY_NAME, getBeanInfoClass())
				.displayName(FILTER_DISPLAY_NAME)
				.description(FILTER_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(QUERY_TAB_NAME))
				.optional());
		p.add(new SBPropertyDescriptor(LEVEL_PROPERTY_NAME, getBeanInfoClass())
				.displayName(LEVEL_ONLY_DISPLAY_NAME)
				.description(LEVEL_ONLY_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(QUERY_TAB_NAME))
				.optional());
		p.add(new SBPropertyDescriptor(LEAVES_ONLY_PROPERTY_NAME, getBeanInfoClass())
				.displayName(LEAVES_ONLY_DISPLAY_NAME)
				.description(LEAVES_ONLY_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(QUERY_TAB_NAME))
				.optional());
		p.add(new SBPropertyDescriptor(PAGESIZE_PROPERTY_NAME, getBeanInfoClass())
				.displayName(PAGESIZE_DISPLAY_NAME)
				.description(PAGESIZE_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(QUERY_TAB_NAME))
				.optional());
		p.add(new SBPropertyDescriptor(PRELOAD_PROPERTY_NAME, getBeanInfoClass())
				.displayName(PRELOAD_DISPLAY_NAME)
				.description(PRELOAD_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(QUERY_TAB_NAME))
				.optional());
		// Passing a zero-length array lets toArray allocate an array of the right size.
		return p.toArray(new SBPropertyDescriptor[0]);
	}

}
