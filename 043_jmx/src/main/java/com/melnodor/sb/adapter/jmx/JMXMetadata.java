/*
 * Answers listDomains, listMBeans and listAttributes queries against the MBean server connection
 * of a JMX control adapter named by the ControlAdapter property. The connection is fetched once,
 * on the first tuple that arrives while none is cached, and is reused afterwards. processTuple
 * reads the query and the bean and attribute names from the input tuple and passes them to one
 * query method, which emits results on output ports 0 to 2. Errors, warnings and bad input go to
 * port 3 as status tuples and are also logged. listMBeans and listAttributes emit one result tuple
 * per queried bean name, so one input can produce several outputs.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

/**
 * Receives queries regarding MBeans in an MBeanServer and emits the
 * domains, MBeans or attributes found.
 *
 */
public class JMXMetadata extends JMXBase implements Parameterizable {
    public static final long serialVersionUID = 1591044032299L;

    // ControlAdapter property
    protected static final String FIELD_CONTROL_ADAPTER = "ControlAdapter";

    /**
     * Empty by default; then no connection is looked up, and every query on the query port gets an
     * Error status.
     */
    private String controlAdapter = "";

    // Other Control Properties
    private String displayName = "TIBCO Streaming MetaData Adapter for JMX";

    private String shortDisplayName = "JMX Metadata Adapter";

    private Schema queryStatusOutputSchema;

    private Schema listMBeansOutputSchema;

    private Schema listDomainsOutputSchema;

    private Schema listAttributesOutputSchema;

    /**
     * Package-private; once non-null it is never refreshed or cleared by this class.
     */
    MBeanServerConnection mbeanConn;

    public static final String QUERY_LIST_MBEANS = "listMBeans";

    public static final String QUERY_LIST_DOMAINS = "listDomains";

    public static final String QUERY_LIST_ATTRIBUTES = "listAttributes";

    public static final int QUERY_INPUT_PORT = 0;

    /**
     * Status uses the last of the four output ports, after domains (0), MBeans (1) and attributes
     * (2); typecheck and getOutputPortCounts must stay in step with these numbers.
     */
    public static final int STATUS_OUTPUT_PORT = 3;

    public static final int LIST_DOMAINS_OUTPUT_PORT = 0;

    public static final int LIST_MBEANS_OUTPUT_PORT = 1;

    public static final int LIST_ATTRIBUTES_OUTPUT_PORT = 2;

    /**
     * One input and four output ports, logging at INFO by default.
     */
    public JMXMetadata() {
        setPortHints(1, 4);
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
        setLogLevel(Operator.LogLevel.INFO);
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Validates the query input schema, passing attributeName and beanName as a set of field
        // names, then derives all four output schemas from the actual input schema, because every
        // output tuple carries the input tuple.
        AdapterUtil.validateSchema(this, SchemaHelper.createQuerySchema(""), getInputSchema(QUERY_INPUT_PORT), true,
                QUERY_INPUT_PORT, "query", Stream.of("attributeName", "beanName")
                        .collect(Collectors.toCollection(HashSet::new)),
                false, null);

        Schema querySchema = getInputSchema(QUERY_INPUT_PORT);
        setOutputSchema(LIST_DOMAINS_OUTPUT_PORT, SchemaHelper.createlistDomainsOutputSchema(querySchema));
        setOutputSchema(LIST_MBEANS_OUTPUT_PORT, SchemaHelper.createlistMBeansOutputSchema(querySchema));
        setOutputSchema(LIST_ATTRIBUTES_OUTPUT_PORT, SchemaHelper.createlistAttributesOutputSchema(querySchema));
        setOutputSchema(STATUS_OUTPUT_PORT, SchemaHelper.createQueryStatusSchema(querySchema));
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Caches the four runtime schemas; every output tuple is created from them, so no query
        // can run before init.
        queryStatusOutputSchema = getRuntimeOutputSchema(STATUS_OUTPUT_PORT);
        listDomainsOutputSchema = getRuntimeOutputSchema(LIST_DOMAINS_OUTPUT_PORT);
        listMBeansOutputSchema = getRuntimeOutputSchema(LIST_MBEANS_OUTPUT_PORT);
        listAttributesOutputSchema = getRuntimeOutputSchema(LIST_ATTRIBUTES_OUTPUT_PORT);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // The lookup runs for a tuple on any port, and a failed lookup ends that tuple with an
        // Error status; if the lookup returns null, it is tried again on the next tuple.
        if (mbeanConn == null && !Util.isEmpty(getControlAdapter())) {
            try {
                mbeanConn = getJMXControl(getControlAdapter()).getMbeanConn();
            } catch (StreamBaseException e) {
                // A failed lookup is reported and the query below is skipped.
                sendQueryStatus("Error", e.toString(), tuple);
                return;
            }
        }

        if (inputPort == QUERY_INPUT_PORT) {
            if (mbeanConn == null) {
                sendQueryStatus("Error", "No MBean server connection is available", tuple);
                return;
            }
            // A null query becomes the empty string and ends as an Input Error, and matching
            // ignores case; bean and attribute names are read for every query, even though
            // listDomains uses neither.
            String query = (tuple.isNull("query")) ? "" : tuple.getString("query");
            String[] beanNames = getMBeanFromTuple(tuple);
            String[] attributeNames = getAttributeFromTuple(tuple);
            if (query.equalsIgnoreCase(QUERY_LIST_MBEANS)) {
                queryMBeans(tuple, beanNames);
            } else if (query.equalsIgnoreCase(QUERY_LIST_DOMAINS)) {
                queryDomains(tuple);
            } else if (query.equalsIgnoreCase(QUERY_LIST_ATTRIBUTES)) {
                queryAttributes(tuple, beanNames, attributeNames);
            } else {
                sendQueryStatus("Input Error",
                        "Please enter valid commands like listMBeans, listDomains or listAttributes", tuple);
            }
        }
    }

    /**
     * A null bean-name array gives a Warn status and no output.
     */
    private void queryAttributes(Tuple tuple, String[] beanNames, String[] attributeNames) {
        if (beanNames == null) {
            sendQueryStatus("Warn", "A valid bean name is needed", tuple);
            return;
        }
        ObjectName objectName = null;
        List<String> attributeNameList = null;
        // The attribute filter applies only when every requested name is non-null and non-empty;
        // otherwise all attributes are returned. For example, ["Uptime", ""] contains an empty
        // name, so every attribute of each bean is emitted.
        if (attributeNames != null && !Arrays.asList(attributeNames).contains(null)
                && !Arrays.asList(attributeNames).contains("")) {
            attributeNameList = Arrays.asList(attributeNames);
        }
        // Each bean name is handled on its own: success emits one tuple with that name, the input
        // tuple and the matching attributes (possibly an empty list), and failure emits one Error
        // status naming the bean without stopping the loop.
        for (String beanName : beanNames) {
            try {
                objectName = (beanName == null) ? null : new ObjectName(beanName);
                MBeanInfo info = mbeanConn.getMBeanInfo(objectName);
                MBeanAttributeInfo[] attrInfos = info.getAttributes();
                List<Tuple> attributeTupleList = new ArrayList<>();
                for (MBeanAttributeInfo attrInfo : attrInfos) {
                    if (attributeNameList == null || attributeNameList.contains(attrInfo.getName())) {
                        Tuple attributeTuple = SchemaHelper.createAttributeInfoSchema().createTuple();
                        attributeTuple.setString("attributeName", attrInfo.getName());
                        attributeTuple.setString("attributeType", attrInfo.getType());
                        attributeTuple.setString("attributeDescription", attrInfo.getDescription());
                        attributeTuple.setBoolean("isReadable", attrInfo.isReadable());
                        attributeTuple.setBoolean("isWritable", attrInfo.isWritable());
                        attributeTupleList.add(attributeTuple);
                    }
                }
                Tuple resultTuple = listAttributesOutputSchema.createTuple();
                resultTuple.setString("queriedBeanName", beanName);
                resultTuple.setTuple("inputTuple", tuple);
                resultTuple.setList("attributes", attributeTupleList);
                sendOutput(LIST_ATTRIBUTES_OUTPUT_PORT, resultTuple);
            } catch (IOException | MalformedObjectNameException | IllegalArgumentException | IntrospectionException
                    | ReflectionException | StreamBaseException e) {
                sendQueryStatus("Error",
                        e.getMessage() + ". Queried Bean Name : " + beanName, tuple);
            } catch (RuntimeOperationsException e) {
                sendQueryStatus("Error",
                        e.getCause() + ". Queried Bean Name : " + beanName, tuple);
            } catch (InstanceNotFoundException e) {
                sendQueryStatus("Error",
                        "InstanceNotFoundException: " + e.getMessage() + ". Queried Bean Name : " + beanName,
                        tuple);
            }
        }
    }

    private void queryMBeans(Tuple tuple, String[] beanNames) {
        if (beanNames == null) {
            sendQueryStatus("Warn", "A valid bean name is needed", tuple);
            return;
        }
        ObjectName objectName = null;
        Set<ObjectInstance> beanSet = null;
        for (String beanName : beanNames) {
            try {
                // queryMBeans takes a null name as matching every MBean, and a pattern such as
                // java.lang:* matches every MBean in that domain; the null second argument adds no
                // further filter.
                objectName = (beanName == null) ? null : new ObjectName(beanName);
                beanSet = mbeanConn.queryMBeans(objectName, null);
                Tuple resultTuple = listMBeansOutputSchema.createTuple();
                resultTuple.setString("queriedBeanName", beanName);
                resultTuple.setTuple("inputTuple", tuple);
                List<String> resultBeanNames = new ArrayList<>();
                // Each match adds its object name as a string; an empty match set gives an empty
                // list, which is still emitted.
                for (ObjectInstance bean : beanSet) {
                    resultBeanNames.add(bean.getObjectName().toString());
                }
                resultTuple.setList("beanName", resultBeanNames);
                sendOutput(LIST_MBEANS_OUTPUT_PORT, resultTuple);
            } catch (IOException | MalformedObjectNameException | StreamBaseException e) {
                sendQueryStatus("Error",
                        e.getMessage() + ".Queried Bean Name : " + beanName, tuple);
            }
        }
    }

    /**
     * Sends one tuple holding all domain names; if the connection returns null, the domainName
     * field stays unset.
     */
    private void queryDomains(Tuple tuple) {
        try {
            String[] domains = mbeanConn.getDomains();
            Tuple resultTuple = listDomainsOutputSchema.createTuple();
            resultTuple.setTuple("inputTuple", tuple);
            if (domains != null) {
                resultTuple.setList("domainName", Arrays.asList(domains));
            }
            sendOutput(LIST_DOMAINS_OUTPUT_PORT, resultTuple);
        } catch (StreamBaseException | IOException e) {
            sendQueryStatus("Error", e.getMessage(), tuple);
        }
    }

    /**
     * The status tuple goes to port 3 first and is then logged at ERROR, WARN or INFO, depending
     * on whether the status text contains "error" or "warn" in any case; for example, "Input
     * Error" logs at ERROR. If filling or sending the tuple throws, an error is logged instead.
     */
    public void sendQueryStatus(String status, String msg, Tuple inTuple) {
        Tuple statusTuple = queryStatusOutputSchema.createTuple();
        try {
            statusTuple.setString("status", status);
            statusTuple.setTimestamp("time", Timestamp.now());
            if (msg != null) {
                statusTuple.setString("message", msg);
            }
            if (inTuple != null) {
                statusTuple.setTuple("inputTuple", inTuple);
            }
            sendOutput(STATUS_OUTPUT_PORT, statusTuple);
            if (status.toLowerCase().contains("error")) {
                sendLogMessage(Operator.LogLevel.ERROR, buildQueryLogMessage(msg, inTuple), null);
            } else if (status.toLowerCase().contains("warn")) {
                sendLogMessage(Operator.LogLevel.WARN, buildQueryLogMessage(msg, inTuple), null);
            } else {
                sendLogMessage(Operator.LogLevel.INFO, buildQueryLogMessage(msg, inTuple), null);
            }
        } catch (StreamBaseException e) {
            sendLogMessage(Operator.LogLevel.ERROR, "Error sending query status", e);
        }
    }

    /**
     * For example, a missing bean name logs "A valid bean name is needed, inputTuple:" followed by
     * the input tuple's string form.
     */
    public String buildQueryLogMessage(String msg, Tuple inTuple) {
        return msg + ", inputTuple:" + inTuple;
    }

    /**
     * Proposes the query schema built for the given name as the single input schema.
     */
    public Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] { SchemaHelper.createQuerySchema(mainName) };
    }

    public String getControlAdapter() {
        return controlAdapter;
    }

    public void setControlAdapter(String controlAdapter) {
        this.controlAdapter = controlAdapter;
    }

    @Override
    public int getOutputPortCounts() {
        // Must match the four output schemas set in typecheck.
        return 4;
    }
}
