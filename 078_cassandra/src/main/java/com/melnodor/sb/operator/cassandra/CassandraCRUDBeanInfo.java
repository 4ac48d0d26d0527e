/*
 * Extends the base property list for the CRUD operators. It inserts keyspace and table name right
 * after the cluster chooser and appends the two consistency levels at the end. The final order is
 * the cluster chooser, then keyspace and table, then the base properties, then serial consistency
 * and consistency.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A BeanInfo for the Cassandra CRUD operators that adds the keyspace, table
 * and consistency properties
 *
 */
public class CassandraCRUDBeanInfo extends CassandraBaseBeanInfo {

	protected final String KEYSPACE_PROPERTY_NAME = "keyspace";
	protected final String TABLENAME_PROPERTY_NAME = "tableName";
	protected final String CONS_LEVEL_PROPERTY_NAME = "consistencyLevel";
	protected final String SERCONS_LEVEL_PROPERTY_NAME = "serialConsistencyLevel";

	public CassandraCRUDBeanInfo() {
		super();
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		final SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();

		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that accepts
		// insertions.
		final List<SBPropertyDescriptor> props = Arrays.asList(p);

		final ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		// If no cluster property is found, the keyspace and table go at the end, before the
		// consistency entries are appended.
		int idx = propList.size();

		// put the new properties after the Cluster name
		for (SBPropertyDescriptor pd : propList) {
			final String n = pd.getName();
			if (n.equals(CLUSTER_PROPERTY_NAME)) {
				idx = propList.indexOf(pd) + 1;
				break;
			}
		}

		// Appended, so serial consistency comes before consistency at the end of the list.
		propList.add(
				new JavaEnumPropertyDescriptor(SERCONS_LEVEL_PROPERTY_NAME, CassandraCRUD.class, CassandraCRUD.Consistency.class)
						.displayName("Serial Consistency Level").description(
								"Specifies the serial consistency level required when executing Cassandra queries with this operator."));

		propList.add(
				new JavaEnumPropertyDescriptor(CONS_LEVEL_PROPERTY_NAME, CassandraCRUD.class, CassandraCRUD.Consistency.class)
						.displayName("Consistency Level").description(
								"Specifies the consistency level required when executing Cassandra queries with this operator."));

		// Table name goes in at idx first. Inserting keyspace at the same idx pushes it one place
		// right, so keyspace comes just before table.
		propList.add(idx,
				new SBPropertyDescriptor(TABLENAME_PROPERTY_NAME, CassandraCRUD.class).displayName("Table Name")
						.description("The name of the table on which to execute this query"));

		propList.add(idx,
				new SBPropertyDescriptor(KEYSPACE_PROPERTY_NAME, CassandraCRUD.class).displayName("Keyspace")
						.description("The name of the keyspace on which to execute this query"));

		return propList.toArray(new SBPropertyDescriptor[0]);
	}
}
