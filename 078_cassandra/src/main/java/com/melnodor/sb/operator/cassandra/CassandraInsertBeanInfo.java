package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds the ifNotExists property right after tableName, or at the end if tableName is missing.
 */
public class CassandraInsertBeanInfo extends CassandraCRUDBeanInfo {

	protected final String IFNOTEXISTS_PROPERTY_NAME = "ifNotExists";
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();

		List<SBPropertyDescriptor> props = Arrays.asList(p);
		
		// Arrays.asList is fixed-size, so it is copied into an ArrayList so that add() works.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		
		// Ugly way of finding the property after tableName and putting the props after that one
		// Default is to push them on the end if 'tableName' is not found
		int idx = propList.size();
		
		for (SBPropertyDescriptor pd : propList) {
			if (pd.getName().equals( "tableName" ) ) {
				idx = propList.indexOf(pd) + 1;
				break;
			}
		}

		// The insert runs after the loop has ended, so the list is never changed while it is being
		// iterated.
		propList.add( idx, 
				new SBPropertyDescriptor( IFNOTEXISTS_PROPERTY_NAME, CassandraInsert.class )
					.displayName("If Not Exists")
					.description("Add an IF NOT EXISTS clause to this query")
					.optional()
		);
		// Need the array to be the data type this method returns
		return propList.toArray( new SBPropertyDescriptor[]{} );
	}

}
