/*
 * Base for operators that read from a WITSML store. They use one data input port, a data output
 * port 0, and a status port 1 that exists only when enabled. Before the status port is set up, the
 * data output schema is built from the query's schema plus optional passThrough and metrics
 * fields. The default request and response use WMLS_GetFromStore, with the query supplying the
 * child object name.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.soap.SOAPMessage;

/**
 * Base WITSML SOAP Input Adapter. All WITSML Adapters that get data should extend this.
 */
public abstract class WitsmlInputBase extends WitsmlBase
{
	/** Data input port number <code>{@value}</code>. */
	public static final int DATA_IN_PORT = 0;

	/** Data output port number <code>{@value}</code>. */
	public static final int DATA_OUT_PORT = 0;
	
    /** Status output port if it is enabled */
    public static final int STATUS_OUTPUT_PORT = 1;
	
	
	/** Whether a metrics field is added to the output tuple. */
	protected boolean enableMetrics = false;
	
	public WitsmlInputBase()
	{
		// Passthrough is on by default, so the output schema gains a passThrough field unless it
		// is turned off.
		enablePassthrough = true;
	}
	
	// --------------------------------------------------------------
	// Adapter Properties
	// --------------------------------------------------------------
	@Override
	protected XMLTupleConverter createXMLTupleConvert(String dateFormat)
	{
		return new XMLTupleConverter(xmlLogger, dateFormat, false, true, "null", false, "", null, "value", true, "");
	}

	@Override
	protected int getDataInPortNumber()
	{
		return DATA_IN_PORT;
	}

	@Override
	protected int getDataOutPortNumber()
	{
		return DATA_OUT_PORT;
	}

	@Override
	protected int getStatusOutputPortNumber()
	{
		return STATUS_OUTPUT_PORT;
	}
	
	@Override
	public PortCounts getPortCounts() throws TypecheckException
	{
		return new PortCounts(getNumInputPorts(), getNumOutputPorts());
	}

	@Override
	public int getNumOutputPorts()
	{
		// With the status port enabled there are 2 output ports, the data port 0 and the status
		// port 1; otherwise only port 0 exists.
		return getEnableStatusPort() ? 2 : 1;
	}

	@Override
	protected void setTypecheckSchemaPriorToStatusPort() throws TypecheckException
	{
		Schema inputSchema = getInputSchema(getDataInPortNumber());
		Schema inputDataSchema = null;
		// When the input has a witsml field, its element schema is passed to the query; otherwise
		// the query receives null.
		if(inputSchema != null && inputSchema.hasField("witsml"))
			try
			{
				inputDataSchema = inputSchema.getField("witsml").getElementType().getSchema();
			}
			catch(TupleException e)
			{
				throw new TypecheckException("Error while getting witsml field type: " + e.getMessage(), e);
			}
		Schema outputSchema = query.getDataOutputSchema(witsmlSchemas, inputDataSchema);
		
		// The fields are copied into an ArrayList because the list from Arrays.asList is
		// fixed-size and cannot take the extra fields.
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>(Arrays.asList(outputSchema.getFields()));
		
		if(getEnablePassthrough())
			fields.add(new Schema.Field("passThrough", CompleteDataType.forTuple(getInputSchema(getDataInPortNumber()))));
		
		if(getEnableMetrics())
			fields.add(new Schema.Field("metrics", CompleteDataType.forTuple(createMetricsSchema())));
		
		this.setOutputSchema(DATA_OUT_PORT,new Schema("", fields));
	}
    
	// --------------------------------------------------------------
	// Adapter Operation Code
	// --------------------------------------------------------------

	@Override
	protected void performSOAPAction(Tuple t)
	{
		performSOAPAction(t, "WMLS_GetFromStoreResponse", "WMLS_GetFromStoreResult");
	}
	
	@Override
	public SOAPMessage createSOAPRequest(Tuple t) throws Exception
	{
		return createSOAPRequest(t, "WMLS_GetFromStore", query.getChildObjectName(), "QueryIn", "Store.WMLS_GetFromStore");
	}
}
