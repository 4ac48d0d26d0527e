/*
 * Reads JMX MBean attribute values on demand, one query per input tuple that carries lists of bean
 * names and attribute names. On the first tuple, processTuple obtains the MBean server connection
 * from the named control adapter and caches it for later tuples. readAttributeValue then emits one
 * tuple per attribute value on output port 0. Problems and notices go to port 1 through
 * sendAttributeReaderStatus, which also logs at a level picked from the status text. typecheck
 * derives both output schemas from the input schema, and init caches the runtime schemas that
 * every tuple creation uses, so init must run before any tuple arrives.
 */
package com.melnodor.sb.adapter.jmx;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class JMXAttributeReader extends JMXBase implements Parameterizable {
	public static final long serialVersionUID = 1591044032299L;
	protected static final String FIELD_CONTROL_ADAPTER = "ControlAdapter";
	/**
	 * With the empty default, processTuple never looks up a connection and reports that none is
	 * available.
	 */
	private String controlAdapter = "";
	private String displayName = "TIBCO Streaming Attribute Reader Adapter for JMX";
	private String shortDisplayName = "JMX Attribute Reader Adapter";
	private Schema attributeReaderStatusOutputSchema;
	private Schema attributesOutputSchema;
	/**
	 * Set at most once by processTuple and then reused for every later tuple; while it stays null
	 * the lookup is retried on each tuple.
	 */
	MBeanServerConnection mbeanConn;

	/**
	 * Output port 0 carries attribute values and port 1 carries status; the input index 0 is a
	 * separate numbering.
	 */
	public static final int QUERY_INPUT_PORT = 0;
	public static final int STATUS_OUTPUT_PORT = 1;
	public static final int ATTRIBUTES_OUTPUT_PORT = 0;

	public JMXAttributeReader() {
		// One input and two output ports, overriding the single output hinted by JMXBase.
		setPortHints(1, 2);
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setLogLevel(Operator.LogLevel.INFO); // level of log output
	}

	@Override
	public void typecheck() throws TypecheckException {
		// check the Input schema
		AdapterUtil.validateSchema(this, SchemaHelper.createAttributeReaderSchema(""), getInputSchema(QUERY_INPUT_PORT), true, QUERY_INPUT_PORT,
				"query", null, false, null);
		// Both output schemas are built from the actual input schema, which lets each output tuple
		// embed the query tuple.
		Schema attributeReaderSchema = getInputSchema(QUERY_INPUT_PORT);
		setOutputSchema(ATTRIBUTES_OUTPUT_PORT, SchemaHelper.createAttributeReaderOutputSchema(attributeReaderSchema));
		setOutputSchema(STATUS_OUTPUT_PORT, SchemaHelper.createAttributeReaderStatusSchema(attributeReaderSchema));
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Cached here because readAttributeValue and sendAttributeReaderStatus create their tuples
		// from these schemas.
		attributeReaderStatusOutputSchema = getRuntimeOutputSchema(STATUS_OUTPUT_PORT);
		attributesOutputSchema = getRuntimeOutputSchema(ATTRIBUTES_OUTPUT_PORT);
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// A failed lookup reports its error and drops this tuple. mbeanConn stays null, so the
		// next tuple tries again.
		if (mbeanConn == null && !Util.isEmpty(getControlAdapter())) {
			try {
				mbeanConn = getJMXControl(getControlAdapter()).getMbeanConn();
			} catch (StreamBaseException e) {
				sendAttributeReaderStatus(STATUS_ERROR, e.toString(), null, null, tuple);
				return;
			}
		}
		if (mbeanConn == null) {
			sendAttributeReaderStatus(STATUS_ERROR, "No JMX connection is available", null, null, tuple);
			return;
		}
		if (inputPort == QUERY_INPUT_PORT) {
			String[] beanNames = getMBeanFromTuple(tuple);
			String[] attributeNames = getAttributeFromTuple(tuple);
			readAttributeValue(tuple, beanNames, attributeNames);

		}

	}

	/**
	 * read value : attributeName; dataType; value or values if List
	 * 
	 * @param tuple
	 * @param beanNames
	 * @param attributeNames
	 */
	private void readAttributeValue(Tuple tuple, String[] beanNames, String[] attributeNames) {

		// Null when the beanName field is absent, null or an empty list.
		if (beanNames == null) {
			sendAttributeReaderStatus(STATUS_WARN, "A valid bean name is needed", null, null, tuple);
			return;
		}
		for (String beanName : beanNames) {
			// A null attribute list becomes a one-element array holding null, so the inner loop
			// runs once and takes the read-all branch.
			if (attributeNames == null) {
				attributeNames = new String[1];
				attributeNames[0] = null;
			}

			for (String attributeName : attributeNames) {
				try {
					if (!Util.isEmpty(beanName)) {
						if (Util.isEmpty(attributeName)) {
							// no attribute name: read all the attributes
							List<String> allAttributeNames = getAllAttributeNames(beanName, attributeName, tuple);
							// The list is also empty when getAllAttributeNames failed, so its
							// error status is followed by this info status.
							if (allAttributeNames.size() == 0) {
								sendAttributeReaderStatus(STATUS_INFO, "No available attributes in bean: " + beanName, beanName, attributeName,
										tuple);
								continue;
							} else {
								readAttributeValue(tuple, new String[] { beanName },
										allAttributeNames.toArray(new String[allAttributeNames.size()]));
							}
							continue;
						}
						ObjectName objectName = new ObjectName(beanName);
						Object value = mbeanConn.getAttribute(objectName, attributeName);
						if (value != null) {
							Tuple resultTuple = attributesOutputSchema.createTuple();
							resultTuple.setString("beanName", beanName);
							resultTuple.setString("attributeName", attributeName);
							resultTuple.setString("dataType", value.getClass().getSimpleName());
							// A value whose class name contains "List" goes into valueList with
							// value left null; otherwise value holds its string form, e.g. Integer
							// 5 gives value "5" and dataType "Integer".
							resultTuple.setString("value",
									value.getClass().getName().contains("List") ? null : String.valueOf(value));
							resultTuple.setList("valueList",
									value.getClass().getName().contains("List") ? (List)value : null);
							resultTuple.setTuple("inputTuple", tuple);
							sendOutput(ATTRIBUTES_OUTPUT_PORT, resultTuple);
						} else {
							sendAttributeReaderStatus(STATUS_WARN, "No value is available", beanName, attributeName, tuple);
							// Returning here ends the whole call, so the remaining attributes and
							// beans of this tuple are not read.
							return;
						}

					} else {
						sendAttributeReaderStatus(STATUS_ERROR, "Must provide valid bean names for querying attributes' values",
								beanName, attributeName, tuple);
					}
				} catch (MalformedObjectNameException | InstanceNotFoundException | ReflectionException | IOException
						| StreamBaseException | AttributeNotFoundException | MBeanException e) {
					// Errors are reported per bean and attribute, and the loops continue with the
					// next attribute.
					sendAttributeReaderStatus(STATUS_ERROR, e.getMessage(), beanName, attributeName, tuple);
				}
			}
		}
	}

	/**
	 * Lists the names of all attributes of the given bean; errors are reported on
	 * the status port and yield an empty list.
	 */
	private List<String> getAllAttributeNames(String beanName, String attributeName, Tuple tuple) {
		List<String> allAttributeNames = new ArrayList<String>();
		try {
			// Callers only pass non-empty names, so the null branch is not reached from
			// readAttributeValue.
			ObjectName objectName = beanName == null ? null : new ObjectName(beanName);
			MBeanInfo info = mbeanConn.getMBeanInfo(objectName);
			MBeanAttributeInfo[] attrInfos = info.getAttributes();
			for (MBeanAttributeInfo attrInfo : attrInfos) {
				allAttributeNames.add(attrInfo.getName());
			}
		} catch (InstanceNotFoundException | IntrospectionException | ReflectionException | IOException
				| MalformedObjectNameException e) {
			sendAttributeReaderStatus(STATUS_ERROR, e.getMessage(), beanName, attributeName, tuple);
		}
		return allAttributeNames;
	}

	/**
	 * compose query status tuple, sending output tuple to port 1
	 * 
	 * @param status:
	 *          error, warn, or info
	 * @param msg
	 */
	public void sendAttributeReaderStatus(String status, String msg, String beanName, String attributeName,
			Tuple inTuple) {

		Tuple statusTuple = attributeReaderStatusOutputSchema.createTuple();
		try {
			statusTuple.setString("status", status);
			statusTuple.setTimestamp("time", Timestamp.now());
			// Fields whose argument is null are left unset in the status tuple.
			if (msg != null) {
				statusTuple.setString("message", msg);
			}
			if (inTuple != null) {
				statusTuple.setTuple("inputTuple", inTuple);
			}
			if (beanName != null)
				statusTuple.setString("beanName", beanName);
			if (attributeName != null)
				statusTuple.setString("attributeName", attributeName);
			// send output to port 1
			sendOutput(STATUS_OUTPUT_PORT, statusTuple);
			// The log level comes from a case-insensitive substring match: "Error" and "Input
			// Error" log as ERROR, "Warn" as WARN, everything else as INFO.
			if (status.toLowerCase().contains("error")) {
				sendLogMessage(Operator.LogLevel.ERROR, buildQueryLogMessage(msg, inTuple), null);
			} else if (status.toLowerCase().contains("warn")) {
				sendLogMessage(Operator.LogLevel.WARN, buildQueryLogMessage(msg, inTuple), null);
			} else {
				sendLogMessage(Operator.LogLevel.INFO, buildQueryLogMessage(msg, inTuple), null);
			}
		} catch (StreamBaseException e) {
			// A failure to emit the status is only logged, so callers carry on.
			sendLogMessage(Operator.LogLevel.ERROR, "Error sending query status", e);
		}
	}

	public String buildQueryLogMessage(String msg, Tuple inTuple) {
		// A null message appears as "null" in the text.
		return msg + ", inputTuple:" + inTuple;
	}

	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { SchemaHelper.createAttributeReaderSchema(mainName) };
	}

	public String getControlAdapter() {
		return controlAdapter;
	}

	public void setControlAdapter(String controlAdapter) {
		this.controlAdapter = controlAdapter;
	}

	@Override
	public int getOutputPortCounts() {
		// Must match the two output ports hinted in the constructor.
		return 2;
	}
}
