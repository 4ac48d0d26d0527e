/*
 * Declares the editable properties shared by the Cassandra operators, in the order the editor
 * shows them. These are the cluster chooser, the optional status-port, connect-on-startup,
 * reconnect-interval and log-level settings, and a required columns schema. Subclasses find the
 * cluster entry by name to place their own properties after it.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/**
 * A BeanInfo for the Cassandra Base operator that specifies its GUI Properties
 */
public class CassandraBaseBeanInfo extends SBSimpleBeanInfo {

	/**
	 * These names must match the bean accessors on CassandraBase; for example "clusterID" binds to
	 * getClusterID/setClusterID.
	 */
	public static final String CLUSTER_PROPERTY_NAME = "clusterID";
	public static final String ENABLE_STATUS_PROPERTY_NAME = "enableStatusPort";
	public static final String COLUMNSSCHEMA_PROPERTY_NAME = "columnsSchema";
	public static final String CONNECT_PROPERTY_NAME = "connectOnStartup";
	public static final String RECONNECTINTERVAL_PROPERTY_NAME = "reconnectInterval";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	public CassandraBaseBeanInfo() {
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
		try {
			// The chooser lists the id values of the cluster-definition sections found by this
			// XPath. A bad expression is rethrown as IntrospectionException, so no descriptors are
			// returned.
			p.add(new ConfigurationChooserPropertyDescriptor(CLUSTER_PROPERTY_NAME,
					"adapter-configuration/section[@name='cluster-definition']/setting[@name='id']/@val",
					CassandraBase.class).displayName("Cluster Definition")
							.setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.LONG))
							.description(
									"The name of the cluster definition (as specified in sbd.sbconf) to which to connect"));
		} catch (XPathExpressionException e) {
			throw new IntrospectionException(e.getLocalizedMessage());
		}
		p.add(new SBPropertyDescriptor(ENABLE_STATUS_PROPERTY_NAME, CassandraBase.class).displayName("Enable Status Port")
				.description("Whether to add a port to the operator to report status events").optional());
		p.add(new SBPropertyDescriptor(CONNECT_PROPERTY_NAME, CassandraBase.class).displayName("Connect On Startup")
				.description("Whether to attempt to connect when the application starts").optional());
		p.add(new SBPropertyDescriptor(RECONNECTINTERVAL_PROPERTY_NAME, CassandraBase.class)
				.displayName("Reconnect Interval (in ms)")
				.description("Number of milliseconds to wait between connection attempts").optional());
		p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, CassandraBase.class, Operator.LogLevel.class)
				.displayName("Log Level").description(
						"Sets the log level used by the opersator. This setting operates independently of the top-level StreamBase log level value.")
				.optional());
		// Not marked optional, unlike the settings above, because the results schema's row field
		// is built from this schema.
		p.add(new SBPropertyDescriptor(COLUMNSSCHEMA_PROPERTY_NAME, CassandraBase.class)
				.displayName("Schema for the columns in the result set"));
		// The array keeps insertion order, and subclasses rely on that order when they insert
		// entries.
		return p.toArray(new SBPropertyDescriptor[0]);
	}

}
